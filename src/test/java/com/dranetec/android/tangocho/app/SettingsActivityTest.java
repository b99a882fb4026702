/*
 * Drives the settings screen and the screens it opens under Robolectric: list preferences with
 * their summaries and single-choice dialogs, local and Drive backup and restore of the wordbook
 * tree, failure dialogs that offer a report mail, and the license, about and store rows. The
 * helpers click a row, drain the main looper and return the latest MaterialDialog, so a test can
 * press its positive button or pick an item. Backup and restore results arrive after the click
 * returns, so awaitDialog polls until a matching dialog shows. seed builds a two-level tree, dump
 * renders it as text, and assertTreeRestored deletes it and expects the same text back after a
 * restore.
 */
package com.dranetec.android.tangocho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.BackupFileLocator;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import com.dranetec.android.tangocho.Clicks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void enableClicks() throws Exception {
        Clicks.enable();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
    }

    private static String summary(Activity a, int rowId) {
        return ((TextView) a.findViewById(rowId).findViewById(R.id.pref_summary)).getText().toString();
    }

    /**
     * Returns the most recently shown dialog, which is an earlier one if this click opened none.
     */
    private static MaterialDialog click(Activity a, int rowId) {
        a.findViewById(rowId).performClick();
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive(MaterialDialog d) {
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Waits (5 s at most) for a showing dialog whose text starts so. */
    private static MaterialDialog awaitDialog(String prefix) {
        // Each pass drains the main looper, where results of background work are posted, and the
        // sleep lets that work go on; matching only a prefix lets the caller ignore variable text
        // such as exception details.
        for (int i = 0; i < 250; i++) {
            idle();
            MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.getContentView().getText().toString().startsWith(prefix)) {
                return d;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than ending the wait quietly.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no dialog starting with " + prefix);
    }

    private static void choose(MaterialDialog d, int index) {
        // The dialog's list has no item views until it is measured and laid out, so a fixed 800 by
        // 2000 size is forced before the row at index is looked up and clicked.
        RecyclerView rv = d.getRecyclerView();
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 2000);
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds an unsaved word; seed inserts these in one call.
     */
    private static Word word(int book, String word, String answer, boolean weak) {
        Word w = new Word();
        w.setWordbookId(book);
        w.setWord(word);
        w.setAnswer(answer);
        w.setWeak(weak);
        return w;
    }

    /** Animals (word cat, weak) holding Birds (word crow); returns the id of Animals. */
    private static int seed() {
        WordbookDao dao = new WordbookDao(app());
        Wordbook b = new Wordbook();
        b.setName("Animals");
        // The same Wordbook object is saved twice with a new name and parent; the second save
        // returns the Birds id, which nests Birds under Animals and owns the crow word.
        int animals = dao.saveWordbook(b, false);
        b.setName("Birds");
        b.setParent(animals);
        int birds = dao.saveWordbook(b, false);
        new WordDao(app()).insertWords(Arrays.asList(word(animals, "cat", "neko", true), word(birds, "crow", "karasu", false)), false);
        return animals;
    }

    /** The wordbook tree below parent with its words, as text ("!" marks a weak word). */
    private static String dump(int parent) {
        // Walks depth first from parent, with 0 as the top level: each wordbook prints its words,
        // each followed by "!" if weak and then a space, and then its children inside its
        // brackets.
        StringBuilder sb = new StringBuilder();
        for (Wordbook b : new WordbookDao(app()).listChildWordbooks(parent, null)) {
            sb.append(b.getName()).append('[');
            for (Word w : new WordDao(app()).queryWords(b, null, false, false)) {
                sb.append(w.getWord()).append('=').append(w.getAnswer()).append(w.isWeak() ? "! " : " ");
            }
            sb.append(dump(b.getId())).append(']');
        }
        return sb.toString();
    }

    /** Deletes the seeded tree, restores, and asserts it is back with nesting and words. */
    private static void assertTreeRestored(Runnable restore, int animals) {
        String tree = "Animals[cat=neko! Birds[crow=karasu ]]";
        // The seeded tree must be present first, so the restore is proven to bring it back rather
        // than find it untouched.
        assertEquals(tree, dump(0));
        WordbookDao dao = new WordbookDao(app());
        // Only Animals is deleted; an empty dump shows nothing is left at the top level before the
        // restore runs.
        dao.deleteWordbook(dao.findWordbook(animals));
        assertEquals("", dump(0));
        restore.run();
        // The same text covers the nesting, the answers and the weak flag.
        assertEquals(tree, dump(0));
    }

    /** Report composes a mail with the error and DeviceReport's text. */
    private static void assertReportMail(Activity a, MaterialDialog failure, String head) {
        // Nothing may be started before the positive button, so the mail intent below comes only
        // from that press.
        assertNull(shadowOf(a).getNextStartedActivity());
        positive(failure);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:report@mail.example"), mail.getData());
        assertEquals(a.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the error head and carry the separator that comes ahead of the
        // device report.
        assertTrue(text, text.startsWith(head) && text.contains("\n\n\n----") && text.contains("VERSION SDK INT: 35"));
    }

    // J15: string and int lists: summary, single-choice dialog, stored choice; unknown stored value.
    @Test
    public void settingsListsStoreTheChoiceAndShowItAsSummary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Neither stored value is an entry of its list, which checks how unknown values are shown.
        prefs.edit().putString("memorize_text_align", "justify").putInt("memorize_text_size", 99).commit();
        SettingsActivity a = start();
        assertEquals("Last updated, newest first", summary(a, R.id.order_of_wordbooks));
        // An unknown stored value shows and preselects the first entry, not the default.
        assertEquals("Left", summary(a, R.id.memorize_text_align));
        assertEquals("Small (24)", summary(a, R.id.memorize_text_size));
        // The align dialog preselects index 0, matching the first entry shown in the summary.
        assertEquals(0, click(a, R.id.memorize_text_align).getSelectedIndex());

        // order_of_words is unset, and its dialog starts at index 0.
        MaterialDialog d = click(a, R.id.order_of_words);
        assertEquals(0, d.getSelectedIndex());
        // Picking item 4 closes the dialog, stores "word_asc" and updates the summary, and
        // reopening preselects 4.
        choose(d, 4);
        assertFalse(d.isShowing());
        assertEquals("word_asc", prefs.getString("order_of_words", null));
        assertEquals("Word, A to Z", summary(a, R.id.order_of_words));
        assertEquals(4, click(a, R.id.order_of_words).getSelectedIndex());

        // With the size removed, the default applies and preselects index 2, unlike the unknown
        // value, which showed the first entry.
        prefs.edit().remove("memorize_text_size").commit();
        d = click(a, R.id.memorize_text_size);
        assertEquals(2, d.getSelectedIndex());
        choose(d, 4);
        // An int list stores the chosen entry's number, 60 for item 4.
        assertEquals(60, prefs.getInt("memorize_text_size", 0));
        assertEquals("Extra large (60)", summary(a, R.id.memorize_text_size));
    }

    // J16 + J17 (XmlExporter/XmlImporter round trip with nesting): backup, summaries, restore.
    @Test
    public void localBackupThenRestoreBringsBackNestedWordbooks() throws Exception {
        int animals = seed();
        SettingsActivity a = start();
        File file = BackupFileLocator.instance.getBackupFile(a);
        String path = file.getAbsolutePath();
        // Restore stays disabled and both rows show their no-backup summaries until a backup file
        // exists.
        assertFalse(a.findViewById(R.id.restore).isEnabled());
        assertEquals(a.getString(R.string.msg_backup_summary_none), summary(a, R.id.backup));
        assertEquals(a.getString(R.string.msg_restore_summary_none, path), summary(a, R.id.restore));

        positive(click(a, R.id.backup));
        MaterialDialog result = awaitDialog(a.getString(R.string.msg_backup_succeeded));
        // A successful backup hides the positive button, so no report is offered.
        assertTrue(result.getActionButton(DialogAction.POSITIVE).getVisibility() != View.VISIBLE);
        assertTrue(read(file).contains("<wordbooks>"));
        // Both summaries end with the backup file's time in parentheses; \Q and \E make the path
        // match literally.
        String stamp = " \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\)";
        assertTrue(summary(a, R.id.backup).matches("Saved to \\Q" + path + "\\E" + stamp));
        assertTrue(summary(a, R.id.restore).matches("Restore from \\Q" + path + "\\E" + stamp));
        assertTrue(a.findViewById(R.id.restore).isEnabled());
        result.dismiss();

        assertTreeRestored(() -> {
            positive(click(a, R.id.restore));
            awaitDialog(a.getString(R.string.msg_restore_succeeded));
        }, animals);
    }

    // J17 failure: a damaged backup file; nothing is inserted.
    @Test
    public void failedRestoreOffersAReportMail() throws Exception {
        File file = BackupFileLocator.instance.getBackupFile(app());
        file.getParentFile().mkdirs();
        // Truncated XML makes the parser fail before any complete wordbook is read.
        Files.write(file.toPath(), "<simplewordbook><wordbook name=".getBytes(StandardCharsets.UTF_8));
        SettingsActivity a = start();
        positive(click(a, R.id.restore));
        MaterialDialog result = awaitDialog("Restore failed: org.xml.sax.SAXParseException");
        // An empty tree after the failure shows no partial data was inserted.
        assertEquals("", dump(0));
        assertReportMail(a, result, "Restore failed:\norg.xml.sax.SAXParseException");
    }

    // J16 failure: a full disk (the backup file links to /dev/full).
    @Test
    public void failedBackupOffersAReportMail() throws Exception {
        File file = BackupFileLocator.instance.getBackupFile(app());
        file.getParentFile().mkdirs();
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        // Seeding gives the backup data to write, so the failure comes from the write itself.
        seed();
        SettingsActivity a = start();
        positive(click(a, R.id.backup));
        MaterialDialog result = awaitDialog("Backup failed: javax.xml.transform.TransformerException");
        assertReportMail(a, result, "Backup failed:\njavax.xml.transform.TransformerException");
    }

    // J16 + J17 failure: the backup path can't be opened (it is a directory).
    @Test
    public void backupFileThatCannotBeOpenedIsReportedAsFailure() throws Exception {
        // A directory at the backup path makes opening it fail for both the backup and the
        // restore.
        assertTrue(BackupFileLocator.instance.getBackupFile(app()).mkdirs());
        SettingsActivity a = start();
        positive(click(a, R.id.backup));
        awaitDialog("Backup failed: java.io.FileNotFoundException").dismiss();
        positive(click(a, R.id.restore));
        awaitDialog("Restore failed: java.io.FileNotFoundException");
    }

    /** Confirms a Drive row, runs the stand-in's sign-in screen, feeds its answer back. */
    private static void driveRun(SettingsActivity a, int rowId, int resultCode) {
        // The confirmation starts the sign-in screen for a result; building that activity runs its
        // setup, and the result code is then delivered back by hand.
        positive(click(a, rowId));
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(SignInHubActivity.class, signIn).setup();
        shadowOf(a).receiveResult(signIn, resultCode, null);
        idle();
    }

    // J18 + J18b: sign-in, then simplewordbook.xml to the Drive app folder and back.
    @Test
    public void driveBackupThenRestoreThroughSignIn() throws Exception {
        int animals = seed();
        SettingsActivity a = start();
        File folder = new File(a.getFilesDir(), "drive-appfolder");
        driveRun(a, R.id.backup_google_drive, Activity.RESULT_CANCELED);
        // The latest dialog is still the confirmation, now closed, so no backup dialog followed
        // the cancel, and no Drive folder was made.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // a cancelled sign-in starts nothing
        assertFalse(folder.exists());

        driveRun(a, R.id.backup_google_drive, Activity.RESULT_OK);
        awaitDialog(a.getString(R.string.msg_backup_succeeded)).dismiss();
        // The backup lands as a numbered pair in the Drive folder: a properties file naming the
        // file and a content file holding the XML with the seeded words.
        assertTrue(read(new File(folder, "1.properties")).contains("simplewordbook.xml"));
        assertTrue(read(new File(folder, "1.content")).contains("word=\"crow\""));

        assertTreeRestored(() -> {
            driveRun(a, R.id.restore_google_drive, Activity.RESULT_OK);
            awaitDialog(a.getString(R.string.msg_restore_succeeded));
        }, animals);
    }

    private static void addStore(Activity a, String uri) {
        // Registers an activity that resolves exactly this VIEW intent with this URI, so the
        // screen's lookup finds a store.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    // J20: License and About screens; rate and More apps open the store, or toast without one.
    @Test
    public void versionRowsOpenLicenseAboutAndStore() {
        SettingsActivity a = start();
        String noStore = "No store app was found.";
        a.findViewById(R.id.license).performClick();
        Intent license = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        Robolectric.buildActivity(LicenseActivity.class, license).setup();

        a.findViewById(R.id.about).performClick();
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity ab = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        View rate = ab.findViewById(R.id.button_rate_this_app);
        // With no app resolving the details URI, rate shows a toast and starts nothing.
        rate.performClick();
        idle();
        assertEquals(noStore, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ab).getNextStartedActivity());
        String details = "market://details?id=" + ab.getPackageName();
        addStore(ab, details);
        rate.performClick();
        // Once a store resolves it, rate opens the details URI built from the package name.
        assertEquals(details, shadowOf(ab).getNextStartedActivity().getDataString());

        // Clears the earlier toast so the next check cannot pass on it.
        ShadowToast.reset();
        String search = "market://search?q=pub:ExampleDeveloper";
        // More apps follows the same rule with its search URI: a toast without a store, the store
        // intent with one.
        a.findViewById(R.id.more_apps).performClick();
        assertEquals(noStore, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        addStore(a, search);
        a.findViewById(R.id.more_apps).performClick();
        assertEquals(search, shadowOf(a).getNextStartedActivity().getDataString());
    }
}
