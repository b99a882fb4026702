/*
 * Drives EditWordActivity in Robolectric against the real WordDao and WordbookDao. The tests check
 * what lands in storage, the form fields, the title, the confirm dialog and the activity result.
 * Helpers create a wordbook with words and read them back oldest first. Other helpers click views
 * and dialog buttons, idling the main looper afterward, and fill or read the two edit fields. One
 * test adds words; the other walks save-and-next through a list of ids, including across a
 * recreation.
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
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordOrder;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;

import com.dranetec.android.tangocho.Clicks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditWordActivityTest {

    /**
     * Every test here clicks bound buttons, so clicks are turned on before each one.
     */
    @Before
    public void enableClicks() throws Exception {
        Clicks.enable();
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Wordbook wordbook(String... words) {
        Wordbook book = new Wordbook();
        book.setName("Book");
        // saveWordbook returns the new id, and each word is tied to that id before the list is
        // stored.
        int id = new WordbookDao(ctx).saveWordbook(book, false);
        List<Word> list = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            Word w = new Word();
            w.setWordbookId(id);
            w.setWord(words[i]);
            w.setAnswer("a-" + words[i]);
            // Each word is created one day after the previous one, so sorting by creation time
            // returns the words in the order passed.
            w.setCreatedAt("2020-01-0" + (i + 1) + " 00:00:00");
            list.add(w);
        }
        if (!list.isEmpty()) new WordDao(ctx).insertWords(list, true);
        return new WordbookDao(ctx).findWordbook(id);
    }

    private List<Word> words(Wordbook book) {
        return new WordDao(ctx).getWordsByWordbookId(book.getId(), WordOrder.BY_CREATED_AT_ASC);
    }

    /**
     * Idling afterward runs any work the click posted to the main thread before the caller
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, String word, String meaning) {
        ((EditText) a.findViewById(R.id.edit_word)).setText(word);
        ((EditText) a.findViewById(R.id.edit_meaning)).setText(meaning);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns whichever dialog the sandbox showed last, which can be one left over from an earlier
     * step.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J10: the + button's intent (the wordbook alone) opens the editor for a new word. */
    @Test
    public void addWord_saveSaveAndNextCancelAndEmptyWord() {
        Wordbook book = wordbook();
        Intent intent = new Intent(ctx, EditWordActivity.class)
                .putExtra(EditWordActivity.Companion.getEXTRA_WORDBOOK(), (Parcelable) book);
        Activity a = Robolectric.buildActivity(EditWordActivity.class, intent).setup().get();
        assertEquals("Add word", a.getTitle().toString());

        // An empty word is refused with an error on its field.
        type(a, "", "meaning");
        // saveWord refuses the empty word before it touches storage, so nothing is stored and the
        // activity stays open.
        click(a, R.id.button_save);
        TextInputLayout wordLayout = a.findViewById(R.id.input_layout_word);
        assertEquals("Enter a word.", String.valueOf(wordLayout.getError()));
        assertFalse(a.isFinishing());
        assertTrue(words(book).isEmpty());

        // Save and next stores the word and clears the form.
        type(a, "apple", "ringo");
        // In add mode, save-and-next stores the word and calls showWord with no current word,
        // which blanks both fields and clears the error.
        click(a, R.id.button_save_and_next);
        assertNull(wordLayout.getError());
        assertFalse(a.isFinishing());
        assertEquals("", text(a, R.id.edit_word));
        assertEquals("", text(a, R.id.edit_meaning));
        assertEquals(1, words(book).size());

        // Cancel with changed text asks; "no" keeps the screen.
        type(a, "banana", "");
        // The word field now holds banana while the new-word state is empty, so isChanged is true
        // and cancel asks first.
        click(a, R.id.button_cancel);
        assertEquals("Discard your changes?", dialog().getContentView().getText().toString());
        press(DialogAction.NEGATIVE);
        assertFalse(a.isFinishing());

        // Save stores the word in this wordbook and finishes OK.
        click(a, R.id.button_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Stored oldest first: apple from save-and-next, then banana, whose empty meaning was kept
        // from the form through the refused dialog.
        List<Word> stored = words(book);
        assertEquals(2, stored.size());
        assertEquals(Arrays.asList("apple", "ringo", "banana", ""), Arrays.asList(
                stored.get(0).getWord(), stored.get(0).getAnswer(),
                stored.get(1).getWord(), stored.get(1).getAnswer()));
        assertEquals(book.getId(), stored.get(1).getWordbookId());
        assertEquals(2, new WordbookDao(ctx).findWordbook(book.getId()).getNumOfWords());

        // Cancel (here: back) on changed text, confirmed, drops the change.
        Activity b = Robolectric.buildActivity(EditWordActivity.class, intent).setup().get();
        // A fresh activity from the same intent starts as a blank new-word form, and typing cherry
        // makes it count as changed.
        type(b, "cherry", "");
        b.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the discard finishes without setResult, so the result stays RESULT_CANCELED
        // and the word count stays at 2.
        press(DialogAction.POSITIVE);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertEquals(2, words(book).size());

        // Cancel on an untouched form closes without asking.
        Activity c = Robolectric.buildActivity(EditWordActivity.class, intent).setup().get();
        // The last dialog is kept here so the identity check below can tell that cancel showed no
        // new one.
        MaterialDialog before = dialog();
        click(c, R.id.button_cancel);
        assertTrue(c.isFinishing());
        assertTrue(before == dialog());
    }

    /**
     * J11: a listed word opened as MainActivity opens it (wordbook, word, ids of the list):
     * save-and-next stores it and goes on to the next listed word, also across recreation; after
     * the last it finishes OK.
     */
    @Test
    public void editWord_saveAndNextWalksTheListedIds() {
        // The words get ascending creation times, so words() lists them as one, two, three, and
        // the ids follow that order.
        Wordbook book = wordbook("one", "two", "three");
        List<Word> listed = words(book);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Word w : listed) ids.add(w.getId());
        // The editor opens on the middle word, two, which leaves one further id before the end of
        // the list.
        Intent intent = new Intent(ctx, EditWordActivity.class)
                .putExtra(EditWordActivity.Companion.getEXTRA_WORDBOOK(), (Parcelable) book)
                .putExtra(EditWordActivity.Companion.getEXTRA_WORD(), (Parcelable) listed.get(1))
                .putIntegerArrayListExtra(EditWordActivity.Companion.getEXTRA_IDS(), ids);
        ActivityController<EditWordActivity> controller =
                Robolectric.buildActivity(EditWordActivity.class, intent).setup();
        Activity a = controller.get();
        assertEquals("Edit word", a.getTitle().toString());
        assertEquals("two", text(a, R.id.edit_word));
        assertEquals("a-two", text(a, R.id.edit_meaning));

        type(a, "TWO", "a-TWO");
        // The index of two in ids is 1, and 1 + 1 = 2 is below the size 3, so the word at ids[2],
        // three, is loaded and shown.
        click(a, R.id.button_save_and_next);
        assertFalse(a.isFinishing());
        assertEquals("three", text(a, R.id.edit_word));
        assertEquals("a-three", text(a, R.id.edit_meaning));

        // The word now shown survives recreation: saving updates it, not the intent's word.
        controller.recreate();
        // After recreation, onCreate takes the word from the saved state, three, instead of the
        // intent's word, two, and it skips showWord, so the fields keep the text restored with the
        // views.
        a = controller.get();
        assertEquals("three", text(a, R.id.edit_word));
        ((EditText) a.findViewById(R.id.edit_meaning)).setText("a-THREE");
        // Three sits at index 2, and 2 + 1 equals the size 3, so save-and-next finishes instead of
        // loading another word.
        click(a, R.id.button_save_and_next);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        List<Word> after = words(book);
        // Edits update rows in place: there are still three words, one is untouched, and two and
        // three hold the typed changes.
        assertEquals(3, after.size());
        assertEquals("one|a-one", after.get(0).getWord() + "|" + after.get(0).getAnswer());
        assertEquals("TWO|a-TWO", after.get(1).getWord() + "|" + after.get(1).getAnswer());
        assertEquals("three|a-THREE", after.get(2).getWord() + "|" + after.get(2).getAnswer());
    }
}
