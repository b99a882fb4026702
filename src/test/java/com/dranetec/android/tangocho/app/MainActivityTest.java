/*
 * Robolectric tests of the main wordbook browser. Each test seeds the database through WordbookDao
 * and WordDao, optionally stores the current migration version, starts MainActivity, and then
 * polls the main looper until the RecyclerView shows the expected rows. The list fills
 * asynchronously, so assertions go through await or awaitRows instead of checking right after an
 * action. Row helpers find rows by their R.id.name text, open a row's popup menu, and fill the
 * name dialog. Together the tests cover the sort setting, moving down and up the hierarchy,
 * creating, renaming and deleting wordbooks, search filtering, and the one-time migration.
 */
package com.dranetec.android.tangocho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.dao.WordbookSortOrder;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.SettingKey;
import com.dranetec.android.tangocho.support.WordbookDatabaseHelper;
import com.dranetec.android.tangocho.usecase.WordbookMigrator;
import com.google.android.gms.ads.AdView;

import com.dranetec.android.tangocho.Clicks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks.enable() runs before every test, so each test starts from whatever state it sets.
     */
    @Before
    public void enableClicks() throws Exception {
        Clicks.enable();
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One DAO is shared by the seeding helpers and the database assertions.
     */
    private final WordbookDao books = new WordbookDao(ctx);

    /**
     * A null updatedAt leaves the timestamp to the DAO.
     */
    private int book(String name, int parent) {
        return book(name, parent, null);
    }

    private int book(String name, int parent, String updatedAt) {
        Wordbook w = new Wordbook();
        w.setName(name);
        w.setParent(parent);
        w.setUpdatedAt(updatedAt);
        // The returned id is used as the parent of child wordbooks and as the target of words. A
        // parent of 0 marks a top-level wordbook, as the create test checks.
        return books.saveWordbook(w, true);
    }

    private void word(int wordbookId, String text) {
        Word w = new Word();
        w.setWordbookId(wordbookId);
        w.setWord(text);
        // The answer is derived from the word, so "kiwi" gets "kiwi-a".
        w.setAnswer(text + "-a");
        new WordDao(ctx).saveWord(w);
    }

    /**
     * With migrated true, the current migrator version is stored first, so startup skips
     * migration. With false, the preferences are left untouched, which the migration test needs.
     */
    private MainActivity start(boolean migrated) {
        if (migrated) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putInt(SettingKey.MIGRATION_VERSION.getKey(), WordbookMigrator.getVersion()).commit();
        }
        return Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup().get();
    }

    /**
     * The loop runs up to 250 rounds. Each round advances the main looper clock by 20 ms and also
     * sleeps 20 ms of real time, giving other threads roughly 5 s to post results. The final
     * assert names what was awaited.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Names shown in the list's rows, top to bottom; empty when the list is hidden. */
    private static List<String> rows(MainActivity a) {
        List<String> names = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.list);
        // A hidden list counts as empty, so rows left inside an invisible RecyclerView never
        // match.
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static void awaitRows(MainActivity a, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // Order matters, because List.equals compares the rows position by position.
        await("rows " + want, () -> rows(a).equals(want));
    }

    private static View row(MainActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the CharSequence directly. A missing row throws instead of
            // returning null, so a test fails at the lookup.
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void popup(MainActivity a, String rowName, int itemId) {
        // The row's overflow button creates the popup. The listener is then invoked directly with
        // the menu item by id, because the popup's items are not clicked through views.
        row(a, rowName).findViewById(R.id.btn_item_pref).performClick();
        idle();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(itemId));
        idle();
    }

    /** Types the name into the latest name dialog and presses its positive button. */
    private static void enterName(String name) {
        // The name dialog is assumed to be the latest dialog and to hold an R.id.name field in its
        // custom view.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.getCustomView().findViewById(R.id.name)).setText(name);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void browseFollowsSortSettingOpensWordbooksAndGoesBackUp() throws Exception {
        // Sorting by name in descending order must place Cherry, Banana and Apple in that order.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(
                SettingKey.ORDER_OF_WORDBOOKS.getKey(), WordbookSortOrder.BY_NAME_DESC.getCode()).commit();
        // The default order (newest first) would give Apple, Cherry, Banana.
        book("Apple", 0, "2020-01-03 00:00:00");
        // The timestamps are chosen so that newest-first gives a different order than descending
        // names.
        book("Banana", 0, "2020-01-01 00:00:00");
        int cherry = book("Cherry", 0, "2020-01-02 00:00:00");
        // Cherry gets one child wordbook and one word, so its level shows both kinds of row.
        book("Sub", cherry);
        word(cherry, "kiwi");
        MainActivity a = start(true);
        awaitRows(a, "Cherry", "Banana", "Apple");
        // The R.id.ad container holds an AdView as its first child.
        assertTrue(((ViewGroup) a.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);

        row(a, "Cherry").performClick();
        // Inside a wordbook, child wordbooks are listed before words, and the title shows that
        // wordbook's name.
        awaitRows(a, "Sub", "kiwi");
        assertEquals("Cherry", a.getTitle().toString());

        row(a, "Sub").performClick();
        // Sub has no children or words, so the list is hidden and the R.id.noword text is shown.
        await("empty text", () -> a.findViewById(R.id.noword).getVisibility() == View.VISIBLE);
        assertEquals("Sub", a.getTitle().toString());
        assertTrue(rows(a).isEmpty());

        // The home button moves up exactly one level, from Sub back to Cherry.
        shadowOf(a).clickMenuItem(android.R.id.home);
        awaitRows(a, "Sub", "kiwi");
        assertEquals("Cherry", a.getTitle().toString());

        // Back at the first level below the root returns to the root list with the app name as
        // title, and it does not finish the activity.
        a.onBackPressed();
        awaitRows(a, "Cherry", "Banana", "Apple");
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
        assertFalse(a.isFinishing());

        // Back from an empty wordbook to a listed level hides its empty text.
        row(a, "Banana").performClick();
        await("empty text", () -> a.findViewById(R.id.noword).getVisibility() == View.VISIBLE);
        a.onBackPressed();
        awaitRows(a, "Cherry", "Banana", "Apple");
        // The R.id.noword text is hidden again once a level with rows is shown.
        assertEquals(View.GONE, a.findViewById(R.id.noword).getVisibility());
    }

    @Test
    public void createWordbookFromEmptyStateAndMenuAtCurrentLevel() throws Exception {
        MainActivity a = start(true);
        // With no wordbooks, the R.id.noform block shows the msg_nowordbook text.
        await("empty state", () -> a.findViewById(R.id.noform).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.msg_nowordbook),
                ((TextView) a.findViewById(R.id.noform_description)).getText().toString());

        // The create button opens the same name dialog that enterName fills.
        a.findViewById(R.id.button_create).performClick();
        idle();
        enterName("First");
        awaitRows(a, "First");
        Wordbook first = books.listWordbooks(null).get(0);
        // A wordbook created at the root gets parent 0.
        assertEquals(0, first.getParent());

        row(a, "First").performClick();
        await("inside First", () -> a.findViewById(R.id.noword).getVisibility() == View.VISIBLE);
        shadowOf(a).clickMenuItem(R.id.action_add_new_wordbook);
        idle();
        // An empty name is rejected, so the wordbook count stays at 1.
        enterName("");
        assertEquals(1, books.listWordbooks(null).size());

        shadowOf(a).clickMenuItem(R.id.action_add_new_wordbook);
        idle();
        // The menu creates the wordbook under the level being shown, here First.
        enterName("Child");
        awaitRows(a, "Child");
        List<Wordbook> children = books.listChildWordbooks(first.getId(), null);
        assertEquals(1, children.size());
        assertEquals("Child", children.get(0).getName());
        assertEquals(2, books.listWordbooks(null).size());
    }

    @Test
    public void renameThroughRowPopupAndEmptyNameKeepsIt() throws Exception {
        int id = book("Old", 0);
        MainActivity a = start(true);
        awaitRows(a, "Old");

        popup(a, "Old", R.id.menu_item_rename);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rename dialog is prefilled with the current name.
        assertEquals("Old", ((TextView) d.getCustomView().findViewById(R.id.name)).getText().toString());
        enterName("New");
        awaitRows(a, "New");
        assertEquals("New", books.findWordbook(id).getName());

        popup(a, "New", R.id.menu_item_rename);
        // An empty name leaves the stored name unchanged.
        enterName("");
        assertEquals("New", books.findWordbook(id).getName());
        awaitRows(a, "New");
    }

    @Test
    public void deleteWordbookTakesWordsAndSubtreeAndRefreshesParentCounts() throws Exception {
        // P holds Gone and Stay, and Gone holds Grand, giving a subtree two levels deep under the
        // wordbook that will be deleted.
        int parent = book("P", 0);
        int gone = book("Gone", parent);
        int grand = book("Grand", gone);
        book("Stay", parent);
        word(gone, "w1");
        word(grand, "w2");
        word(parent, "keep");
        // getNumOfWordbooks counts only direct children, so P has 2 (Gone and Stay) and Grand is
        // not counted.
        assertEquals(2, books.findWordbook(parent).getNumOfWordbooks());
        MainActivity a = start(true);
        awaitRows(a, "P");
        row(a, "P").performClick();
        await("P listed", () -> rows(a).contains("Gone"));

        popup(a, "Gone", R.id.menu_item_delete);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The confirmation text names the wordbook to be deleted.
        assertTrue(d.getContentView().getText().toString().contains("Gone"));
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        await("Gone removed", () -> !rows(a).contains("Gone") && rows(a).contains("Stay"));
        List<String> left = new ArrayList<>();
        for (Wordbook w : books.listWordbooks(null)) left.add(w.getName());
        // Only P and Stay remain, so deleting Gone also removed Grand.
        assertEquals(2, left.size());
        assertTrue(left.containsAll(Arrays.asList("P", "Stay")));
        WordDao words = new WordDao(ctx);
        assertTrue(words.getWordsByWordbookId(gone, null).isEmpty());
        assertTrue(words.getWordsByWordbookId(grand, null).isEmpty());
        assertEquals(1, words.getWordsByWordbookId(parent, null).size());
        // P's stored counts drop to one child (Stay) and keep its one word ("keep").
        assertEquals(1, books.findWordbook(parent).getNumOfWordbooks());
        assertEquals(1, books.findWordbook(parent).getNumOfWords());
    }

    @Test
    public void searchFiltersByWordbookNameAndWordIgnoringCaseAndCollapseRestores() throws Exception {
        // Box holds the wordbook Xylo and the words xenon and apple. Only Xylo and xenon contain
        // an x, in either case.
        int box = book("Box", 0);
        book("Xylo", box);
        word(box, "xenon");
        word(box, "apple");
        MainActivity a = start(true);
        awaitRows(a, "Box");
        // On the list's first adapter, a cleared search shows every row again.
        idle();
        // The search menu item is taken from its ActionMenuItemView in the window's decor view and
        // expanded from code.
        MenuItem top = ((ActionMenuItemView) a.getWindow().getDecorView().findViewById(R.id.search)).getItemData();
        top.expandActionView();
        ((SearchView) top.getActionView()).setQuery("none", false);
        // "none" matches no row, so the list becomes empty.
        await("nothing matches", () -> rows(a).isEmpty());
        ((SearchView) top.getActionView()).setQuery("", false);
        // Clearing the query restores every row, and collapsing the search view keeps them.
        awaitRows(a, "Box");
        top.collapseActionView();
        awaitRows(a, "Box");
        row(a, "Box").performClick();
        // Inside Box, three rows are shown: one wordbook and two words.
        await("Box listed", () -> rows(a).size() == 3);

        // Searched twice: after a collapse the icon is back and starts a new search.
        for (String query : new String[] {"X", "x"}) {
            idle();
            ActionMenuItemView icon = a.getWindow().getDecorView().findViewById(R.id.search);
            MenuItem search = icon.getItemData();
            // Tapping the icon, instead of calling expandActionView, checks that the icon still
            // starts a search after an earlier collapse.
            icon.performClick();
            idle();
            assertTrue(search.isActionViewExpanded());
            ((SearchView) search.getActionView()).setQuery(query, false);
            await("filtered", () -> rows(a).size() == 2);
            assertTrue(rows(a).containsAll(Arrays.asList("Xylo", "xenon")));

            // Collapsing clears the filter and brings back all three rows.
            search.collapseActionView();
            await("restored", () -> rows(a).size() == 3);
            assertTrue(rows(a).containsAll(Arrays.asList("Xylo", "xenon", "apple")));
        }
    }

    @Test
    public void migrationOnFirstStartOfVersionFixesCountsDeletesOrphansOnce() throws Exception {
        // The raw UPDATE sets Kept's stored word count to 9 while it holds one word, so migration
        // has a wrong count to fix.
        int ok = book("Kept", 0);
        word(ok, "w");
        new WordbookDatabaseHelper(ctx).getWritableDatabase()
                .execSQL("UPDATE wordbooks SET num_of_words = 9 WHERE id = ?", new Object[] {ok});
        // Parent 999 matches no wordbook, which makes Orphan and its child and word unreachable
        // from the root.
        int orphan = book("Orphan", 999);
        book("OrphanChild", orphan);
        word(orphan, "lost");
        // No migration version is stored yet, so a migration is needed.
        assertTrue(new WordbookMigrator(ctx).needsMigration());

        MainActivity a = start(false);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Starting without the stored version shows a progress dialog with msg_executing_update.
        assertEquals(a.getString(R.string.msg_executing_update), progress.getContentView().getText().toString());
        // The wait lasts until the progress dialog closes and Kept's row shows the recounted value
        // 1 instead of 9.
        await("migration done", () -> !progress.isShowing() && rows(a).contains("Kept")
                && "1".contentEquals(((TextView) row(a, "Kept").findViewById(R.id.number_of_words)).getText()));
        // Orphan and OrphanChild are deleted, leaving Kept as the only wordbook.
        assertEquals(1, books.listWordbooks(null).size());
        assertTrue(new WordDao(ctx).getWordsByWordbookId(orphan, null).isEmpty());
        assertEquals(WordbookMigrator.getVersion(), PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt(SettingKey.MIGRATION_VERSION.getKey(), 0));

        // A new orphan is added after migration. The second start must leave it alone, because the
        // stored version now matches.
        book("Orphan2", 999);
        MainActivity again = start(false);
        awaitRows(again, "Kept");
        // No new dialog appears, so the latest dialog is still the earlier progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(2, books.listWordbooks(null).size());
    }
}
