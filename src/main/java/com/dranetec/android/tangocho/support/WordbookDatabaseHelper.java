/*
 * Opens the SQLite database named by the static databaseName at schema version 4, creating the
 * wordbooks and words tables on first use and migrating older files step by step. The constructor
 * fetches the name and version through the Companion, which reads the same static fields as the
 * public getters. SQLiteOpenHelper then calls onCreate for a new file, or onUpgrade when the
 * stored version is lower.
 */
package com.dranetec.android.tangocho.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.text.StringsKt;

/**
 * Wordbook database helper class.
 */
public final class WordbookDatabaseHelper extends SQLiteOpenHelper {

    private static String databaseName = "tangocho.db";

    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on existing databases, so a matching
     * step must be added there.
     */
    private static int databaseVersion = 4;

    public WordbookDatabaseHelper(Context context) {

        super(context, Companion.readDatabaseName(), null, Companion.readDatabaseVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // trimMargin drops the leading whitespace and the | marker on each line and removes the
        // blank first line, leaving plain CREATE TABLE text; this schema already contains every
        // column that the upgrade steps add.
        String wordbooksTableSql = StringsKt.trimMargin("\n            |CREATE TABLE wordbooks (\n            | id integer primary key autoincrement,\n            | name text not null,\n            | num_of_wordbooks integer not null default 0,\n            | num_of_words integer not null default 0,\n            | num_of_memorized_words integer not null default 0,\n            | num_of_weak_words integer not null default 0,\n            | parent integer not null default 0,\n            | created_at datetime not null,\n            | updated_at datetime not null\n            |);", "|");
        db.execSQL(wordbooksTableSql);

        String wordsTableSql = StringsKt.trimMargin("\n            |CREATE TABLE words (\n            | id integer primary key autoincrement,\n            | wordbook_id integer not null,\n            | word text not null,\n            | answer text not null,\n            | memorized_at datetime,\n            | weak integer not null default 0,\n            | created_at datetime not null,\n            | updated_at datetime not null\n            |);", "|");
        db.execSQL(wordsTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The blocks add up rather than exclude each other: from version 1 all three run, from 2
        // the last two, and from 3 only the version-4 columns are added, so each old file receives
        // every column added since its version.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE words ADD COLUMN memorized_at datetime;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE wordbooks ADD COLUMN num_of_words integer not null default 0;");
            db.execSQL("ALTER TABLE wordbooks ADD COLUMN num_of_memorized_words integer not null default 0;");
            db.execSQL("ALTER TABLE wordbooks ADD COLUMN num_of_weak_words integer not null default 0;");
            db.execSQL("ALTER TABLE words ADD COLUMN weak integer not null default 0;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE wordbooks ADD COLUMN num_of_wordbooks integer not null default 0;");
            db.execSQL("ALTER TABLE wordbooks ADD COLUMN parent integer not null default 0;");
        }
    }

    /**
     * Gives access to the database name and version.
     */
    public static final class Companion {

        private final String readDatabaseName() {
            return WordbookDatabaseHelper.getDatabaseFileName();
        }

        private final int readDatabaseVersion() {
            return WordbookDatabaseHelper.getDatabaseVersion();
        }

        private Companion() {
        }
    }

    public static String getDatabaseFileName() {
        return databaseName;
    }

    public static int getDatabaseVersion() {
        return databaseVersion;
    }


    static {
        Companion = new Companion();
    }

    public static final Companion Companion;
}
