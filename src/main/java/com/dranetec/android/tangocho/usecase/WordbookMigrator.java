/*
 * Runs a one-time data migration for stored wordbooks, keyed by a version number kept in the
 * default SharedPreferences. runMigrations reads the stored version, which is 0 if none was saved.
 * Below 2, it refreshes every wordbook's counts, walks the tree down from parent 0, and deletes
 * every wordbook the walk did not reach. It then saves the current version and returns a
 * DoneException as a success value. needsMigration checks the same stored value, and migrateAsync
 * wraps the work in a deferred Observable.
 */
package com.dranetec.android.tangocho.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dranetec.android.tangocho.dao.WordbookDao;
import com.dranetec.android.tangocho.entity.Wordbook;
import com.dranetec.android.tangocho.support.SettingKey;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Migrates stored wordbooks: refreshes their cached counts and deletes
 * wordbooks that cannot be reached from the root wordbook.
 */
public final class WordbookMigrator {

    /**
     * A token with no state of its own: versionOf reads the static version field through it.
     */
    public static final MigrationVersion currentVersion;

    public static final class MigrationVersion {
        private MigrationVersion() {}

        private int getVersion() {
            return WordbookMigrator.getVersion();
        }

        public static int versionOf(MigrationVersion migrationVersion) {
            return migrationVersion.getVersion();
        }
    }

    /**
     * 2 is the value saved after a migration and the threshold needsMigration compares against.
     */
    private static int version = 2;

    static {
        currentVersion = new MigrationVersion();
        version = 2;
    }

    private final Context appContext;

    public static Throwable migrate(WordbookMigrator migrator) {
        return migrator.runMigrations();
    }

    public WordbookMigrator(Context context) {
        appContext = context;
    }

    /**
     * Depth-first walk keyed by id, with a new WordbookDao on each call; e.g. if 0 has child 5 and
     * 5 has child 9, the map ends as {5, 9}, in visit order.
     */
    private void collectWordbooks(LinkedHashMap<Integer, Wordbook> wordbooks, int parent) {
        List<Wordbook> book = new WordbookDao(appContext).listChildWordbooks(parent, null);
        for (Wordbook wordbook : book) {
            wordbooks.put(wordbook.getId(), wordbook);
            collectWordbooks(wordbooks, wordbook.getId());
        }
    }

    public static int getVersion() {
        return version;
    }

    private int getStoredVersion() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sp.getInt(SettingKey.MIGRATION_VERSION.getKey(), 0);
    }

    private Throwable runMigrations() {
        int availableVersion = getStoredVersion();

        // Only stored versions 0 or 1 run these steps; a stored 2 goes straight to saving the
        // version.
        if (availableVersion < 2) {
            WordbookDao wordbookDao = new WordbookDao(appContext);

            for (Wordbook wordbook : wordbookDao.listWordbooks(null)) {
                wordbookDao.updateCounts(wordbook.getId());
            }

            LinkedHashMap<Integer, Wordbook> validWordbooks = new LinkedHashMap<>();
            collectWordbooks(validWordbooks, 0);

            List<Wordbook> invalidWordbooks = new ArrayList<>();
            // A wordbook absent from the map, e.g. id 12 whose parent chain never reaches 0, is
            // collected here and deleted once the scan is over.
            for (Wordbook value : new WordbookDao(appContext).listWordbooks(null)) {
                if (!validWordbooks.containsKey(value.getId())) {
                    invalidWordbooks.add(value);
                }
            }

            for (Wordbook wordbook : invalidWordbooks) {
                wordbookDao.deleteWordbook(wordbook);
            }
        }

        // Save current version
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Saved even when no step ran; apply writes in the background, so a later needsMigration
        // returns false without waiting for disk.
        sp.edit().putInt(SettingKey.MIGRATION_VERSION.getKey(), MigrationVersion.versionOf(currentVersion)).apply();

        // Returned, not thrown; exceptions raised by the DAO calls are not caught and leave the
        // method.
        return new DoneException();
    }

    public boolean needsMigration() {
        // Read latest version from SharedPreferences
        final int availableVersion = getStoredVersion();
        // A fresh install reads 0, and 0 < 2 makes this true.
        return availableVersion < MigrationVersion.versionOf(currentVersion);
    }

    public Observable<Throwable> migrateAsync() {
        // Deferred, so the migration runs on each subscription, on the subscribing scheduler, and
        // emits one Throwable: a DoneException on success.
        return Observable.defer(new Callable<ObservableSource<? extends Throwable>>() {
            @Override
            public ObservableSource<? extends Throwable> call() throws Exception {
                return Observable.just(WordbookMigrator.migrate(WordbookMigrator.this));
            }
        });
    }
}
