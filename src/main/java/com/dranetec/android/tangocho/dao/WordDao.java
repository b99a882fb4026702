/*
 * Reads and writes rows of the SQLite words table and, after most writes, asks
 * WordbookDao.updateCounts to recount the affected wordbook. Each method that touches the table
 * directly, except deleteWordsOfWordbook, opens its own connection through a new
 * WordbookDatabaseHelper and closes it in a finally block, so no connection or cursor outlives a
 * call. Public methods combine private single-row and bulk UPDATE helpers so that turning
 * memorized or weak on clears the other flag. Reads map the same eight columns, in a fixed order,
 * into Word objects, and writes stamp updated_at with SQLite's local current time.
 */
package com.dranetec.android.tangocho.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dranetec.android.tangocho.support.WordbookDatabaseHelper;
import com.dranetec.android.tangocho.entity.Word;
import com.dranetec.android.tangocho.entity.Wordbook;

import java.util.ArrayList;
import java.util.List;

public final class WordDao extends BaseDao {
    public WordDao(Context context) {
        super(context);
    }

    /**
     * Always returns a Word, never null: the id is set before querying, so when no row matches the
     * caller gets a Word holding only that id and Word's default values for the rest. The getInt
     * and getString indexes below depend on the column order in the projection, so changing one
     * means changing the other.
     */
    public final Word getWord(int id) {

        Word word = new Word();
        word.setId(id);

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = new WordbookDatabaseHelper(this.getContext()).getReadableDatabase();
            c = db.query("words",
                    new String[] { "id",
                            "wordbook_id",
                            "word",
                            "answer",
                            "memorized_at",
                            "weak",
                            "created_at",
                            "updated_at"
                    },
                    "id = ?",
                    new String[] { String.valueOf(id) },
                    null,
                    null,
                    WordOrder.BY_UPDATED_AT_DESC.getExpression());

            // If several rows matched, each pass overwrites the same Word, so the values left are
            // those of the last row in updated_at-descending order.
            for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                word.setId(c.getInt(0));
                word.setWordbookId(c.getInt(1));
                word.setWord(c.getString(2));
                word.setAnswer(c.getString(3));
                word.setMemorizedAt(c.getString(4));
                // weak is stored as an integer; any nonzero value reads as true, and the writes in
                // this class store 1 or 0.
                word.setWeak(c.getInt(5) != 0);
                word.setCreatedAt(c.getString(6));
                word.setUpdatedAt(c.getString(7));
            }
        } finally {
            // The cursor is closed before its database, and both are null-checked because an
            // exception can be thrown before either is assigned.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return word;
    }

    public final List<Word> getWordsByWordbookId(
            int wordbookId, WordOrder wordOrder) {

        // A throwaway Wordbook carries only the id, which is all queryWords reads from it; with
        // both filter flags false, every word of the wordbook is returned.
        Wordbook wordbook = new Wordbook();
        wordbook.setId(wordbookId);

        return this.queryWords(wordbook, wordOrder, false, false);
    }

    /**
     * Returns a new list that is empty rather than null when nothing matches; wordbook must be
     * non-null because its id is read for the binding. unmemorized takes precedence over weakOnly:
     * with both true the selection is just "wordbook_id = ? AND memorized_at IS NULL", and weak is
     * not filtered.
     */
    public final List<Word> queryWords(
            Wordbook wordbook, WordOrder wordOrder,
            boolean unmemorized, boolean weakOnly) {

        // A null order falls back to updated_at descending, the same order getWord uses.
        if (wordOrder == null) {
            wordOrder = WordOrder.BY_UPDATED_AT_DESC;
        }

        List<Word> words = new ArrayList<>();

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            StringBuilder selection = new StringBuilder();
            selection.append("wordbook_id = ?");
            if (unmemorized) {
                selection.append(" AND memorized_at IS NULL");
            } else if (weakOnly) {
                selection.append(" AND weak = 1");
            }
            db = new WordbookDatabaseHelper(this.getContext()).getReadableDatabase();
            // The ORDER BY text comes from the enum's fixed expressions rather than from caller
            // text, and the wordbook id is the only bound argument.
            c = db.query("words",
                    new String[] { "id",
                            "wordbook_id",
                            "word",
                            "answer",
                            "memorized_at",
                            "weak",
                            "created_at",
                            "updated_at"
                    },
                    selection.toString(),
                    new String[] { String.valueOf(wordbook.getId()) },
                    null,
                    null,
                    wordOrder.getExpression());

            for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                Word word = new Word();
                word.setId(c.getInt(0));
                word.setWordbookId(c.getInt(1));
                word.setWord(c.getString(2));
                word.setAnswer(c.getString(3));
                word.setMemorizedAt(c.getString(4));
                word.setWeak(c.getInt(5) != 0);
                word.setCreatedAt(c.getString(6));
                word.setUpdatedAt(c.getString(7));

                words.add(word);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return words;
    }

    /**
     * Sets memorized_at to SQLite's local now, or to NULL, and always refreshes updated_at,
     * matching the row by id alone. It does not recount the wordbook; its public callers do that
     * after any follow-up update.
     */
    private final void updateMemorized(Word word, boolean memorized) {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE words SET ");
            if (memorized) {
                sql.append("memorized_at = DATETIME('now', 'localtime'), ");
            } else {
                sql.append("memorized_at = NULL, ");
            }
            sql.append("updated_at = DATETIME('now', 'localtime') ");
            sql.append("WHERE id = ?;");
            stmt = db.compileStatement(sql.toString());
            stmt.bindLong(1, word.getId());
            stmt.executeUpdateDelete();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The flag is written into the SQL as the literal 1 or 0, and only the id is bound. Like
     * updateMemorized, it leaves the recount to the caller.
     */
    private final void updateWeak(Word word, boolean weak) {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE words SET ");
            sql.append("weak = ");
            sql.append(weak ? "1" : "0");
            sql.append(", ");
            sql.append("updated_at = DATETIME('now', 'localtime') ");
            sql.append("WHERE id = ?;");
            stmt = db.compileStatement(sql.toString());
            stmt.bindLong(1, word.getId());
            stmt.executeUpdateDelete();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets or clears memorized_at on all listed ids in one statement; a null or empty list does
     * nothing and opens no database. For three words with memorized true, the SQL ends "WHERE id
     * IN (?, ?, ?) AND memorized_at IS NULL ;".
     */
    private final void updateMemorizedAll(List<Word> words, boolean memorized) {

        if (words != null && !words.isEmpty()) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE words SET ");
                if (memorized) {
                    sql.append("memorized_at = DATETIME('now', 'localtime'), ");
                } else {
                    sql.append("memorized_at = NULL, ");
                }
                sql.append("updated_at = DATETIME('now', 'localtime') ");
                sql.append("WHERE id IN (");
                for (int i = 0; i < words.size(); i ++) {
                    if (i > 0) {
                        sql.append(", ");
                    }
                    sql.append("?");
                }
                sql.append(") ");
                // This extra condition touches only rows whose state actually changes, so words
                // that are already memorized keep their original memorized_at and updated_at
                // instead of being restamped.
                if (memorized) {
                    sql.append("AND memorized_at IS NULL ");
                } else {
                    sql.append("AND memorized_at IS NOT NULL ");
                }
                sql.append(";");

                stmt = db.compileStatement(sql.toString());
                int index = 1;
                // Placeholders are 1-based, so index runs from 1 to n alongside i and binds each
                // word id in list order.
                for (int i = 0; i < words.size(); i ++, index++) {
                    stmt.bindLong(index, words.get(i).getId());
                }
                stmt.executeUpdateDelete();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Bulk form of updateWeak, using the same placeholder scheme as updateMemorizedAll; a null or
     * empty list is skipped.
     */
    private final void updateWeakAll(List<Word> words, boolean weak) {

        if (words != null && !words.isEmpty()) {
            SQLiteDatabase db = null;
            SQLiteStatement stmt = null;
            try {
                db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE words SET ");
                sql.append("weak = ");
                sql.append(weak ? "1" : "0");
                sql.append(", ");
                sql.append("updated_at = DATETIME('now', 'localtime') ");
                sql.append("WHERE id IN (");
                for (int i = 0; i < words.size(); i ++) {
                    if (i > 0) {
                        sql.append(", ");
                    }
                    sql.append("?");
                }
                sql.append(") ");
                // Matches only rows currently in the opposite state: weak true adds "AND weak = 0"
                // and weak false adds "AND weak = 1", so unchanged rows keep their updated_at.
                sql.append("AND weak = " + (weak ? "0" : "1") + " ");
                sql.append(";");

                stmt = db.compileStatement(sql.toString());
                int index = 1;
                for (int i = 0; i < words.size(); i ++, index++) {
                    stmt.bindLong(index, words.get(i).getId());
                }
                stmt.executeUpdateDelete();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Each call builds a fresh WordbookDao from the same Context; the recount itself happens
     * there.
     */
    private final void refreshWordbook(int wordbookId) {
        new WordbookDao(this.getContext()).updateCounts(wordbookId);
    }

    /**
     * An id of 0 marks a new word and takes the INSERT branch, which sets only wordbook_id, word,
     * answer and both timestamps and leaves memorized_at and weak to whatever the table supplies.
     * The rowid returned by executeInsert is discarded, so the entity still has id 0 afterwards.
     * Any other id updates word and answer only, and wordbook_id is not changed. word and answer
     * must be non-null, because SQLiteStatement.bindString rejects null.
     */
    public final void saveWord(Word entity) {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

            if (entity.getId() == 0) {
                stmt = db.compileStatement(
                        "INSERT INTO words (" +
                        "wordbook_id, word, answer, " +
                        "created_at, updated_at" +
                        ") values (?, ?, ?, " +
                        "DATETIME('now', 'localtime'), DATETIME('now', 'localtime')" +
                        ");");
                stmt.bindLong(1, entity.getWordbookId());
                stmt.bindString(2, entity.getWord());
                stmt.bindString(3, entity.getAnswer());
                stmt.executeInsert();
            } else {
                stmt = db.compileStatement(
                        "UPDATE words SET " +
                        "word = ?, answer = ?, " +
                        "updated_at = DATETIME('now', 'localtime')" +
                        " WHERE id = ?" +
                        ";");
                stmt.bindString(1, entity.getWord());
                stmt.bindString(2, entity.getAnswer());
                stmt.bindLong(3, entity.getId());
                stmt.executeUpdateDelete();
            }

            WordbookDao bookDao = new WordbookDao(this.getContext());
            // The entity's wordbook is recounted in both branches, before the statement and
            // database are closed.
            bookDao.updateCounts(entity.getWordbookId());
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public final void saveWordMemorized(Word entity, boolean memorized) {

        // Whether weak is cleared depends on the in-memory entity.isWeak(), not on the stored row,
        // and clearing memorized never touches weak. The wordbook is recounted once, after both
        // updates.
        this.updateMemorized(entity, memorized);
        if (memorized && entity.isWeak()) {
            this.updateWeak(entity, false);
        }
        refreshWordbook(entity.getWordbookId());
    }

    /**
     * Mirror of saveWordMemorized: marking a word weak clears memorized, judged by the entity's
     * in-memory hasMemorizedAt.
     */
    public final void saveWordWeak(Word entity, boolean weak) {

        // Turning weak off runs a single UPDATE and leaves memorized_at as it is.
        this.updateWeak(entity, weak);
        if (weak && entity.hasMemorizedAt()) {
            this.updateMemorized(entity, false);
        }
        refreshWordbook(entity.getWordbookId());
    }

    /**
     * Bulk counterpart of saveWordMemorized: weak is reset on every listed id without checking the
     * entities, and updateWeakAll's weak = 1 guard limits the change to words that were weak. Only
     * the first word's wordbook is recounted, so words from other wordbooks in the same list are
     * updated but their counts are not refreshed.
     */
    public final void markMemorized(List<Word> words, boolean memorized) {

        if (words != null && !words.isEmpty()) {
            this.updateMemorizedAll(words, memorized);
            if (memorized) {
                this.updateWeakAll(words, false);
            }
            this.refreshWordbook(words.get(0).getWordbookId());
        }
    }

    /**
     * Mirror of markMemorized: marking words weak clears memorized_at through updateMemorizedAll's
     * IS NOT NULL guard, and only the first word's wordbook is recounted.
     */
    public final void markWeak(List<Word> words, boolean weak) {

        if (words != null && !words.isEmpty()) {
            this.updateWeakAll(words, weak);
            if (weak) {
                this.updateMemorizedAll(words, false);
            }
            this.refreshWordbook(words.get(0).getWordbookId());
        }
    }

    /**
     * 単語帳に紐付く単語をすべて削除する
     * @param wordbook 単語帳
     * @param db データベース
     */
    public final void deleteWordsOfWordbook(Wordbook wordbook, SQLiteDatabase db) {

        // The caller owns db: this method neither opens it, closes it, nor ends a transaction on
        // it. A null wordbook or an id of 0 deletes nothing.
        if (wordbook != null && wordbook.getId() != 0) {
            SQLiteStatement stmt = null;
            try {
                StringBuilder sql = new StringBuilder();
                sql.append("DELETE FROM words WHERE wordbook_id = ?;");
                stmt = db.compileStatement(sql.toString());
                stmt.bindLong(1, wordbook.getId());
                stmt.executeUpdateDelete();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

            // 関連する単語帳のカウントを更新しない
        }
    }

    /**
     * 単語帳IDを一括で指定IDへ変更します。
     * @param wordbook 変更後の単語帳
     * @param words 変更対象の単語
     */
    public final void moveWordsToWordbook(Wordbook wordbook, List<Word> words) {

        if (wordbook != null && wordbook.getId() != 0) {
            if (words != null && !words.isEmpty()) {
                // The source wordbook is read from the first word only; both it and the target are
                // recounted after the move.
                int oldWordbookId = words.get(0).getWordbookId();

                SQLiteDatabase db = null;
                SQLiteStatement stmt = null;
                try {
                    db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

                    StringBuilder sql = new StringBuilder();
                    sql.append("UPDATE words ");
                    sql.append("SET wordbook_id = ?, ");
                    sql.append("updated_at = DATETIME('now', 'localtime') ");
                    sql.append("WHERE id IN (");
                    for (int i = 0; i < words.size(); i ++) {
                        if (i > 0) {
                            sql.append(", ");
                        }
                        sql.append("?");
                    }
                    sql.append(");");

                    stmt = db.compileStatement(sql.toString());
                    // Position 1 holds the new wordbook id, and index is not advanced after it, so
                    // each word id goes to 1+index. With two words, the wordbook id binds at 1 and
                    // the word ids at 2 and 3.
                    int index = 1;
                    stmt.bindLong(index, wordbook.getId());
                    for (int i = 0; i < words.size(); i ++, index++) {
                        stmt.bindLong(1+index, words.get(i).getId());
                    }

                    stmt.executeUpdateDelete();

                    this.refreshWordbook(oldWordbookId);
                    this.refreshWordbook(wordbook.getId());
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    /**
     * entities must be non-null, since it is iterated before the try. When ignoreIds is true, the
     * entity's nonempty memorized_at, updated_at and created_at are stored as given, an empty
     * updated_at or created_at falls back to now, and an empty memorized_at is left out. When
     * ignoreIds is false, both timestamps are now and memorized_at is never inserted. The id
     * column is not inserted in either case.
     */
    public final void insertWords(List<Word> entities, boolean ignoreIds) {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;

        // 更新する単語帳IDを読み取るリスト
        List<Integer> wordbookIds = new ArrayList<>();
        // Collects the distinct wordbook ids in first-seen order; List.contains compares the boxed
        // Integers with equals, so duplicates collapse.
        for (Word word: entities) {
            if (!wordbookIds.contains(word.getWordbookId())) {
                wordbookIds.add(word.getWordbookId());
            }
        }

        try {
            db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

            // All inserts share one transaction, so either every word is stored or, if any insert
            // throws, none are.
            db.beginTransaction();
            for (Word word: entities) {
                StringBuilder sql = new StringBuilder();
                int index = 1;
                sql.append("INSERT INTO words (");
                sql.append("wordbook_id, ");
                sql.append("word, ");
                sql.append("answer, ");
                // Each word gets its own SQL text, because the column list depends on which of its
                // timestamps are present.
                if (ignoreIds && !TextUtils.isEmpty(word.getMemorizedAt())) {
                    sql.append("memorized_at, ");
                }
                sql.append("weak, ");
                sql.append("updated_at, ");
                sql.append("created_at");
                sql.append(") values (?, ?, ?, ");
                if (ignoreIds && !TextUtils.isEmpty(word.getMemorizedAt())) {
                    sql.append("?, ");
                }
                sql.append("?, ");
                // updated_at
                if (ignoreIds) {
                    if (TextUtils.isEmpty(word.getUpdatedAt())) {
                        sql.append("DATETIME('now', 'localtime'), ");
                    } else {
                        sql.append("?, ");
                    }
                } else {
                    sql.append("DATETIME('now', 'localtime'), ");
                }
                // created_at
                if (ignoreIds) {
                    if (TextUtils.isEmpty(word.getCreatedAt())) {
                        sql.append("DATETIME('now', 'localtime')");
                    } else {
                        sql.append("?");
                    }
                } else {
                    sql.append("DATETIME('now', 'localtime')");
                }

                sql.append(");");

                // Each word compiles its own statement, so the previous one is released first.
                if (stmt != null) {
                    stmt.close();
                }
                stmt = db.compileStatement(sql.toString());
                // These binds must test exactly the conditions used to build the SQL, or later
                // values shift into the wrong placeholders. For example, with ignoreIds true,
                // memorizedAt set, updatedAt empty and createdAt set, updated_at uses DATETIME in
                // the SQL, and six values bind in order: wordbook id, word, answer, memorized_at,
                // weak, created_at.
                stmt.bindLong(index++, word.getWordbookId());
                stmt.bindString(index++, word.getWord());
                stmt.bindString(index++, word.getAnswer());
                if (ignoreIds && !TextUtils.isEmpty(word.getMemorizedAt())) {
                    stmt.bindString(index++, word.getMemorizedAt());
                }
                stmt.bindLong(index++, (word.isWeak() ? 1 : 0));
                if (ignoreIds) {
                    if (!TextUtils.isEmpty(word.getUpdatedAt())) {
                        stmt.bindString(index++, word.getUpdatedAt());
                    }
                }
                if (ignoreIds) {
                    if (!TextUtils.isEmpty(word.getCreatedAt())) {
                        stmt.bindString(index++, word.getCreatedAt());
                    }
                }

                stmt.executeInsert();
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            // 単語帳のカウントを更新
            WordbookDao bookDao = new WordbookDao(this.getContext());
            // Recounts run only after the transaction has been committed and ended, once for each
            // distinct wordbook id.
            for (int i: wordbookIds) {
                bookDao.updateCounts(i);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                // A failed insert skips the endTransaction above, and its transaction is rolled
                // back here.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    public final void deleteWord(Word word) {

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

            // An id of 0 skips the DELETE, but the word's wordbook is still recounted.
            if (word.getId() != 0) {
                stmt = db.compileStatement(
                        "DELETE FROM words WHERE id = ?;");
                stmt.bindLong(1, word.getId());
                stmt.executeUpdateDelete();
            }

            this.refreshWordbook(word.getWordbookId());
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes only rows that are both listed and in the given wordbook, so a listed id that
     * belongs to another wordbook survives. A null wordbook, an id of 0, or a null or empty list
     * does nothing.
     */
    public final void deleteWordsFromWordbook(Wordbook wordbook, List<Word> words) {

        if (wordbook != null) {
            if (wordbook.getId() != 0) {
                if (words != null && !words.isEmpty()) {
                    SQLiteDatabase db = null;
                    SQLiteStatement stmt = null;
                    try {
                        db = new WordbookDatabaseHelper(this.getContext()).getWritableDatabase();

                        StringBuilder sql = new StringBuilder();
                        sql.append("DELETE FROM words WHERE id IN(");
                        for (int i = 0; i < words.size(); i ++) {
                            if (i > 0) {
                                sql.append(", ");
                            }
                            sql.append("?");
                        }
                        sql.append(") and wordbook_id = ?;");

                        stmt = db.compileStatement(sql.toString());
                        int index = 1;
                        for (int i = 0; i < words.size(); i ++, index++) {
                            stmt.bindLong(index, words.get(i).getId());
                        }
                        // After the loop, index equals words.size() + 1, the last placeholder;
                        // with three words, the ids bind to positions 1 to 3 and the wordbook id
                        // to 4.
                        stmt.bindLong(index, wordbook.getId());
                        stmt.executeUpdateDelete();

                        this.refreshWordbook(wordbook.getId());
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            }
        }
    }


}
