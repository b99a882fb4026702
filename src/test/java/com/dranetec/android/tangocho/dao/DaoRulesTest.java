/*
 * Robolectric tests that run WordbookDao, WordDao and WordbookMigrator against the app's SQLite
 * database. They check the stored per-wordbook counters, deleting and moving whole subtrees, that
 * memorized and weak marks stay exclusive, timestamps on insert, sort orders and the one-time
 * migration. Helpers save wordbooks and words, and counts reads back {wordbooks, words, memorized,
 * weak}. Each assertion rereads rows through the DAOs instead of trusting the objects passed in.
 * The sql helper writes wrong counters straight through WordbookDatabaseHelper so the migrator's
 * refresh can be seen.
 */
package com.dranetec.android.tangocho.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.android.tangocho.R;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.WordbookDatabaseHelper;
import com.dranetec.android.tangocho.usecase.DoneException;
import com.dranetec.android.tangocho.usecase.WordbookMigrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** DAO and migrator rules that J1, J4, J5, J8, J9, J14, J17 and J19 rest on. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    /**
     * Matches "yyyy-MM-dd HH:mm:ss" text, which tells a time the DAO stamped itself from one the
     * test supplied.
     */
    private static final String NOW = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both DAOs and the sql helper are built on the same Application context.
     */
    private final WordbookDao books = new WordbookDao(app);
    private final WordDao words = new WordDao(app);

    private Wordbook book(String name, int parent, String updatedAt) {
        Wordbook wordbook = new Wordbook();
        wordbook.setName(name);
        wordbook.setParent(parent);
        wordbook.setUpdatedAt(updatedAt);
        // Returns the wordbook as reread by findWordbook, so its id and counters are the stored
        // ones. The second argument is true only when an updatedAt is given, which asks the DAO to
        // keep supplied timestamps.
        return books.findWordbook(books.saveWordbook(wordbook, updatedAt != null));
    }

    private static Word unsaved(Wordbook wordbook, String text) {
        Word word = new Word();
        word.setWordbookId(wordbook.getId());
        word.setWord(text);
        // The answer is the text plus "!", so "a1" gets "a1!".
        word.setAnswer(text + "!");
        return word;
    }

    private Word word(Wordbook wordbook, String text) {
        words.saveWord(unsaved(wordbook, text));
        // The saved row is found again by its text, so texts must be unique within a wordbook; a
        // miss fails the test with the text as its message.
        for (Word saved : words.getWordsByWordbookId(wordbook.getId(), null)) {
            if (saved.getWord().equals(text)) return saved;
        }
        throw new AssertionError(text);
    }

    /** {wordbooks, words, memorized, weak} as stored. */
    private List<Integer> counts(Wordbook wordbook) {
        // Rereads the wordbook so the numbers come from the database, not from the caller's
        // possibly stale object.
        Wordbook b = books.findWordbook(wordbook.getId());
        return Arrays.asList(b.getNumOfWordbooks(), b.getNumOfWords(), b.getNumOfMemorizedWords(),
                b.getNumOfWeakWords());
    }

    private void sql(String statement) {
        // Opens its own writable connection for one statement and closes it, bypassing the DAOs.
        SQLiteDatabase db = new WordbookDatabaseHelper(app).getWritableDatabase();
        db.execSQL(statement);
        db.close();
    }

    private List<String> names(List<Wordbook> list) {
        List<String> names = new ArrayList<>();
        for (Wordbook b : list) names.add(b.getName());
        return names;
    }

    @Test
    public void countsFollowInsertAndDeleteAndDeletingRemovesTheWholeSubtree() {
        // A has children B and E, B has child C, and D is a second root.
        Wordbook a = book("A", 0, null), b = book("B", a.getId(), null), c = book("C", b.getId(), null);
        Wordbook e = book("E", a.getId(), null);
        book("D", 0, null);
        Word a1 = word(a, "a1"), a2 = word(a, "a2"), b1 = word(b, "b1");
        word(c, "c1");
        word(e, "e1");
        // Counts cover direct children only: A shows 2 wordbooks (B, E) and 2 words (a1, a2),
        // though C and E hold words too.
        assertEquals(Arrays.asList(2, 2, 0, 0), counts(a));
        assertEquals(Arrays.asList(1, 1, 0, 0), counts(b));

        words.deleteWord(a1);
        assertEquals(Arrays.asList(2, 1, 0, 0), counts(a));
        // Deleting selected words only touches rows of the given wordbook.
        words.deleteWordsFromWordbook(a, Arrays.asList(a2, b1));
        assertEquals(Arrays.asList(2, 0, 0, 0), counts(a));
        assertEquals(1, words.getWordsByWordbookId(b.getId(), null).size());

        // Selection delete (J9): B with its child C and all their words; A's count refreshed.
        books.deleteWordbooks(Collections.singletonList(b));
        assertEquals(Arrays.asList("A", "D", "E"), names(books.listWordbooks(WordbookSortOrder.BY_NAME_ASC)));
        assertTrue(words.getWordsByWordbookId(b.getId(), null).isEmpty());
        assertTrue(words.getWordsByWordbookId(c.getId(), null).isEmpty());
        // A drops from 2 child wordbooks to 1, since only E remains.
        assertEquals(Arrays.asList(1, 0, 0, 0), counts(a));

        // Popup delete (J4): A with its child E and E's word.
        books.deleteWordbook(a);
        // A null order still lists every remaining wordbook.
        assertEquals(Collections.singletonList("D"), names(books.listWordbooks(null)));
        assertTrue(words.getWordsByWordbookId(e.getId(), null).isEmpty());
    }

    @Test
    public void movingWordsAndWordbooksRefreshesBothSides() {
        Wordbook a = book("A", 0, null), b = book("B", 0, null), c = book("C", a.getId(), null);
        Word w1 = word(a, "w1");
        word(a, "w2");

        // Moving w1 lowers A's word count from 2 to 1 and raises B's from 0 to 1.
        words.moveWordsToWordbook(b, Collections.singletonList(w1));
        assertEquals(b.getId(), words.getWord(w1.getId()).getWordbookId());
        assertEquals(Arrays.asList(1, 1, 0, 0), counts(a));
        assertEquals(Arrays.asList(0, 1, 0, 0), counts(b));

        // Reparenting C moves one child count, A from 1 to 0 and B from 0 to 1, while word counts
        // stay.
        books.moveToParent(b, Collections.singletonList(c));
        assertEquals(b.getId(), books.findWordbook(c.getId()).getParent());
        assertEquals(Arrays.asList(0, 1, 0, 0), counts(a));
        assertEquals(Arrays.asList(1, 1, 0, 0), counts(b));

        // Destination id 0 is the top level.
        books.moveToParent(new Wordbook(), Collections.singletonList(books.findWordbook(c.getId())));
        assertEquals(0, books.findWordbook(c.getId()).getParent());
        assertEquals(Arrays.asList(0, 1, 0, 0), counts(b));
    }

    @Test
    public void memorizedAndWeakStayExclusive() {
        // Sub is A's only child and holds z, so A counts 1 wordbook and 2 words (x, y).
        Wordbook a = book("A", 0, null), sub = book("Sub", a.getId(), null);
        Word x = word(a, "x"), y = word(a, "y"), z = word(sub, "z");

        words.saveWordWeak(x, true);
        assertEquals(Arrays.asList(1, 2, 0, 1), counts(a));
        // x is reread so it carries the weak flag just stored; memorizing then clears weak, and A
        // goes from {1, 2, 0, 1} to {1, 2, 1, 0}.
        words.saveWordMemorized(words.getWord(x.getId()), true);
        x = words.getWord(x.getId());
        assertTrue(x.hasMemorizedAt());
        assertFalse(x.isWeak());
        assertEquals(Arrays.asList(1, 2, 1, 0), counts(a));
        // Marking weak again clears memorizedAt, so the counts swap back.
        words.saveWordWeak(x, true);
        x = words.getWord(x.getId());
        assertTrue(x.isWeak());
        assertFalse(x.hasMemorizedAt());
        assertEquals(Arrays.asList(1, 2, 0, 1), counts(a));

        // Bulk (J9): memorizing clears weak, marking weak clears memorized, unmarking clears.
        List<Word> both = Arrays.asList(x, y);
        // Over x and y: two memorized, then two weak with memorized cleared, then unmarking weak
        // leaves neither.
        words.markMemorized(both, true);
        assertEquals(Arrays.asList(1, 2, 2, 0), counts(a));
        words.markWeak(both, true);
        assertEquals(Arrays.asList(1, 2, 0, 2), counts(a));
        words.markWeak(both, false);
        assertEquals(Arrays.asList(1, 2, 0, 0), counts(a));

        // Wordbook marks (J5) reach the subtree.
        books.markMemorized(Collections.singletonList(a), true);
        assertEquals(Arrays.asList(1, 2, 2, 0), counts(a));
        assertEquals(Arrays.asList(0, 1, 1, 0), counts(sub));
        books.markWeak(Collections.singletonList(a), true);
        assertEquals(Arrays.asList(0, 1, 0, 1), counts(sub));
        // z was memorized by the wordbook mark, and the weak mark cleared that.
        assertFalse(words.getWord(z.getId()).hasMemorizedAt());
        books.markWeak(Collections.singletonList(a), false);
        // Weak had already cleared memorized, so unmarking weak leaves every count at zero.
        assertEquals(Arrays.asList(1, 2, 0, 0), counts(a));
        assertEquals(Arrays.asList(0, 1, 0, 0), counts(sub));
    }

    @Test
    public void insertsKeepStoredTimestampsOnlyWhenAsked() {
        Wordbook kept = new Wordbook();
        kept.setName("Kept");
        kept.setCreatedAt("2001-01-01 01:01:01");
        kept.setUpdatedAt("2002-02-02 02:02:02");
        kept = books.findWordbook(books.saveWordbook(kept, true));
        assertEquals("2001-01-01 01:01:01", kept.getCreatedAt());
        assertEquals("2002-02-02 02:02:02", kept.getUpdatedAt());
        Wordbook half = new Wordbook();
        half.setName("Half");
        half.setCreatedAt("2001-01-01 01:01:01");
        // Only createdAt is given: it is kept, and the missing updatedAt is stamped with the
        // current time.
        half = books.findWordbook(books.saveWordbook(half, true));
        assertEquals("2001-01-01 01:01:01", half.getCreatedAt());
        assertTrue(half.getUpdatedAt().matches(NOW));

        Word full = unsaved(kept, "full");
        // The preset id 500 is not kept; the stored row gets a new id.
        full.setId(500);
        full.setMemorizedAt("2003-03-03 03:03:03");
        full.setCreatedAt("2001-01-01 01:01:01");
        full.setUpdatedAt("2002-02-02 02:02:02");
        Word partial = unsaved(kept, "partial");
        partial.setWeak(true);
        partial.setCreatedAt("2001-01-01 01:01:01");
        // With true, supplied memorizedAt, createdAt and updatedAt are kept and a missing
        // updatedAt is stamped now. With false, "full" goes in again as a third row with fresh
        // times and no memorizedAt.
        words.insertWords(Arrays.asList(full, partial), true);
        words.insertWords(Collections.singletonList(full), false);

        List<Word> stored = words.getWordsByWordbookId(kept.getId(), WordOrder.BY_CREATED_AT_ASC);
        assertEquals(3, stored.size());
        // The two rows with the supplied createdAt sort first in either order, so f and p are
        // picked by text, and the freshly stamped copy comes last.
        Word f = stored.get(0).getWord().equals("full") ? stored.get(0) : stored.get(1);
        Word p = stored.get(0).getWord().equals("full") ? stored.get(1) : stored.get(0);
        assertNotEquals(500, f.getId());
        assertEquals("2003-03-03 03:03:03", f.getMemorizedAt());
        assertEquals("2001-01-01 01:01:01", f.getCreatedAt());
        assertEquals("2002-02-02 02:02:02", f.getUpdatedAt());
        assertTrue(p.isWeak());
        assertNull(p.getMemorizedAt());
        assertEquals("2001-01-01 01:01:01", p.getCreatedAt());
        assertTrue(p.getUpdatedAt().matches(NOW));
        Word fresh = stored.get(2);
        assertEquals("full", fresh.getWord());
        assertNull(fresh.getMemorizedAt());
        assertTrue(fresh.getCreatedAt().matches(NOW) && !fresh.getCreatedAt().startsWith("2001"));
        assertTrue(fresh.getUpdatedAt().matches(NOW) && !fresh.getUpdatedAt().startsWith("2002"));
        // Three words in Kept: full counts as memorized, partial as weak, and the fresh copy as
        // neither.
        assertEquals(Arrays.asList(0, 3, 1, 1), counts(kept));
    }

    @Test
    public void wordbookOrdersFollowTheCodesTheSettingsStore() {
        // Name order (a, b, c) and update order (a oldest, then c, then b) differ, so each sort
        // gives its own list.
        book("b", 0, "2003-01-01 00:00:00");
        book("a", 0, "2001-01-01 00:00:00");
        book("c", 0, "2002-01-01 00:00:00");
        // The codes come from the settings list values. Index 0 must sort newest update first, 1
        // oldest first, 2 names ascending and 3 descending.
        String[] codes = app.getResources().getStringArray(R.array.pref_list_wordbook_order_of_wordbooks_values);
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("b", "c", "a"), Arrays.asList("a", "c", "b"),
                Arrays.asList("a", "b", "c"), Arrays.asList("c", "b", "a"));
        assertEquals(4, codes.length);
        for (int i = 0; i < codes.length; i++) {
            WordbookSortOrder order = WordbookSortOrder.Companion.findByCode(codes[i]);
            assertEquals(codes[i], expected.get(i), names(books.listChildWordbooks(0, order)));
        }
        // An unknown code gives null, and a null order lists like the first code, newest update
        // first.
        assertNull(WordbookSortOrder.Companion.findByCode("bogus"));
        assertEquals(Arrays.asList("b", "c", "a"), names(books.listChildWordbooks(0, null)));
    }

    @Test
    public void migratorRemovesOrphansRefreshesCountsAndRunsOncePerVersion() {
        Wordbook a = book("A", 0, null), b = book("B", a.getId(), null);
        word(a, "kept");
        // Parent id 999 belongs to no saved wordbook, so Orphan, its child Under and the word lost
        // hang from nothing.
        Wordbook orphan = book("Orphan", 999, null);
        book("Under", orphan.getId(), null);
        word(orphan, "lost");
        // Every wordbook's counters are set to 7, so only a recount can bring them back.
        sql("UPDATE wordbooks SET num_of_words = 7, num_of_wordbooks = 7");

        WordbookMigrator migrator = new WordbookMigrator(app);
        assertTrue(migrator.needsMigration());
        // migrateAsync signals the end by emitting a DoneException as its first item, and
        // blockingFirst waits for it.
        assertTrue(migrator.migrateAsync().blockingFirst() instanceof DoneException);
        assertEquals(Arrays.asList("A", "B"), names(books.listWordbooks(WordbookSortOrder.BY_NAME_ASC)));
        assertTrue(words.getWordsByWordbookId(orphan.getId(), null).isEmpty());
        // A's counts are recomputed from 7 to 1 child and 1 word.
        assertEquals(Arrays.asList(1, 1, 0, 0), counts(a));
        assertEquals(Arrays.asList(0, 0, 0, 0), counts(b));
        // A new instance sees no pending migration, so the finished state outlives the migrator
        // object.
        assertFalse(new WordbookMigrator(app).needsMigration());

        // Same version again: nothing is touched.
        book("Orphan2", 999, null);
        sql("UPDATE wordbooks SET num_of_words = 7");
        WordbookMigrator.migrate(new WordbookMigrator(app));
        assertEquals(3, books.listWordbooks(null).size());
        assertEquals(7, books.findWordbook(a.getId()).getNumOfWords());
    }
}
