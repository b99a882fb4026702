/*
 * Reads and writes rows of the wordbooks table, which forms a tree through each row's parent
 * column, with 0 meaning top level. Each row also caches counts of its child wordbooks, words,
 * memorized words and weak words, and writes that change a parent's children call updateCounts on
 * that parent once the write and any transaction have finished. Most methods open their own
 * database through WordbookDatabaseHelper and close it in finally. queryWordbooks and
 * deleteWordbookTree instead reuse a database the caller passes in, so a recursive delete runs in
 * one transaction. markMemorized and markWeak widen a selection to all its descendants before
 * handing the flag change to WordDao.
 */
package com.dranetec.android.tangocho.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.WordbookDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 単語帳に対するデータ操作 */
public final class WordbookDao extends BaseDao {

  public WordbookDao(Context context) {
    super(context);
  }

  /**
   * An id of 0 means a new row: it is inserted and the new row id is returned. Any other id
   * updates name and parent and returns that id unchanged. With keepTimestamps, each non-empty
   * timestamp on the entity is bound as a parameter and each empty one falls back to the current
   * local time; without it, both are set to the current time. Updates always refresh updated_at
   * and leave created_at alone.
   */
  public final int saveWordbook(Wordbook wordbook, boolean keepTimestamps) {
    SQLiteDatabase database = null;
    SQLiteStatement statement = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getWritableDatabase();
      if (wordbook.getId() == 0) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO wordbooks (");
        builder.append("name, ");
        builder.append("parent, ");
        builder.append("updated_at, ");
        builder.append("created_at");
        builder.append(") values (?, ?, ");
        // Use the wordbook's own timestamps where they are set
        if (keepTimestamps) {
          if (TextUtils.isEmpty(wordbook.getUpdatedAt())) {
            builder.append("DATETIME('now', 'localtime'), ");
          } else {
            builder.append("?, ");
          }
          if (TextUtils.isEmpty(wordbook.getCreatedAt())) {
            builder.append("DATETIME('now', 'localtime'));");
          } else {
            builder.append("?);");
          }
        } else {
          builder.append("DATETIME('now', 'localtime'), ");
          builder.append("DATETIME('now', 'localtime'));");
        }
        statement = database.compileStatement(builder.toString());
        statement.bindString(1, wordbook.getName());
        statement.bindLong(2, wordbook.getParent());
        if (keepTimestamps) {
          // Placeholder numbers depend on which timestamps were appended. For example, with only
          // created_at set the SQL ends in "?, ?, DATETIME(...), ?", so created_at binds at 3;
          // with both set, updated_at binds at 3 and created_at at 4.
          int index = 3;
          if (!TextUtils.isEmpty(wordbook.getUpdatedAt())) {
            statement.bindString(3, wordbook.getUpdatedAt());
            index = 4;
          }
          if (!TextUtils.isEmpty(wordbook.getCreatedAt())) {
            statement.bindString(index, wordbook.getCreatedAt());
          }
        }
        // executeInsert returns the new rowid as a long, which is narrowed to the int id type used
        // by the entity.
        int id = (int) statement.executeInsert();
        // The recount runs after the insert has executed, so the parent's child count includes the
        // new row.
        if (wordbook.getParent() != 0) {
          updateCounts(wordbook.getParent());
        }
        return id;
      }
      statement = database.compileStatement("UPDATE wordbooks SET name = ?, parent = ?, updated_at = DATETIME('now', 'localtime') WHERE id = ?;");
      statement.bindString(1, wordbook.getName());
      statement.bindLong(2, wordbook.getParent());
      statement.bindLong(3, wordbook.getId());
      statement.executeUpdateDelete();
      return wordbook.getId();
    } finally {
      if (statement != null)
        statement.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * Columns are read by their position in the columns array, so the getInt and getString indexes
   * must stay aligned with it. The result of moveToFirst is not checked, so the id must name an
   * existing row.
   */
  public final Wordbook findWordbook(int id) {
    Wordbook wordbook = new Wordbook();
    wordbook.setId(id);
    Cursor cursor = null;
    SQLiteDatabase database = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      String[] columns = new String[] { "id", "name", "num_of_wordbooks", "num_of_words", "num_of_memorized_words",
          "num_of_weak_words", "parent", "created_at", "updated_at" };
      String[] selectionArgs = { String.valueOf(id) };
      cursor = database.query("wordbooks", columns, "id = ?", selectionArgs, null, null, null);
      cursor.moveToFirst();
      wordbook.setId(cursor.getInt(0));
      wordbook.setName(cursor.getString(1));
      wordbook.setNumOfWordbooks(cursor.getInt(2));
      wordbook.setNumOfWords(cursor.getInt(3));
      wordbook.setNumOfMemorizedWords(cursor.getInt(4));
      wordbook.setNumOfWeakWords(cursor.getInt(5));
      wordbook.setParent(cursor.getInt(6));
      wordbook.setCreatedAt(cursor.getString(7));
      wordbook.setUpdatedAt(cursor.getString(8));
      return wordbook;
    } finally {
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * A null parent adds no WHERE clause, so wordbooks at every level are returned, not just
   * top-level ones.
   */
  public final List<Wordbook> listWordbooks(WordbookSortOrder sortOrder) {
    return listChildWordbooks(null, sortOrder);
  }

  public final List<Wordbook> listChildWordbooks(Integer parent, WordbookSortOrder sortOrder) {
    return queryWordbooks(parent, sortOrder, null);
  }

  /**
   * A null sortOrder falls back to the most recently updated first. When database is given, the
   * query runs on it and the database is left open for the caller; otherwise a readable database
   * is opened and closed here. Rows are mapped in the same column order as findWordbook.
   */
  public final List<Wordbook> queryWordbooks(Integer parent, WordbookSortOrder sortOrder, SQLiteDatabase database) {
    WordbookSortOrder wordbookSortOrder;
    if (sortOrder != null) {
      wordbookSortOrder = sortOrder;
    } else {
      wordbookSortOrder = WordbookSortOrder.BY_UPDATED_AT_DESC;
    }
    ArrayList<Wordbook> list = new ArrayList<>();
    Cursor cursor = null;
    SQLiteDatabase readableDatabase = null;
    try {
      if (database != null) {
        readableDatabase = database;
      } else {
        readableDatabase = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      }
      // Parent 0 is a real filter that selects top-level wordbooks; only null drops the filter.
      String selection = parent == null ? null : "parent = ?";
      String[] selectionArgs = parent == null ? null : new String[] { String.valueOf(parent.intValue()) };
      String[] columns = new String[] { "id", "name", "num_of_wordbooks", "num_of_words", "num_of_memorized_words",
          "num_of_weak_words", "parent", "created_at", "updated_at" };
      cursor = readableDatabase.query("wordbooks", columns, selection, selectionArgs, null, null, wordbookSortOrder.getExpression());
      boolean hasRow = cursor.moveToFirst();
      while (hasRow) {
        Wordbook wordbook = new Wordbook();
        wordbook.setId(cursor.getInt(0));
        wordbook.setName(cursor.getString(1));
        wordbook.setNumOfWordbooks(cursor.getInt(2));
        wordbook.setNumOfWords(cursor.getInt(3));
        wordbook.setNumOfMemorizedWords(cursor.getInt(4));
        wordbook.setNumOfWeakWords(cursor.getInt(5));
        wordbook.setParent(cursor.getInt(6));
        wordbook.setCreatedAt(cursor.getString(7));
        wordbook.setUpdatedAt(cursor.getString(8));
        list.add(wordbook);
        hasRow = cursor.moveToNext();
      }
      return list;
    } finally {
      if (cursor != null)
        cursor.close();
      // Only a database opened here is closed. A passed-in one belongs to the caller, for example
      // an open transaction in deleteWordbookTree.
      if (database == null && readableDatabase != null)
        readableDatabase.close();
    }
  }

  /**
   * All given rows are deleted with one statement that has one placeholder per id; for example,
   * three wordbooks give "IN(?, ?, ?)". Inside the same transaction, their words are removed and
   * each child subtree is deleted recursively. Counts are recomputed only for the first wordbook's
   * parent.
   */
  public final void deleteWordbooks(List<Wordbook> wordbooks) {
    if (wordbooks != null && !wordbooks.isEmpty()) {
      SQLiteDatabase database = null;
      SQLiteStatement statement = null;
      try {
        database = new WordbookDatabaseHelper(getContext()).getWritableDatabase();
        database.beginTransaction();
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM wordbooks WHERE id IN(");
        int size = wordbooks.size();
        for (int i = 0; i < size; i++) {
          if (i > 0) {
            builder.append(", ");
          }
          builder.append("?");
        }
        statement = database.compileStatement(builder.append(");").toString());
        int index = 1;
        int count = wordbooks.size();
        for (int i = 0; i < count; i++) {
          statement.bindLong(index, wordbooks.get(i).getId());
          index++;
        }
        statement.executeUpdateDelete();
        for (Wordbook wordbook : wordbooks) {
          new WordDao(getContext()).deleteWordsOfWordbook(wordbook, database);
          // Children are still found after their parent row is gone, because the lookup goes by
          // their own parent column. deleteWordbookTree sees the transaction already open, so it
          // neither begins nor commits one.
          for (Wordbook child : queryWordbooks(Integer.valueOf(wordbook.getId()), null, database)) {
            deleteWordbookTree(child, database);
          }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // The recount runs after endTransaction because updateCounts opens its own connection and
        // must see the committed deletes.
        if (wordbooks.get(0).getParent() != 0) {
          updateCounts(wordbooks.get(0).getParent());
        }
      } finally {
        if (statement != null)
          statement.close();
        if (database != null)
          database.close();
      }
    }
  }

  /**
   * One UPDATE moves every given wordbook under the new parent and refreshes their updated_at. The
   * old parent is taken from the first wordbook and is always recounted; the new parent is
   * recounted only when it is not the top level (0).
   */
  public final void moveToParent(Wordbook parent, List<Wordbook> wordbooks) {
    if (parent != null && wordbooks != null && !wordbooks.isEmpty()) {
      int oldParent = wordbooks.get(0).getParent();
      SQLiteDatabase database = null;
      SQLiteStatement statement = null;
      try {
        database = new WordbookDatabaseHelper(getContext()).getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE wordbooks ");
        builder.append("SET parent = ?, ");
        builder.append("updated_at = DATETIME('now', 'localtime') ");
        builder.append("WHERE id IN (");
        int size = wordbooks.size();
        for (int i = 0; i < size; i++) {
          if (i > 0) {
            builder.append(", ");
          }
          builder.append("?");
        }
        builder.append(");");
        statement = database.compileStatement(builder.toString());
        // Parameter 1 is the new parent id, so the wordbook ids bind from 2 onward.
        int index = 2;
        statement.bindLong(1, parent.getId());
        int count = wordbooks.size();
        for (int i = 0; i < count; i++) {
          statement.bindLong(index, wordbooks.get(i).getId());
          index++;
        }
        statement.executeUpdateDelete();
        updateCounts(oldParent);
        if (parent.getId() != 0) {
          updateCounts(parent.getId());
        }
      } finally {
        if (statement != null)
          statement.close();
        if (database != null)
          database.close();
      }
    }
  }

  /**
   * Passing a null database makes deleteWordbookTree open, own and close both the database and the
   * transaction.
   */
  public final void deleteWordbook(Wordbook entity) {
    deleteWordbookTree(entity, null);
  }

  /**
   * An id-to-wordbook map of all wordbooks is built and the targets are seeded with the selected
   * ids. For each wordbook, the code walks up parent links until it reaches the top (0) or a
   * target. If it stops at a target, every id on the walked path is added. For example, with
   * selection {2} and chain 5→4→2, the walk from 5 records [5, 4], stops at 2, and adds 4 and 5.
   * Each target's words are then flagged through WordDao in creation order.
   */
  public final void markMemorized(List<Wordbook> wordbooks, boolean memorized) {
    if (wordbooks != null && !wordbooks.isEmpty()) {
      WordDao wordDao = new WordDao(getContext());
      List<Wordbook> allWordbooks = listWordbooks(null);
      Map<Integer, Wordbook> map = new HashMap<>();
      for (Wordbook wordbook : allWordbooks) {
        map.put(wordbook.getId(), wordbook);
      }
      List<Integer> targetIds = new ArrayList<>();
      for (Wordbook wordbook : wordbooks) {
        targetIds.add(wordbook.getId());
      }
      // Add every wordbook that lies below one of the selected wordbooks
      for (Wordbook wordbook : allWordbooks) {
        int id = wordbook.getId();
        List<Integer> path = new ArrayList<>();
        // A selected wordbook is already a target, so its walk adds nothing and no duplicates
        // arise. Every non-zero parent id must name an existing wordbook, otherwise map.get
        // returns null and the next line throws.
        while (id != 0 && !targetIds.contains(id)) {
          path.add(id);
          Wordbook current = map.get(id);
          id = current.getParent();
        }
        // A non-zero id means the walk stopped at a target rather than at the top. Adding the path
        // immediately lets later walks stop early at these new ids.
        if (id != 0) {
          for (Integer pathId : path) {
            targetIds.add(pathId);
          }
        }
      }
      for (Integer targetId : targetIds) {
        wordDao.markMemorized(wordDao.getWordsByWordbookId(targetId, WordOrder.BY_CREATED_AT_ASC), memorized);
      }
    }
  }

  /**
   * Same descendant walk as markMemorized, but sets or clears the weak flag instead.
   */
  public final void markWeak(List<Wordbook> wordbooks, boolean weak) {
    if (wordbooks != null && !wordbooks.isEmpty()) {
      WordDao wordDao = new WordDao(getContext());
      List<Wordbook> allWordbooks = listWordbooks(null);
      Map<Integer, Wordbook> map = new HashMap<>();
      for (Wordbook wordbook : allWordbooks) {
        map.put(wordbook.getId(), wordbook);
      }
      List<Integer> targetIds = new ArrayList<>();
      for (Wordbook wordbook : wordbooks) {
        targetIds.add(wordbook.getId());
      }
      // Add every wordbook that lies below one of the selected wordbooks
      for (Wordbook wordbook : allWordbooks) {
        int id = wordbook.getId();
        List<Integer> path = new ArrayList<>();
        // The walk, stop condition and path rule are the same as in markMemorized, so changes to
        // one should be mirrored in the other.
        while (id != 0 && !targetIds.contains(id)) {
          path.add(id);
          Wordbook current = map.get(id);
          id = current.getParent();
        }
        if (id != 0) {
          for (Integer pathId : path) {
            targetIds.add(pathId);
          }
        }
      }
      // Targets are processed in the order they were collected: the selected wordbooks first, then
      // descendants as discovered.
      for (Integer targetId : targetIds) {
        wordDao.markWeak(wordDao.getWordsByWordbookId(targetId, WordOrder.BY_CREATED_AT_ASC), weak);
      }
    }
  }

  /**
   * Deletes one wordbook, its words and all its descendants, depth first; an id of 0 is skipped
   * entirely. A transaction is begun only when none is open, and the call that began it commits it
   * and recounts the deleted wordbook's parent, while nested calls do neither. The database is
   * closed only when this call opened it.
   */
  private final void deleteWordbookTree(Wordbook wordbook, SQLiteDatabase database) {
    SQLiteStatement statement = null;
    SQLiteDatabase writableDatabase = null;
    try {
      if (database == null) {
        writableDatabase = new WordbookDatabaseHelper(getContext()).getWritableDatabase();
      } else {
        writableDatabase = database;
      }
      if (wordbook.getId() != 0) {
        // Only the outermost call owns the transaction
        boolean ownsTransaction = !writableDatabase.inTransaction();
        if (ownsTransaction) {
          writableDatabase.beginTransaction();
        }
        // The row is deleted before its children are queried; each child is found through its own
        // parent column, so the order does not hide any children.
        statement = writableDatabase.compileStatement("DELETE FROM wordbooks WHERE id = ?;");
        statement.bindLong(1, wordbook.getId());
        statement.executeUpdateDelete();
        new WordDao(getContext()).deleteWordsOfWordbook(wordbook, writableDatabase);
        for (Wordbook child : queryWordbooks(Integer.valueOf(wordbook.getId()), null, writableDatabase)) {
          deleteWordbookTree(child, writableDatabase);
        }
        if (ownsTransaction) {
          writableDatabase.setTransactionSuccessful();
          writableDatabase.endTransaction();
          if (wordbook.getParent() != 0) {
            updateCounts(wordbook.getParent());
          }
        }
      }
    } finally {
      if (statement != null)
        statement.close();
      if (database == null && writableDatabase != null)
        writableDatabase.close();
    }
  }

  /**
   * Each count is read over its own readable connection before the writable one is opened, and
   * then all four are written in one UPDATE. A wordbook counts as memorized when memorized_at is
   * not null and as weak when weak is non-zero. An id with no matching row updates nothing.
   */
  public final void updateCounts(int id) {
    int numOfWordbooks = countChildWordbooks(id);
    int numOfWords = countWords(id);
    int numOfMemorizedWords = countMemorizedWords(id);
    int numOfWeakWords = countWeakWords(id);
    SQLiteDatabase database = null;
    SQLiteStatement statement = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getWritableDatabase();
      statement = database.compileStatement("UPDATE wordbooks SET num_of_wordbooks = ?, num_of_words = ?, num_of_memorized_words = ?, num_of_weak_words = ? WHERE id = ?;");
      statement.bindLong(1, numOfWordbooks);
      statement.bindLong(2, numOfWords);
      statement.bindLong(3, numOfMemorizedWords);
      statement.bindLong(4, numOfWeakWords);
      statement.bindLong(5, id);
      statement.executeUpdateDelete();
    } finally {
      if (statement != null)
        statement.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * Counts direct children only, not deeper descendants; count(*) always returns one row, even
   * when the count is zero.
   */
  private final int countChildWordbooks(int id) {
    Cursor cursor = null;
    SQLiteDatabase database = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      String[] selectionArgs = new String[] { String.valueOf(id) };
      cursor = database.query("wordbooks", new String[] { "count(*)" }, "parent = ?", selectionArgs, null, null, null);
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * Counts only words whose wordbook_id is this wordbook, not words in child wordbooks.
   */
  private final int countWords(int id) {
    Cursor cursor = null;
    SQLiteDatabase database = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      String[] selectionArgs = new String[] { String.valueOf(id) };
      cursor = database.query("words", new String[] { "count(*)" }, "wordbook_id = ?", selectionArgs, null, null, null);
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * A word counts as memorized whenever memorized_at holds any non-null value.
   */
  private final int countMemorizedWords(int id) {
    Cursor cursor = null;
    SQLiteDatabase database = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      String[] selectionArgs = new String[] { String.valueOf(id) };
      cursor = database.query("words", new String[] { "count(*)" }, "wordbook_id = ? and memorized_at IS NOT NULL", selectionArgs, null, null, null);
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
  }

  /**
   * Any non-zero weak value counts, so the column is treated as a flag.
   */
  private final int countWeakWords(int id) {
    Cursor cursor = null;
    SQLiteDatabase database = null;
    try {
      database = new WordbookDatabaseHelper(getContext()).getReadableDatabase();
      String[] selectionArgs = new String[] { String.valueOf(id) };
      cursor = database.query("words", new String[] { "count(*)" }, "wordbook_id = ? and weak <> 0", selectionArgs, null, null, null);
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      if (cursor != null)
        cursor.close();
      if (database != null)
        database.close();
    }
  }
}
