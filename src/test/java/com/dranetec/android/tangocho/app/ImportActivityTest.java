/*
 * Robolectric tests drive the import screen the way another app would, with an ACTION_VIEW intent
 * that carries a file URI to a plain-text file in the app cache. Each test writes that file in a
 * chosen charset, sets the import preferences and the storage permission, starts the activity and
 * runs the main looper. It then reads the parsed words from the ListView and taps wordbooks in the
 * RecyclerView. Dialogs are reached as the latest shown MaterialDialog, so every dialog assertion
 * relies on the step just before it having opened that dialog.
 */
package com.dranetec.android.tangocho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordOrder;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.SettingKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J19: import words from a text file handed over by another app. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    /**
     * Robolectric's application serves as the context for the DAOs, the default preferences and
     * the cache directory, and it takes the permission grants through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every call targets the same cache file, words.txt. With append false the file is replaced,
     * and with append true the text is added to the file the activity already points at, which is
     * how the reload test grows the file in place.
     */
    private File write(String text, String charset, boolean append) throws Exception {
        File file = new File(app.getCacheDir(), "words.txt");
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(charset));
        }
        return file;
    }

    private ImportActivity start(File file) {
        // The explicit class makes the intent resolve to ImportActivity, while the action, file
        // URI and text/plain type are what a sharing app would send.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "text/plain")
                .setClass(app, ImportActivity.class);
        // setup() runs the create, start and resume callbacks. The idle() that follows runs
        // main-looper tasks posted during startup, so the word list is filled before a test
        // inspects it.
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> words(Activity activity) {
        ListView list = activity.findViewById(R.id.list_words);
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so an activity that never set one yields an empty
        // list instead of throwing. A null convertView makes the adapter inflate a fresh row each
        // time.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.word)).getText().toString());
        }
        return texts;
    }

    /** Row of the wordbook list whose name is shown as given, or null. */
    private static View wordbookRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        // The RecyclerView gets an exact 480x800 measure and layout because it creates child views
        // only during a layout pass; without one, getChildCount() would be 0. Only rows that fit
        // in those 800 pixels can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text != null && name.equals(text.getText().toString())) {
                // The R.id.root view inside the row is returned instead of the row itself, because
                // tests call performClick on it.
                return list.getChildAt(i).findViewById(R.id.root);
            }
        }
        return null;
    }

    private static MaterialDialog dialog() {
        // The cast fails with ClassCastException if the most recent dialog is not a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void importsWordsReadWithTheChosenCharsetAndDelimiterIntoTheChosenWordbook() throws Exception {
        Wordbook target = new Wordbook();
        target.setName("Animals");
        int id = new WordbookDao(app).saveWordbook(target, false);
        // commit() writes the preferences synchronously, so the activity reads SJIS and the comma
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingKey.IMPORT_CHARSET.getKey(), "SJIS")
                .putString(SettingKey.IMPORT_DELIMITER.getKey(), ",").commit();
        // Of the four lines, "not two fields" has no comma and "a,b,c" splits into three fields.
        // The assertion below expects only the two-field lines to survive, in file order.
        File file = write("犬,いぬ\nnot two fields\ncat,ねこ\na,b,c\n", "SJIS", false);
        // Granting the read permission before start lets the activity read the file at once
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ImportActivity activity = start(file);
        // Each parsed line is shown as word and answer joined by " / ".
        assertEquals(Arrays.asList("犬 / いぬ", "cat / ねこ"), words(activity));

        View row = wordbookRow(activity, "Animals");
        assertNotNull("wordbook listed", row);
        // Tapping a wordbook only opens a confirmation that names it. The next assertion checks
        // that the database is still empty until OK is pressed.
        row.performClick();
        idle();
        MaterialDialog confirm = dialog();
        assertEquals(activity.getString(R.string.msg_confirm_import, "Animals"),
                confirm.getContentView().getText().toString());
        assertTrue("nothing imported before OK",
                new WordDao(app).getWordsByWordbookId(id, null).isEmpty());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // BY_WORD_ASC fixes the order, and the assertions that follow expect "cat" before "犬".
        List<Word> saved = new WordDao(app).getWordsByWordbookId(id, WordOrder.BY_WORD_ASC);
        assertEquals(2, saved.size());
        assertEquals("cat", saved.get(0).getWord());
        assertEquals("ねこ", saved.get(0).getAnswer());
        assertEquals("犬", saved.get(1).getWord());
        assertEquals("いぬ", saved.get(1).getAnswer());
        // The wordbook's stored word count is updated along with the inserted rows.
        assertEquals(2, new WordbookDao(app).findWordbook(id).getNumOfWords());

        // The latest dialog is now the completion notice, and pressing its OK is what finishes the
        // activity.
        MaterialDialog done = dialog();
        assertEquals(activity.getString(R.string.msg_import_finished),
                done.getContentView().getText().toString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuReloadsTheFileOpensSettingsAndCreatesAWordbook() throws Exception {
        // No preference set: Shift_JIS and tab, so a comma file gives no words at first.
        File file = write("one,いち\ntwo,に\n", "SJIS", false);
        // With the permission granted, the empty list below comes from the default tab delimiter
        // not splitting comma lines.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImportActivity activity = start(file);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(0, words(activity).size());

        // Settings: opened for a result; on return the changed delimiter is used.
        shadow.clickMenuItem(R.id.action_settings);
        // The settings screen must be started for a result, because the activity re-reads the file
        // when that result comes back.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The preference is changed while settings is "open", standing in for the user editing it
        // there.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingKey.IMPORT_DELIMITER.getKey(), ",").commit();
        // RESULT_CANCELED is passed on purpose: the words appear anyway, so the reload does not
        // depend on the result code.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("one / いち", "two / に"), words(activity));

        // Reload reads the file again.
        write("three,さん\n", "SJIS", true);
        // The file now holds three lines, and the list shows all of them after the reload.
        shadow.clickMenuItem(R.id.action_reload_file);
        idle();
        assertEquals(Arrays.asList("one / いち", "two / に", "three / さん"), words(activity));

        // New wordbook: named in the dialog, saved and listed.
        shadow.clickMenuItem(R.id.action_add_new_wordbook);
        idle();
        // The name is typed into the R.id.name field of the custom view in the create dialog.
        MaterialDialog create = dialog();
        ((TextView) create.getCustomView().findViewById(R.id.name)).setText("Numbers");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        List<Wordbook> all = new WordbookDao(app).listWordbooks(null);
        // Exactly one wordbook exists, because this test created none before "Numbers".
        assertEquals(1, all.size());
        assertEquals("Numbers", all.get(0).getName());
        assertNotNull("new wordbook listed", wordbookRow(activity, "Numbers"));
    }

    @Test
    public void withoutStoragePermissionItAsksAndClosesWhenRefused() throws Exception {
        // No permission is granted in this test, so starting the activity leads to the permission
        // prompt instead of a read.
        Wordbook target = new Wordbook();
        target.setName("Animals");
        int id = new WordbookDao(app).saveWordbook(target, false);
        File file = write("dog\tいぬ\n", "SJIS", false);
        ImportActivity activity = start(file);
        // Nothing was read, so the word list is empty even though the file holds a valid tab line.
        assertTrue(words(activity).isEmpty());

        // Prompt dismissed, then a wordbook chosen: nothing was read, so nothing is imported.
        dialog().cancel();
        // The prompt dismissed just before leaves the wordbook list usable, and the import goes
        // ahead on an empty word list.
        wordbookRow(activity, "Animals").performClick();
        idle();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(new WordDao(app).getWordsByWordbookId(id, null).isEmpty());
        // The activity stays open after this empty import.
        assertTrue(!activity.isFinishing());

        // Reloading the file asks again.
        shadowOf(activity).clickMenuItem(R.id.action_reload_file);
        idle();
        // Reloading without permission shows the explanation dialog again, and its OK triggers the
        // system request.
        MaterialDialog ask = dialog();
        assertEquals(activity.getString(R.string.msg_permission_required_to_import),
                ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("permission requested", request);
        // The only permission requested is READ_EXTERNAL_STORAGE.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        assertTrue(!activity.isFinishing());

        // The request code and permissions are echoed back from the recorded request, with a
        // denial, as if the user refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        assertTrue(activity.isFinishing());
    }
}
