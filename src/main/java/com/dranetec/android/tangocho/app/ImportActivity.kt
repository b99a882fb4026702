/*
 * Imports word/answer pairs from the file named by the launching intent's data URI into a wordbook
 * the user picks. onCreate closes the screen when there is no URI; otherwise
 * checkPermissionAndLoad reads the file once storage permission is held, using the charset and
 * delimiter from default shared preferences, and caches the result in words. refresh runs on every
 * resume, after a reload and after returning from settings, and rebuilds both the parsed word list
 * and the wordbook list. Tapping a wordbook stores it and asks for confirmation, and importWords
 * then inserts copies of the parsed words into it. Every dialog is assigned to the same dialog
 * field, and saveNewWordbook reads that field's custom view.
 */
package com.dranetec.android.tangocho.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.support.SettingKey
import com.dranetec.android.tangocho.adapter.WordAdapter
import com.dranetec.android.tangocho.adapter.WordbookAdapter
import com.dranetec.android.tangocho.dao.WordDao
import com.dranetec.android.tangocho.dao.WordbookDao
import com.dranetec.android.tangocho.entity.Entity
import com.dranetec.android.tangocho.entity.Word
import com.dranetec.android.tangocho.entity.Wordbook
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

class ImportActivity : BaseActivity() {

    /**
     * The wordbook tapped in the list; showImportDialog sets it before the confirmation opens, so
     * importWords can dereference it with !!.
     */
    private var wordbook: Wordbook? = null

    /**
     * Null until the first read; each read replaces it with a new list, so a reload does not add
     * to earlier results.
     */
    private var words: MutableList<Word>? = null

    // Reads one word/answer pair per line; the delimiter is used as a regular expression.
    private fun readWords(uri: Uri?, charsetName: String, delimiter: String) {
        words = ArrayList()

        var reader: BufferedReader? = null

        try {
            val stream = contentResolver.openInputStream(uri!!)!!
            reader = BufferedReader(InputStreamReader(stream, Charset.forName(charsetName)))

            while (true) {
                val line = reader.readLine() ?: break
                // Trailing empty fields are dropped, so "cat\tneko\t" splits to ["cat","neko",""]
                // and keeps two values, while "cat\t\tneko" keeps three and is skipped below.
                val values = line.split(Regex(delimiter)).dropLastWhile { it.isEmpty() }

                // Lines with one field or more than two fields are skipped without notice.
                if (values.size == 2) {
                    val word = Word()
                    word.word = values[0]
                    word.answer = values[1]
                    words!!.add(word)
                }
            }
        } catch (e: IOException) {
            // The error is only logged, so words keeps whatever lines were parsed before the
            // failure.
            Log.w("debug", "failed to read words from file: ${e.message}", e)
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                // ignored
            }
        }
    }

    private fun showImportDialog(wordbook: Wordbook) {
        // Stored here because the dialog callback below only calls importWords, which reads the
        // choice back from this field.
        this.wordbook = wordbook
        dialog = MaterialDialog
                .Builder(this)
                .content(getString(R.string.msg_confirm_import, wordbook.name))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> importWords() })
                .show()
    }

    private fun loadWordbooks(): List<Wordbook> {
        val dao = WordbookDao(applicationContext)
        return dao.listWordbooks(null)
    }

    private fun refresh() {
        populateWordList()
        populateWordbookList()
    }

    private fun populateWordList() {
        val words = this.words

        // Before any read, the word list view is left untouched.
        if (words != null) {
            val wordList = findViewById(R.id.list_words) as ListView
            wordList.isClickable = true
            wordList.adapter = WordAdapter(this, words)
        }
    }

    private fun populateWordbookList() {
        val list = findViewById(R.id.list) as RecyclerView
        list.isClickable = true
        list.layoutManager = LinearLayoutManager(this)

        // Wordbooks are queried again on each refresh, so one just saved by saveNewWordbook shows
        // up.
        val adapter = WordbookAdapter(this, ArrayList<Entity>(loadWordbooks()))
        list.adapter = adapter

        // The cast holds because the adapter's items all come from loadWordbooks.
        adapter.itemClickListener = { _, item -> showImportDialog(item as Wordbook) }
    }

    private fun checkPermissionAndLoad() {
        // Without the permission, the dialog explains why and OK asks for it; a refusal finishes
        // the activity (onRequestPermissionsResult).
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            dialog = MaterialDialog
                    .Builder(this)
                    .content(R.string.msg_permission_required_to_import)
                    .positiveText(android.R.string.ok)
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                permissionRequestCode)
                    })
                    .show()
        } else {
            // When the preferences are unset, the companion defaults apply: SJIS and a tab.
            val charset = PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString(SettingKey.IMPORT_CHARSET.key, defaultCharset)
            val delimiter = PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString(SettingKey.IMPORT_DELIMITER.key, defaultDelimiter)
            readWords(intent.data, charset, delimiter)
        }
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivityForResult(intent, settingsRequestCode)
    }

    private fun showCreateWordbookDialog() {
        dialog = MaterialDialog
                .Builder(this)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_create_wordbook, false)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> saveNewWordbook() })
                .show()

    }

    private fun saveNewWordbook() {
        // The name field is looked up in the custom view of the current dialog, which is the
        // creation dialog when its OK button fires.
        dialog?.customView?.let {
            val nameView = it.findViewById(R.id.name) as TextView
            val name = nameView.text.toString()

            // An empty name saves nothing, but the lists are still refreshed.
            if (!TextUtils.isEmpty(name)) {
                val wordbook = Wordbook()
                wordbook.name = name
                WordbookDao(this).saveWordbook(wordbook, false)
            }

            refresh()
        }
    }

    private fun importWords() {
        // Copies each parsed word with the chosen wordbook's id, so the cached list stays
        // unassigned and can be imported again elsewhere. Without a read (permission missing)
        // there is nothing to import, and the screen stays open.
        val words = ArrayList<Word>()
        words.addAll((this.words ?: return).map {
            val newWord = Word()
            newWord.word = it.word
            newWord.answer = it.answer
            newWord.wordbookId = this.wordbook!!.id
            newWord
        })

        // Copies are inserted in one call to the DAO; the finishing dialog below closes the screen
        // only after OK is pressed.
        WordDao(this).insertWords(words, false)

        dialog = MaterialDialog
                .Builder(this)
                .content(R.string.msg_import_finished)
                .positiveText(android.R.string.ok)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> finish() })
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is ignored, so leaving settings always re-reads the file with the
        // charset and delimiter saved there.
        if (requestCode == settingsRequestCode) {
            checkPermissionAndLoad()
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)

        val intent = intent

        // Without a data URI there is nothing to read, so the activity closes at once.
        if (intent == null || intent.data == null) {
            finish()
        } else {
            checkPermissionAndLoad()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_import, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_reload_file -> {
                // Re-reading replaces the cached words, so edits to the file show up after
                // refresh.
                checkPermissionAndLoad()
                refresh()
            }
            R.id.action_settings -> openSettings()
            R.id.action_add_new_wordbook -> showCreateWordbookDialog()
            android.R.id.home -> finish()
            else -> return false
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty result array, as when the request is interrupted, counts as a refusal and
            // closes the screen.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
                return
            } else {
                // With the permission granted, this call now takes the reading branch.
                checkPermissionAndLoad()
            }
        }

        // Reached only for other request codes or after a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Shows the words read in onCreate and any wordbooks added elsewhere.
        refresh()
    }

    companion object {
        /**
         * Used by checkPermissionAndLoad as the fallback for the charset preference.
         */
        val defaultCharset = "SJIS"
        val defaultDelimiter = "\t"

        /**
         * The two request codes differ so that a settings result and a permission result can be
         * told apart.
         */
        private val settingsRequestCode = 1

        private val permissionRequestCode = 2
    }
}
