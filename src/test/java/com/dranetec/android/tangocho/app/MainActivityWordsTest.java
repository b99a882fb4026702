/*
 * Robolectric tests of word-level actions on the main screen. They cover marking a wordbook's
 * whole subtree memorized or weak, viewing a tapped word and opening the editor, the per-word
 * popup, multi-selection action mode with its bulk actions, and the rule for which wordbooks a
 * selection may move into. start() stores the current migration version so that only the resume
 * load runs, and until() polls the main looper for async results. The private actionMode field is
 * read by reflection to drive the selection menu and check when the mode ends. Icon state is
 * checked by comparing each ImageView's color filter with an SRC_ATOP filter built from a color
 * resource.
 */
package com.dranetec.android.tangocho.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.SettingKey;
import com.dranetec.android.tangocho.usecase.WordbookMigrator;

import com.dranetec.android.tangocho.Clicks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J5, J7, J8, J9 on the main screen, and the move-destination rule. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityWordsTest {

    @Before
    public void enableClicks() throws Exception {
        Clicks.enable();
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The field is set by start() and read by every row and action-mode helper, so start() must be
     * called first in each test.
     */
    private MainActivity activity;

    private int book(String name, int parent) {
        Wordbook wb = new Wordbook();
        wb.setName(name);
        wb.setParent(parent);
        return new WordbookDao(ctx).saveWordbook(wb, false);
    }

    private void word(int book, String word, String answer) {
        Word w = new Word();
        w.setWordbookId(book);
        w.setWord(word);
        w.setAnswer(answer);
        new WordDao(ctx).saveWord(w);
    }

    /**
     * The lookup scans the wordbook's words and returns the first exact match, or null. Tests use
     * the null to confirm deletions and moves.
     */
    private Word find(int book, String word) {
        for (Word w : new WordDao(ctx).getWordsByWordbookId(book, null)) {
            if (w.getWord().equals(word)) return w;
        }
        return null;
    }

    /**
     * Unlike a time-advancing wait, each round only runs tasks already queued on the main looper,
     * then sleeps 20 ms. After 250 rounds, about 5 s, the test fails.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Starts as after an earlier run (migration done), so only onResume's load is in flight. */
    private void start(String firstRow) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(SettingKey.MIGRATION_VERSION.getKey(), WordbookMigrator.getVersion()).commit();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup().get();
        // Startup counts as done once the named row exists in the laid-out list.
        until(() -> row(firstRow) != null);
    }

    private boolean emptyShown() {
        return activity.findViewById(R.id.noword).getVisibility() == View.VISIBLE;
    }

    /**
     * The lookup returns null instead of throwing, so until() conditions can use it to wait for a
     * row to appear or disappear.
     */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * This throws NullPointerException if the row is not shown, so callers wait for the row first.
     */
    private String rowText(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void popup(String name, int itemId) {
        click(row(name).findViewById(R.id.btn_item_pref));
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is dispatched to the popup's listener directly, by id.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String content() {
        return dialog().getContentView().getText().toString();
    }

    private static void ok() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search goes depth-first through the view tree and looks for a TextView whose text equals
     * the given string exactly. It is used to find the completion message under R.id.root.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * The field is null when no action mode is active, which the tests use to check that an action
     * ended selection.
     */
    private ActionMode actionMode() throws Exception {
        Field f = MainActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(activity);
    }

    /** Long-presses the first row, taps the others, then picks the action mode's item. */
    private void select(int actionId, String... names) throws Exception {
        // The long press must be consumed to enter selection mode. Taps after that add rows to the
        // selection, and names must not be empty.
        assertTrue(row(names[0]).performLongClick());
        for (int i = 1; i < names.length; i++) click(row(names[i]));
        // performIdentifierAction runs the action-mode item as a tap would.
        actionMode().getMenu().performIdentifierAction(actionId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(int id) {
        return ResourcesCompat.getColor(ctx.getResources(), id, null);
    }

    private boolean icon(String name, int iconId, int colorId) {
        // PorterDuffColorFilter equality compares color and mode, so a tint with a different color
        // or mode fails the check.
        return new PorterDuffColorFilter(color(colorId), PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageView) row(name).findViewById(iconId)).getColorFilter());
    }

    @Test
    public void j5_markWordbookWordsIncludingSubtree() throws Exception {
        int a = book("A", 0);
        // B sits under A, so A's subtree holds two words.
        int b = book("B", a);
        word(a, "apple", "ringo");
        word(b, "bird", "tori");
        start("A");

        popup("A", R.id.menu_item_mark_as_memorized);
        assertTrue(content().contains("A"));
        ok();
        until(() -> hasText(activity.findViewById(R.id.root), ctx.getString(R.string.msg_completed)));
        // A's row counts only its own word as memorized, while bird under B is also marked, which
        // shows the action reaches the subtree.
        until(() -> rowText("A", R.id.number_of_memorized_words).equals("1"));
        assertTrue(find(a, "apple").hasMemorizedAt() && find(b, "bird").hasMemorizedAt());

        // Marking weak clears memorized: A's memorized count falls to 0, and bird is weak and no
        // longer memorized.
        popup("A", R.id.menu_item_mark_as_weak);
        ok();
        until(() -> rowText("A", R.id.number_of_weak_words).equals("1"));
        assertEquals("0", rowText("A", R.id.number_of_memorized_words));
        Word bird = find(b, "bird");
        assertTrue(bird.isWeak() && !bird.hasMemorizedAt());

        popup("A", R.id.menu_item_unmark_as_weak);
        ok();
        until(() -> rowText("A", R.id.number_of_weak_words).equals("0"));
        assertFalse(find(b, "bird").isWeak());
    }

    @Test
    public void j7_tapWordShowsItAndEditOpensEditor() throws Exception {
        int a = book("A", 0);
        word(a, "apple", "ringo");
        start("A");
        click(row("A"));
        until(() -> row("apple") != null);

        // Tapping a word opens a dialog that shows the word and its meaning.
        click(row("apple"));
        View view = dialog().getCustomView();
        assertEquals("apple", ((TextView) view.findViewById(R.id.word)).getText().toString());
        assertEquals("ringo", ((TextView) view.findViewById(R.id.meaning)).getText().toString());
        // The negative button closes the dialog and opens the editor for a result.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditWordActivity.class.getName(), intent.getComponent().getClassName());
        EditWordActivity.Companion extras = EditWordActivity.Companion;
        assertEquals(a, ((Wordbook) intent.getParcelableExtra(extras.getEXTRA_WORDBOOK())).getId());
        int id = find(a, "apple").getId();
        assertEquals(id, ((Word) intent.getParcelableExtra(extras.getEXTRA_WORD())).getId());
        // The editor receives the wordbook, the word, and an id list that holds only this word's
        // id.
        assertEquals(Arrays.asList(id), intent.getIntegerArrayListExtra(extras.getEXTRA_IDS()));
    }

    @Test
    public void j8_wordPopupTogglesEditsAndDeletes() throws Exception {
        int a = book("A", 0);
        word(a, "apple", "ringo");
        start("A");
        click(row("A"));
        until(() -> row("apple") != null);

        popup("apple", R.id.menu_item_weak);
        assertTrue(find(a, "apple").isWeak());
        // The weak icon is tinted with the weak color after the toggle.
        until(() -> icon("apple", R.id.weak, R.color.weak));

        popup("apple", R.id.menu_item_memorized);
        Word w = find(a, "apple");
        // Marking memorized also clears weak, and the weak icon returns to the unchecked color.
        assertTrue(w.hasMemorizedAt() && !w.isWeak());
        until(() -> icon("apple", R.id.memorized, R.color.memorized) && icon("apple", R.id.weak, R.color.unchecked));

        popup("apple", R.id.menu_item_edit);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditWordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(w.getId(), ((Word) intent.getParcelableExtra(EditWordActivity.Companion.getEXTRA_WORD())).getId());

        popup("apple", R.id.menu_item_delete);
        assertTrue(content().contains("apple"));
        ok();
        assertNull(find(a, "apple"));
        // Deleting the only word leaves the wordbook empty, so the R.id.noword text appears.
        until(this::emptyShown);
    }

    @Test
    public void j9_selectionModeActions() throws Exception {
        int a = book("A", 0);
        int b = book("B", a);
        word(a, "apple", "ringo");
        word(a, "banana", "banana");
        word(b, "bird", "tori");
        start("A");
        click(row("A"));
        until(() -> row("apple") != null && row("banana") != null);

        select(R.id.action_mark_as_weak2, "apple", "banana");
        ok();
        // The action mode is closed after the confirmed bulk action.
        assertNull(actionMode());
        until(() -> icon("apple", R.id.weak, R.color.weak) && icon("banana", R.id.weak, R.color.weak));
        assertTrue(find(a, "apple").isWeak() && find(a, "banana").isWeak());

        select(R.id.action_mark_as_memorized2, "apple");
        ok();
        until(() -> icon("apple", R.id.memorized, R.color.memorized));
        // Marking apple memorized clears its weak flag.
        assertFalse(find(a, "apple").isWeak());

        select(R.id.action_unmark_as_memorized, "apple");
        ok();
        until(() -> icon("apple", R.id.memorized, R.color.unchecked));
        assertFalse(find(a, "apple").hasMemorizedAt());
        select(R.id.action_unmark_as_weak, "banana");
        ok();
        until(() -> icon("banana", R.id.weak, R.color.unchecked));
        assertFalse(find(a, "banana").isWeak());

        select(R.id.action_move, "banana");
        List<CharSequence> items = dialog().getItems();
        // The destination is chosen by the position of "B" in the dialog's items.
        int to = items.indexOf("B");
        // Tapping the list item moves the word at once with no further confirmation, and the
        // action mode ends.
        click(dialog().getRecyclerView().findViewHolderForAdapterPosition(to).itemView);
        until(() -> row("banana") == null);
        assertNull(actionMode());
        assertNotNull(find(b, "banana"));

        // A selection can mix words and wordbooks. Deleting B also removes its word bird, which
        // leaves A empty.
        select(R.id.action_delete, "apple", "B");
        ok();
        until(this::emptyShown);
        assertNull(find(a, "apple"));
        assertNull(find(b, "bird"));
        assertTrue(new WordbookDao(ctx).listChildWordbooks(a, null).isEmpty());
    }

    /** collectWordbooks: selected wordbooks, their descendants and the current one are never offered. */
    @Test
    public void moveDialogOffersOnlyValidDestinations() throws Exception {
        // The tree is A over B over C, then D over E, then F alone at the root.
        int a = book("A", 0);
        int b = book("B", a);
        book("C", b);
        int d = book("D", 0);
        book("E", d);
        book("F", 0);
        String top = ctx.getString(R.string.msg_move_destination_root);
        start("A");

        select(R.id.action_move, "A");
        // Moving A from the root offers only D, E and F: A and its descendants B and C are left
        // out, and so is the root entry.
        assertEquals(new HashSet<>(Arrays.asList("D", "E", "F")), new HashSet<>(dialog().getItems()));
        dialog().dismiss();
        actionMode().finish();
        shadowOf(Looper.getMainLooper()).idle();

        click(row("A"));
        until(() -> row("B") != null);
        select(R.id.action_move, "B");
        List<CharSequence> items = dialog().getItems();
        // Inside A, the root entry comes first, and A and B's subtree are left out.
        assertEquals(top, items.get(0));
        assertEquals(new HashSet<>(Arrays.asList(top, "D", "E", "F")), new HashSet<>(items));
        dialog().dismiss();
        actionMode().finish();
        activity.onBackPressed();
        until(() -> row("F") != null);

        select(R.id.action_move, "A", "D", "F");
        // Selecting A, D and F excludes every wordbook, E as D's child included, so a message
        // appears instead of a list and the action mode stays open.
        assertEquals(ctx.getString(R.string.msg_no_destination_to_move), content());
        assertNotNull(actionMode());
    }
}
