/*
 * Exercises the memorize flow under Robolectric: the start screen that turns the user's choices
 * into intent extras, the session screen that flips cards, marks words, edits and finishes, the
 * session and queue classes called directly, and the parcel round trip of three entity classes.
 * Each test builds its own wordbook through WordDao and WordbookDao on the application context.
 * The view helpers click and then drain the main looper, so posted work has run before an
 * assertion reads the screen. card joins the title, word and progress texts, so one string
 * comparison checks a whole card state.
 */
package com.dranetec.android.tangocho.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordOrder;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.*;
import com.dranetec.android.tangocho.entity.QuestionSetting.*;

import com.dranetec.android.tangocho.Clicks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemorizeTest {

    @Before
    public void enableClicks() throws Exception {
        // Runs before every test, ahead of any activity being built.
        Clicks.enable();
    }

    /**
     * JUnit makes a fresh instance for each test method, so these fields are bound to that test's
     * application.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WordDao dao = new WordDao(ctx);

    /** A wordbook of words w1..wN (answers a1..aN), created in that order. */
    private Wordbook wordbook(int n) {
        // Each word's creation time rises with i, so the created-at ascending order used by word()
        // and by the sessions matches w1..wN.
        Wordbook book = new Wordbook();
        book.setName("Book");
        int id = new WordbookDao(ctx).saveWordbook(book, false);
        List<Word> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Word w = new Word();
            w.setWordbookId(id);
            w.setWord("w" + i);
            w.setAnswer("a" + i);
            w.setCreatedAt("2020-01-0" + i + " 00:00:00");
            list.add(w);
        }
        // With n of 0 the insert is skipped, which gives the empty wordbook used for the
        // empty-deck case.
        if (n > 0) dao.insertWords(list, true);
        // The wordbook is read back by its new id, so the returned object carries the stored
        // fields, including the id the intents and sessions use.
        return new WordbookDao(ctx).findWordbook(id);
    }

    /**
     * The index is zero-based in creation order, so word(book, 3) is w4 of a four-word book.
     */
    private Word word(Wordbook book, int index) {
        return dao.getWordsByWordbookId(book.getId(), WordOrder.BY_CREATED_AT_ASC).get(index);
    }

    /**
     * Questions always come in created-at ascending order here; the tests pass 0 when every
     * matching word is asked, as the three-word session showing 0 / 3 bears out.
     */
    private static QuestionSetting setting(QuestionAnswerOrder qa, int n, TargetWordFilter filter) {
        QuestionSetting s = new QuestionSetting();
        s.setQuestionAnswerOrder(qa);
        s.setNumberOfQuestions(n);
        s.setQuestionWordOrder(QuestionWordOrder.CREATED_AT_ASC);
        s.setTargetWordFilter(filter);
        return s;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Draining the main looper runs what the click posted, so the views are updated before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True only when every listed radio button is checked; with no ids it returns true.
     */
    private static boolean checked(Activity a, int... ids) {
        for (int id : ids) if (!((RadioButton) a.findViewById(id)).isChecked()) return false;
        return true;
    }

    private static int color(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private static String card(Activity a) {
        // A question card for w1 of three reads "Question:w1 0% (0 / 3)".
        return text(a, R.id.title) + ":" + text(a, R.id.word) + " " + text(a, R.id.progress_text);
    }

    private static void step(Activity a, int id, String card) {
        click(a, id);
        assertEquals(card, card(a));
    }

    /** J12: the choices go to the session as extras, are saved, and come back next time. */
    @Test
    public void startMemorize() {
        Wordbook book = wordbook(4);
        // Marking w4 memorized gives the exclude-memorized filter something to drop, leaving
        // w1..w3.
        dao.saveWordMemorized(word(book, 3), true);
        Intent intent = new Intent(ctx, StartMemorizeActivity.class)
                .putExtra(StartMemorizeActivity.Companion.getWORDBOOK_KEY(), (Parcelable) book);
        Activity a = Robolectric.buildActivity(StartMemorizeActivity.class, intent).setup().get();
        click(a, R.id.show_order_answer_first);
        ((EditText) a.findViewById(R.id.number_of_words)).setText("2");
        click(a, R.id.word_order_created_at_desc);
        click(a, R.id.filter_option_exclude_memorized);
        click(a, R.id.button_start);
        assertTrue(a.isFinishing());

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MemorizeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(book.getId(), ((Wordbook) started.getParcelableExtra(
                MemorizeActivity.Companion.getEXTRA_WORDBOOK())).getId());
        QuestionSetting s = started.getParcelableExtra(MemorizeActivity.Companion.getEXTRA_QUESTION_SETTING());
        assertEquals("ANSWER_FIRST 2 CREATED_AT_DESC EXCLUDE_MEMORIZED", s.getQuestionAnswerOrder() + " "
                + s.getNumberOfQuestions() + " " + s.getQuestionWordOrder() + " " + s.getTargetWordFilter());
        // The session from that intent: w4 (memorized) left out, the newest 2 asked, answer first.
        Activity m = Robolectric.buildActivity(MemorizeActivity.class, started).setup().get();
        // Created-at descending with w4 excluded puts w3 first, and answer-first shows a3 on the
        // front.
        assertEquals("Question:a3 0% (0 / 2)", card(m));
        // The first tap flips to w3's word side; the next tap moves on, so one of two is done,
        // which is 50%.
        click(m, R.id.word);
        step(m, R.id.word, "Question:a2 50% (1 / 2)");

        // A second start screen built from the same intent shows the saved choices, proving they
        // were stored and reloaded.
        Activity b = Robolectric.buildActivity(StartMemorizeActivity.class, intent).setup().get();
        assertTrue(checked(b, R.id.show_order_answer_first, R.id.word_order_created_at_desc,
                R.id.filter_option_exclude_memorized));
        assertEquals("2", text(b, R.id.number_of_words));
    }

    /** J13, and J11 from the memorize menu: flips, back, marks, edit, recreation, end, quit. */
    @Test
    public void memorizeSession() {
        Wordbook book = wordbook(3);
        Intent intent = new Intent(ctx, MemorizeActivity.class)
                .putExtra(MemorizeActivity.Companion.getEXTRA_WORDBOOK(), (Parcelable) book)
                .putExtra(MemorizeActivity.Companion.getEXTRA_QUESTION_SETTING(),
                        (Parcelable) setting(QuestionAnswerOrder.WORD_FIRST, 0, TargetWordFilter.NONE));
        ActivityController<MemorizeActivity> controller =
                Robolectric.buildActivity(MemorizeActivity.class, intent).setup();
        Activity a = controller.get();
        assertEquals("Question:w1 0% (0 / 3)", card(a));
        // There is nothing before the first card, so back starts disabled.
        assertFalse(a.findViewById(R.id.button_back).isEnabled());
        step(a, R.id.word, "Answer:a1 0% (0 / 3)");
        // Tapping the card area while the answer shows moves to the next question; one of three
        // done shows as 33%.
        step(a, R.id.word_area, "Question:w2 33% (1 / 3)");
        // Back from a question returns to the answer side of the previous word, not its question
        // side.
        step(a, R.id.button_back, "Answer:a1 0% (0 / 3)");
        step(a, R.id.button_back, "Question:w1 0% (0 / 3)");
        click(a, R.id.word);
        step(a, R.id.word, "Question:w2 33% (1 / 3)");

        int w2 = word(book, 1).getId();
        // Marking w2 memorized stores a memorized time and turns that mark's text white.
        click(a, R.id.checkbox_memorized);
        assertTrue(dao.getWord(w2).getMemorizedAt() != null && color(a, R.id.checkbox_memorized) == Color.WHITE);
        click(a, R.id.checkbox_weak_point);
        // Marking weak clears the memorized time, so the two marks exclude each other, and only
        // the active one stays white.
        assertTrue(dao.getWord(w2).isWeak() && dao.getWord(w2).getMemorizedAt() == null);
        assertTrue(color(a, R.id.checkbox_weak_point) == Color.WHITE && color(a, R.id.checkbox_memorized) != Color.WHITE);

        // The edit menu item starts EditWordActivity for a result; its intent is replayed in a
        // real EditWordActivity, saved, and the result is then delivered by hand so the card
        // reloads as w2x.
        shadowOf(a).clickMenuItem(R.id.action_edit_this_word);
        IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(EditWordActivity.class, forResult.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit_word)).setText("w2x");
        click(edit, R.id.button_save);
        shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals("Question:w2x 33% (1 / 3)", card(a));

        // After recreation the session keeps its position, the edited text and the weak mark's
        // color.
        controller.recreate();
        a = controller.get();
        assertEquals("Question:w2x 33% (1 / 3)", card(a));
        assertEquals(Color.WHITE, color(a, R.id.checkbox_weak_point));

        // Four taps: w2's answer, w3's question, w3's answer, then the finished card.
        for (int i = 0; i < 4; i++) click(a, R.id.word);
        assertEquals("Finished! 100% (3 / 3)", text(a, R.id.word) + " " + text(a, R.id.progress_text));
        assertEquals("Tap the card to finish.", text(a, R.id.guide));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.checkbox_memorized).getVisibility());
        // At 100% the progress bar spans the full display width.
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth(),
                a.findViewById(R.id.progress).getLayoutParams().width);

        click(a, R.id.button_quit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit memorizing?", dialog.getContentView().getText().toString());
        // Choosing the negative action in the quit dialog keeps the session open.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(a.isFinishing());
        click(a, R.id.word); // at the end a tap closes
        assertTrue(a.isFinishing());
    }

    /** QuizSession + WordQueue: answer-first flips and back, weak filter, end, empty deck, shuffle. */
    @Test
    public void quizSessionAndWordQueueRules() {
        Wordbook book = wordbook(3);
        // w1 and w3 are weak, so the only-weak filter leaves a deck of two.
        dao.saveWordWeak(word(book, 0), true);
        dao.saveWordWeak(word(book, 2), true);
        QuizSession s = new QuizSession(book, setting(QuestionAnswerOrder.ANSWER_FIRST, 0,
                TargetWordFilter.ONLY_WEAK_WORDS));
        s.loadDeck(ctx);
        // Answer-first shows a1 as the front of the first card, and nothing comes before it to
        // retreat to.
        assertEquals("a1", s.getCurrentText());
        assertTrue(s.isFrontShown() && s.isCurrentWeak() && !s.canRetreat());
        s.advance();
        assertTrue("w1".equals(s.getCurrentText()) && s.canRetreat());
        s.retreat();
        assertTrue("a1".equals(s.getCurrentText()) && !s.canRetreat());
        // From a1 the four steps are w1, a3, w3, then the finished state.
        for (int i = 0; i < 4; i++) s.advance();
        assertTrue(s.isFinished() && !s.hasCurrent() && !s.isCurrentWeak() && s.canRetreat());
        // Once finished there is no current word, and markCorrect returns false.
        assertFalse(s.markCorrect(ctx, true));
        assertEquals("100% (2 / 2)", s.getProgressText());
        // Retreating from the finished state lands on w3's back side, with progress back at one of
        // two.
        s.retreat();
        assertEquals("w3 50% (1 / 2)", s.getCurrentText() + " " + s.getProgressText());

        QuizSession empty = new QuizSession(wordbook(0), setting(QuestionAnswerOrder.WORD_FIRST, 5,
                TargetWordFilter.NONE));
        empty.loadDeck(ctx);
        // A wordbook with no words is finished at once even with 5 questions asked for, and its
        // progress reads 0% rather than dividing by zero.
        assertTrue(empty.isFinished());
        assertEquals("0% (0 / 0)", empty.getProgressText());

        // Shuffling keeps every word once; truncating to more than there are keeps them all.
        List<Word> source = new ArrayList<>();
        // Ids 0..4 each add their own bit, so a sum of 31 over five reads means every word came
        // once.
        for (int i = 0; i < 5; i++) source.add(new Word());
        for (int i = 0; i < 5; i++) source.get(i).setId(i);
        WordQueue q = new WordQueue();
        // The later size of 0 shows that loadShuffled drains the list it is given.
        q.loadShuffled(source);
        // Truncating to 9 with only 5 words keeps all 5.
        q.truncate(9);
        int bits = 0;
        // The loop calls advance before its first read of current().
        for (q.advance(); q.hasCurrent(); q.advance()) bits += 1 << q.current().getId();
        assertEquals("31 0 100% (5 / 5)", bits + " " + source.size() + " " + q.getProgressText());
    }

    /** QuestionSetting, Word and Wordbook, one after another in a Parcel, read back in every field. */
    @Test
    public void parcelRoundTrip() throws Exception {
        // Every field gets a distinct value, so a field written or read in the wrong slot fails
        // its comparison.
        Parcelable[] in = {filled(new QuestionSetting()), filled(new Word()), filled(new Wordbook())};
        Parcel p = Parcel.obtain();
        // All three go into one parcel back to back; reading them in the same order and ending
        // with no data left checks that each reader consumes exactly what its writer wrote.
        for (Parcelable o : in) o.writeToParcel(p, 0);
        p.setDataPosition(0);
        Object[] out = {QuestionSetting.CREATOR.createFromParcel(p), Word.CREATOR.createFromParcel(p),
                Wordbook.CREATOR.createFromParcel(p)};
        assertEquals(0, p.dataAvail());
        for (int i = 0; i < in.length; i++) {
            // Fields are compared by reflection, with the field name as the failure message.
            for (Field f : fields(in[i])) assertEquals(f.getName(), f.get(in[i]), f.get(out[i]));
        }
    }

    /**
     * Shared by every filled call, so ints and strings keep rising and no two fields get the same
     * value.
     */
    private static int seq = 1;

    /** Gives every field a value of its own, none the default. */
    private static <T> T filled(T o) throws Exception {
        // int fields take the next number, booleans true, enums their last constant, and every
        // other field a string; a field whose type cannot hold a String makes f.set throw.
        for (Field f : fields(o)) {
            Class<?> t = f.getType();
            Object[] constants = t.getEnumConstants();
            f.set(o, t == int.class ? (Object) seq++ : t == boolean.class ? (Object) true
                    : constants != null ? constants[constants.length - 1] : "s" + seq++);
        }
        return o;
    }

    private static List<Field> fields(Object o) {
        List<Field> list = new ArrayList<>();
        // Only fields declared on the class itself are taken; statics such as CREATOR are skipped,
        // and private fields are opened for reading and writing.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }
}
