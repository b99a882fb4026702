/*
 * Builds a settings screen at runtime from category and item descriptions, saves list choices to
 * the default SharedPreferences, and runs backup and restore of the app's data to a local file or
 * to Google Drive. Rows are inflated into one container and found again by view id, so list rows
 * get their click handlers and summaries only after they are added, and the backup and restore
 * rows must exist before their summaries are refreshed. Local backup and restore run the exporter
 * or importer on a background dispatcher with coroutines. The Drive versions first go through
 * Google sign-in; the activity result creates the Drive clients and then starts a Tasks chain.
 * Both paths treat a returned DoneException as success, keep failures in lastError, and offer a
 * report button that sends the error and stack trace through sendReport.
 */
package com.dranetec.android.tangocho.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveClient
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.Metadata
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.usecase.DoneException
import com.dranetec.android.tangocho.usecase.XmlExporter
import com.dranetec.android.tangocho.usecase.XmlImporter
import com.dranetec.android.tangocho.entity.setting.category.SettingCategory
import com.dranetec.android.tangocho.entity.setting.item.ActionSettingItem
import com.dranetec.android.tangocho.entity.setting.item.ButtonSettingItem
import com.dranetec.android.tangocho.entity.setting.item.IntListSettingItem
import com.dranetec.android.tangocho.entity.setting.item.ListSettingItem
import com.dranetec.android.tangocho.entity.setting.item.SettingItem
import com.dranetec.android.tangocho.entity.setting.item.StringListSettingItem
import com.dranetec.android.tangocho.dao.WordOrder
import com.dranetec.android.tangocho.dao.WordbookSortOrder
import com.dranetec.android.tangocho.support.BackupFileLocator
import com.dranetec.android.tangocho.support.DeviceReport
import com.dranetec.android.tangocho.support.SettingKey
import com.dranetec.android.tangocho.support.VisibleItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the Drive clients and the last backup or restore outcome between the sign-in round trip,
 * the async work and the report button, so these fields are shared by otherwise separate
 * callbacks.
 */
class SettingsActivity : BaseActivity() {

    /**
     * The two request codes only have to differ from each other: onActivityResult branches on them
     * to decide whether a finished sign-in continues with a Drive backup or a Drive restore.
     */
    companion object {
        private var backupRequestCode = 1
        private var restoreRequestCode = 2
    }

    /**
     * This holds the outcome of the last backup or restore for the report button. After a local
     * run it is set even on success, to the DoneException result.
     */
    private var lastError: Throwable? = null

    /**
     * Replaced with a freshly built client each time a sign-in is started; it is only read to get
     * the sign-in intent.
     */
    private var signInClient: GoogleSignInClient? = null

    /**
     * Both Drive clients stay null until a sign-in returns RESULT_OK. performDriveBackup and
     * performDriveRestore dereference driveResourceClient with !!, so they may only run after
     * onActivityResult has assigned it.
     */
    private var driveClient: DriveClient? = null
    private var driveResourceClient: DriveResourceClient? = null

    /**
     * Inflates one preference row into the shared container. With no parent passed to inflate, the
     * row's root layout attributes are not applied, and addView gives the row the container's
     * default layout params.
     */
    private fun addPreference(id: Int, titleId: Int, action: (() -> Unit)?) {
        val containerLayout = this.findViewById<View>(R.id.container) as LinearLayout
        val view = LayoutInflater.from(this)
                .inflate(R.layout.settings_pref, null)
        // The id is what later lookups use: bindIntPreference, bindStringPreference, the summary
        // updaters and updateBackupSummaryViews all find this row again with findViewById.
        view.id = id
        val titleTextView = view.findViewById<View>(R.id.pref_title) as TextView
        titleTextView.setText(titleId)
        // A null action leaves the row without a listener; list rows get theirs afterwards from
        // the bind methods.
        action?.let {
            view.setOnClickListener(PreferenceClickListener(it))
        }
        containerLayout.addView(view)
    }

    /**
     * Same as addPreference, except that the inflated root itself must be a TextView, because it
     * is cast directly and its own text is set; any other root type would throw a
     * ClassCastException.
     */
    private fun addButtonPreference(id: Int, titleId: Int, action: (() -> Unit)?) {
        val containerLayout = this.findViewById<View>(R.id.container) as LinearLayout
        val view = LayoutInflater.from(this)
                .inflate(R.layout.settings_pref_button, null)
        view.id = id
        val textView = view as TextView
        textView.setText(titleId)
        action?.let {
            view.setOnClickListener(ButtonClickListener(it))
        }
        containerLayout.addView(view)
    }

    /**
     * Adds a category heading. The heading view gets no id, so nothing looks it up later.
     */
    private fun addTitle(stringId: Int) {
        val containerLayout = this.findViewById<View>(R.id.container) as LinearLayout
        val view = LayoutInflater.from(this)
                .inflate(R.layout.settings_title, null)
        val titleTextView = view.findViewById<View>(R.id.title) as TextView
        titleTextView.setText(stringId)
        containerLayout.addView(view)
    }

    /**
     * Passing the container as root attaches the divider to it during inflation, so no separate
     * addView call is needed here.
     */
    private fun addDivider() {
        val containerLayout = this@SettingsActivity.findViewById<View>(R.id.container) as LinearLayout
        LayoutInflater.from(this)
                .inflate(R.layout.list_divider, containerLayout)
    }

    /**
     * Puts a divider between items but not before the first one: three items give row, divider,
     * row, divider, row. Dividers are only placed within a category, never between a heading and
     * its first item.
     */
    private fun addPreferenceItems(items: List<SettingItem<*>>) {
        var isFirst = true
        items.forEach { item ->
            if (!isFirst) {
                addDivider()
            } else {
                isFirst = false
            }
            // Only the three handled item types add a view; any other SettingItem subtype falls
            // through the when and adds nothing, though a divider may already have been added for
            // it.
            when (item) {
                is ListSettingItem<*> -> {
                    // List items get no click action here. bindStringPreference and
                    // bindIntPreference find this view by item.id afterwards, so the view must
                    // already be added with its id set. Ids must also be unique across the whole
                    // screen, because findViewById returns the first match.
                    addPreference(item.id, item.titleId,
                            null)
                    when (item) {
                        is StringListSettingItem -> {
                            bindStringPreference(item)
                        }
                        is IntListSettingItem -> {
                            bindIntPreference(item)
                        }
                    }
                }
                is ActionSettingItem -> {
                    addPreference(item.id, item.titleId, item.action)
                }
                is ButtonSettingItem -> {
                    // A ButtonSettingItem without an action throws a NullPointerException here,
                    // while an ActionSettingItem may pass a null action and simply gets no
                    // listener.
                    addButtonPreference(item.id, item.titleId, item.action!!)
                }
            }
        }
    }

    /**
     * Categories appear on screen in the order they are passed, each as a heading followed by its
     * items.
     */
    private fun addCategories(vararg categories: SettingCategory) {
        categories.forEach { category ->
            addTitle(category.titleId)
            // A category built without items fails here with a NullPointerException.
            addPreferenceItems(category.items!!)
        }
    }

    /**
     * Must run after the row has been added with this id, because it looks the row up and replaces
     * any click listener on it. It also fills in the summary so the row shows the current value as
     * soon as it is built.
     */
    private fun bindIntPreference(preference: IntListSettingItem) {
        this@SettingsActivity.findViewById<View>(preference.id).setOnClickListener {
            showIntPreferenceDialog(preference)
        }
        updateIntSummary(preference)
    }

    private fun bindStringPreference(preference: StringListSettingItem) {
        this@SettingsActivity.findViewById<View>(preference.id).setOnClickListener {
            showStringPreferenceDialog(preference)
        }
        updateStringSummary(preference)
    }

    /**
     * Preselects the stored value in a single-choice list. The stored int is compared with the
     * values array; for values 10, 20, 30 and a stored 20, index 1 is checked. If the stored value
     * is not in the array, or nothing is stored and the default is not in it, index 0 is checked.
     */
    private fun showIntPreferenceDialog(preference: IntListSettingItem) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val supportedValues: List<Int> = resources.getIntArray(preference.valuesId).asList()
        // The default is unwrapped with !!, so an IntListSettingItem without a default value makes
        // this throw when the dialog opens.
        val selectedIndex = supportedValues.indexOfFirst { it == prefs.getInt(preference.key, preference.defaultValue!!) }
        showDialog(MaterialDialog.Builder(this)
                .title(preference.titleId)
                .items(preference.entriesId)
                .itemsCallbackSingleChoice(if (selectedIndex >= 0) selectedIndex else 0, MaterialDialog.ListCallbackSingleChoice { _, _, selectedItem, _ ->
                    val supportedValues = resources.getIntArray(preference.valuesId)
                    // Only an index within the values array is saved; anything out of range
                    // returns false and writes nothing.
                    if (selectedItem < 0 || supportedValues.size <= selectedItem) {
                        false
                    } else {
                        // apply() writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the summary refresh on the next line already
                        // sees the new value.
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(preference.key, supportedValues[selectedItem]).apply()
                        updateIntSummary(preference)
                        true
                    }
                })
                .negativeText(android.R.string.cancel)
                .show())
    }

    /**
     * String version of the list dialog. Kotlin's == compares the stored and listed strings by
     * content, and a missing key falls back to the item's default before the comparison.
     */
    private fun showStringPreferenceDialog(preference: StringListSettingItem) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val supportedValues: List<String> = resources.getStringArray(preference.valuesId).asList()
        val selectedIndex = supportedValues.indexOfFirst { it == prefs.getString(preference.key, preference.defaultValue) }
        showDialog(MaterialDialog.Builder(this)
                .title(preference.titleId)
                .items(preference.entriesId)
                .itemsCallbackSingleChoice(if (selectedIndex >= 0) selectedIndex else 0, MaterialDialog.ListCallbackSingleChoice { _, _, selectedItem, _ ->
                    val supportedValues = resources.getStringArray(preference.valuesId)
                    if (selectedItem < 0 || supportedValues.size <= selectedItem) {
                        false
                    } else {
                        // Stores the string from the values array, not the label that was shown;
                        // entries are only display text.
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(preference.key, supportedValues[selectedItem]).apply()
                        updateStringSummary(preference)
                        true
                    }
                })
                .negativeText(android.R.string.cancel)
                .show())
    }

    /**
     * Shows the label for the stored value in the row's summary. The index found in the values
     * array is used to pick from the entries array, so entries must have at least as many elements
     * as values; an unknown stored value shows the first label.
     */
    private fun updateIntSummary(preference: IntListSettingItem) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val supportedValues: List<Int> = resources.getIntArray(preference.valuesId).asList()
        val selectedIndex = supportedValues.indexOfFirst { it == prefs.getInt(preference.key, preference.defaultValue!!) }
        val textResources = resources.getStringArray(preference.entriesId)
        val view = this@SettingsActivity.findViewById<View>(preference.id)
        // The row layout must contain a pref_summary TextView, or the cast fails.
        val summaryView = view.findViewById<View>(R.id.pref_summary) as TextView
        summaryView.text = textResources[if (selectedIndex >= 0) selectedIndex else 0]
    }

    /**
     * Same lookup as updateIntSummary, with string comparison and the item's default used when no
     * value is stored.
     */
    private fun updateStringSummary(preference: StringListSettingItem) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val supportedValues: List<String> = resources.getStringArray(preference.valuesId).asList()
        val selectedIndex = supportedValues.indexOfFirst { it == prefs.getString(preference.key, preference.defaultValue) }
        val textResources = resources.getStringArray(preference.entriesId)
        val view = this@SettingsActivity.findViewById<View>(preference.id)
        val summaryView = view.findViewById<View>(R.id.pref_summary) as TextView
        summaryView.text = textResources[if (selectedIndex >= 0) selectedIndex else 0]
    }

    /**
     * ACTION_SENDTO with the contact URI from DeviceReport addresses the message; the app name
     * becomes the subject.
     */
    private fun sendReport(message: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = DeviceReport.instance.getContactUri()
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        // The caller's message comes first, and the report from DeviceReport follows after three
        // newlines.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n\n" + DeviceReport.instance.buildReport(this))
        startActivity(intent)
    }

    /**
     * Refreshes the backup and restore rows from the local backup file. It looks up rows with the
     * ids R.id.backup and R.id.restore, so setupPreferences must have added them first.
     */
    private fun updateBackupSummaryViews() {
        val backupFile: File = BackupFileLocator.instance.getBackupFile(this)
        val path = backupFile.absolutePath
        // Only on versions before KitKat is the backup row enabled or disabled, depending on
        // whether external storage is mounted; on later versions this method leaves the backup
        // row's enabled state alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val pref: View = this@SettingsActivity.findViewById(R.id.backup)
            pref.isEnabled = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        }
        if (backupFile.exists()) {
            // The file's last-modified time is formatted with Locale.US so the digits and
            // separators do not change with the device locale; the path and this timestamp fill
            // the summary strings.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(backupFile.lastModified()))
            (this@SettingsActivity.findViewById<View>(R.id.backup).findViewById<View>(R.id.pref_summary) as TextView).text = getString(R.string.msg_backup_summary, path, timestamp)
            (this@SettingsActivity.findViewById<View>(R.id.restore).findViewById<View>(R.id.pref_summary) as TextView).text = getString(R.string.msg_restore_summary, path, timestamp)
            // Restore is enabled only while a backup file exists, so the restore action cannot
            // start without something to read.
            this@SettingsActivity.findViewById<View>(R.id.restore).isEnabled = true
        } else {
            (this@SettingsActivity.findViewById<View>(R.id.backup).findViewById<View>(R.id.pref_summary) as TextView).setText(R.string.msg_backup_summary_none)
            (this@SettingsActivity.findViewById<View>(R.id.restore).findViewById<View>(R.id.pref_summary) as TextView).text = getString(R.string.msg_restore_summary_none, path)
            this@SettingsActivity.findViewById<View>(R.id.restore).isEnabled = false
        }
    }

    /**
     * Asks for confirmation; only the positive button shows the progress dialog and starts the
     * export.
     */
    private fun showBackupConfirmDialog() {
        showDialog(MaterialDialog.Builder(this)
                .content(R.string.msg_confirm_backup)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    showProgressDialog(R.string.msg_executing_backup)
                    // The dialogs are driven on the UI dispatcher while the export runs on
                    // Dispatchers.Default. The exporter returns a Throwable rather than throwing,
                    // and a DoneException instance marks success.
                    GlobalScope.launch(Dispatchers.Main) {
                        val error = async(Dispatchers.Default) {
                            val exporter = XmlExporter(applicationContext)
                            // A file that can't be opened is reported like the exporter's failures.
                            val out = try {
                                // FileOutputStream creates the file or truncates an existing one,
                                // so the previous backup is overwritten. Opening fails with an
                                // IOException, such as FileNotFoundException, before the exporter
                                // runs.
                                FileOutputStream(BackupFileLocator.instance.getBackupFile(applicationContext))
                            } catch (e: IOException) {
                                return@async e
                            }
                            exporter.export(out)
                        }.await()
                        // The progress dialog is dismissed on the main dispatcher once the
                        // background result is awaited, before the result dialog is shown.
                        dismissDialog()
                        val message = if (error is DoneException) {
                            getString(R.string.msg_backup_succeeded)
                        } else {
                            // The failure text is the class name, a colon and the message; for
                            // example, an IOException subclass from the open step shows its full
                            // class name followed by its message.
                            getString(R.string.msg_backup_failed, error.javaClass.canonicalName + ": " + error.message)
                        }
                        lastError = error
                        showDialog(MaterialDialog.Builder(this@SettingsActivity)
                                .content(message)
                                .positiveText(if (error is DoneException) 0 else R.string.label_button_report)
                                .negativeText(android.R.string.ok)
                                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                    showBackupErrorDialog()
                                })
                                .show())
                        // Runs right after the result dialog is shown, so the summaries pick up
                        // the new file and its timestamp.
                        updateBackupSummaryViews()
                    }
                })
                .show())
    }

    /**
     * Asks before overwriting data with the local backup; only the positive button starts the
     * import.
     */
    private fun showRestoreConfirmDialog() {
        showDialog(MaterialDialog.Builder(this)
                .content(R.string.msg_confirm_restore)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    showProgressDialog(R.string.msg_executing_restore)
                    // Restore follows the same pattern as local backup: the import runs on
                    // Dispatchers.Default, and its returned Throwable decides the message.
                    GlobalScope.launch(Dispatchers.Main) {
                        val error = async(Dispatchers.Default) {
                            // The file is located the same way the backup writes it, so restore
                            // reads whatever the last local backup produced.
                            val file = BackupFileLocator.instance.getBackupFile(applicationContext)
                            val importer = XmlImporter(applicationContext)
                            val input = try {
                                FileInputStream(file)
                            } catch (e: IOException) {
                                return@async e
                            }
                            // importFrom returns a Throwable, which becomes the async result;
                            // DoneException again marks success.
                            importer.importFrom(input)
                        }.await()
                        dismissDialog()
                        val message = if (error is DoneException) {
                            getString(R.string.msg_restore_succeeded)
                        } else {
                            // Same message format as a failed backup, using the restore failure
                            // string.
                            getString(R.string.msg_restore_failed, error.javaClass.canonicalName + ": " + error.message)
                        }
                        lastError = error
                        showDialog(MaterialDialog.Builder(this@SettingsActivity)
                                .content(message)
                                .positiveText(if (error is DoneException) 0 else R.string.label_button_report)
                                .negativeText(android.R.string.ok)
                                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                    showRestoreErrorDialog()
                                })
                                .show())
                    }
                })
                .show())
    }

    /**
     * The positive callback of the confirmation starts the sign-in flow; the Drive work itself
     * only begins in onActivityResult.
     */
    private fun showGoogleDriveBackupConfirm() {
        showConfirmDialog(R.string.msg_confirm_backup_google_drive) { _, _ -> startBackupSignIn() }
    }

    private fun showGoogleDriveRestoreConfirm() {
        showConfirmDialog(R.string.msg_confirm_restore_google_drive) { _, _ -> startRestoreSignIn() }
    }

    /**
     * The request code tells onActivityResult to continue with a Drive backup once sign-in
     * returns.
     */
    private fun startBackupSignIn() {
        signInClient = buildGoogleSignInClient()
        startActivityForResult(signInClient!!.signInIntent, backupRequestCode)
    }

    /**
     * The request code tells onActivityResult to continue with a Drive restore once sign-in
     * returns.
     */
    private fun startRestoreSignIn() {
        signInClient = buildGoogleSignInClient()
        startActivityForResult(signInClient!!.signInIntent, restoreRequestCode)
    }

    /**
     * Requests the Drive file and app-folder scopes on top of the default sign-in, which the Drive
     * clients need for createFile, openFile and appFolder.
     */
    private fun buildGoogleSignInClient(): GoogleSignInClient {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()
        return GoogleSignIn.getClient(this, signInOptions)
    }

    /**
     * Fetches the app folder and creates new contents at the same time, and whenAll waits for both
     * before the continuation reads their results. The export runs inside the continuation, and a
     * successful export leads to createFile, whose Task becomes the chain's result.
     */
    private fun performDriveBackup() {
        showProgressDialog(R.string.msg_executing_backup)
        val rootFolderTask = driveResourceClient!!.appFolder
        val createContentsTask = driveResourceClient!!.createContents()
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(Continuation<Void, Task<DriveFile>> {
                    val folder = rootFolderTask.result
                    // If either task failed, whenAll fails and this continuation still runs;
                    // reading result then throws, which fails the chain and reaches the failure
                    // listener.
                    val contents = createContentsTask.result!!
                    val exporter = XmlExporter(this)
                    // The export writes into the new Drive contents stream. Any result other than
                    // DoneException is thrown, which fails the chain and reaches the failure
                    // listener below.
                    val ex = exporter.export(contents.outputStream)
                    if (ex is DoneException) {
                        val changeSet = MetadataChangeSet.Builder()
                                .setTitle("simplewordbook.xml")
                                .setMimeType("text/xml")
                                .setStarred(true)
                                .build()
                        driveResourceClient!!.createFile(folder, changeSet, contents)
                    } else {
                        throw ex
                    }
                })
                .addOnSuccessListener(this) {
                    dismissDialog()
                    val message = getString(R.string.msg_backup_succeeded)
                    showDialog(MaterialDialog.Builder(this)
                            .content(message)
                            .negativeText(android.R.string.ok)
                            .show())
                    // This refreshes the rows from the local backup file; it does not read
                    // anything from Drive.
                    updateBackupSummaryViews()
                }
                .addOnFailureListener(this) { e ->
                    dismissDialog()
                    val message = getString(R.string.msg_backup_failed, e.javaClass.canonicalName + ": " + e.message)
                    lastError = e
                    showDialog(MaterialDialog.Builder(this)
                            .content(message)
                            .positiveText(R.string.label_button_report)
                            .negativeText(android.R.string.ok)
                            .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                showBackupErrorDialog()
                            })
                            .show())
                    updateBackupSummaryViews()
                }
    }

    /**
     * Looks up the backup by title alone and restores from the first match in the returned buffer.
     * A failed query goes to the outer failure listener; failures after the file is found go to
     * the inner one.
     */
    private fun performDriveRestore() {
        showProgressDialog(R.string.msg_executing_restore)
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "simplewordbook.xml"))
                .build()
        driveResourceClient!!.query(query)
                .addOnSuccessListener(this) { buffer ->
                    val metadata: Metadata = buffer[0]
                    val rootFolderTask = driveResourceClient!!.appFolder
                    // The file is opened read-only, since restore only reads its contents.
                    val openFileTask = driveResourceClient!!.openFile(metadata.driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
                    // The continuation runs once both tasks finish; the importer reads the opened
                    // contents stream.
                    Tasks.whenAll(rootFolderTask, openFileTask)
                            .continueWithTask(Continuation<Void, Task<Void>> { allTask ->
                                val contents = openFileTask.result!!
                                val importer = XmlImporter(this)
                                val ex = importer.importFrom(contents.inputStream)
                                if (ex !is DoneException) {
                                    // Any import result other than DoneException is thrown so that
                                    // the inner failure listener handles it.
                                    throw ex
                                }
                                // Returning the finished whenAll task gives the chain a completed
                                // Task<Void>, so the success listener runs.
                                allTask
                            })
                            .addOnSuccessListener(this) {
                                dismissDialog()
                                val message = getString(R.string.msg_restore_succeeded)
                                showDialog(MaterialDialog.Builder(this)
                                        .content(message)
                                        .negativeText(android.R.string.ok)
                                        .show())
                                updateBackupSummaryViews()
                            }
                            .addOnFailureListener(this) { e ->
                                dismissDialog()
                                val message = getString(R.string.msg_restore_failed, e.javaClass.canonicalName + ": " + e.message)
                                lastError = e
                                showDialog(MaterialDialog.Builder(this)
                                        .content(message)
                                        .positiveText(R.string.label_button_report)
                                        .negativeText(android.R.string.ok)
                                        .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                            showRestoreErrorDialog()
                                        })
                                        .show())
                                updateBackupSummaryViews()
                            }
                }
                .addOnFailureListener(this) { e ->
                    dismissDialog()
                    val message = getString(R.string.msg_restore_failed, e.javaClass.canonicalName + ": " + e.message)
                    lastError = e
                    showDialog(MaterialDialog.Builder(this)
                            .content(message)
                            .positiveText(R.string.label_button_report)
                            .negativeText(android.R.string.ok)
                            .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                showRestoreErrorDialog()
                            })
                            .show())
                    updateBackupSummaryViews()
                }
    }

    private fun openLicenseScreen() {
        startActivity(Intent(this, LicenseActivity::class.java))
    }

    private fun openAboutScreen() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    /**
     * Checks with canHandleIntent before starting, so a device without an app for market URIs gets
     * a toast and no ActivityNotFoundException.
     */
    private fun openMarketSearch() {
        val marketSearchIntent = Intent(Intent.ACTION_VIEW)
        marketSearchIntent.data = Uri.parse("market://search?q=pub:ExampleDeveloper")
        if (canHandleIntent(marketSearchIntent)) {
            startActivity(marketSearchIntent)
        } else {
            Toast.makeText(this, R.string.msg_cannot_find_play_store_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when no outcome has been stored. Otherwise it formats the stored Throwable as a
     * header, the class name and message, and the stack frames printed by contentToString in
     * brackets, and hands the text to sendReport.
     */
    private fun showBackupErrorDialog() {
        val ex = lastError ?: return
        val message = "Backup failed:\n" +
                "${ex.javaClass.canonicalName}: ${ex.message}\n" +
                ex.stackTrace.contentToString()
        sendReport(message)
    }

    /**
     * Same as showBackupErrorDialog but with a restore header; it reads the same lastError, which
     * holds whichever backup or restore finished most recently.
     */
    private fun showRestoreErrorDialog() {
        val ex = lastError ?: return
        val message = "Restore failed:\n" +
                "${ex.javaClass.canonicalName}: ${ex.message}\n" +
                ex.stackTrace.contentToString()
        sendReport(message)
    }

    /**
     * Declaration order here is the on-screen order. The ids given to the rows must be unique on
     * the screen and must match the ids that updateBackupSummaryViews looks up, and each list
     * item's values and entries arrays must line up index by index.
     */
    private fun setupPreferences() {
        addCategories(
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_wordbook)
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.order_of_wordbooks)
                                .setTitle(R.string.pref_title_order_of_wordbooks)
                                .setKey(SettingKey.ORDER_OF_WORDBOOKS.key)
                                .setDefaultValue(WordbookSortOrder.BY_UPDATED_AT_DESC.code)
                                .setValues(R.array.pref_list_wordbook_order_of_wordbooks_values)
                                .setEntries(R.array.pref_list_wordbook_order_of_wordbooks_entries)
                                .build())
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.order_of_words)
                                .setTitle(R.string.pref_title_order_of_words)
                                .setKey(SettingKey.ORDER_OF_WORDS.key)
                                .setDefaultValue(WordOrder.BY_UPDATED_AT_DESC.code)
                                .setValues(R.array.pref_list_wordbook_order_of_words_values)
                                .setEntries(R.array.pref_list_wordbook_order_of_words_entries)
                                .build())
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.visible_items_in_wordbook)
                                .setTitle(R.string.pref_title_visible_items_in_wordbook)
                                .setKey(SettingKey.VISIBLE_ITEMS_IN_WORDBOOK.key)
                                .setDefaultValue(VisibleItems.WORDS_AND_ANSWERS.code)
                                .setValues(R.array.pref_list_wordbook_visible_items_in_wordbook_values)
                                .setEntries(R.array.pref_list_wordbook_visible_items_in_wordbook_entries)
                                .build())
                        .build(),
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_memorize)
                        .addItem(IntListSettingItem.Builder()
                                .setId(R.id.memorize_text_size)
                                .setTitle(R.string.pref_title_text_size)
                                .setKey(SettingKey.MEMORIZE_TEXT_SIZE.key)
                                .setDefaultValue(36)
                                .setValues(R.array.pref_list_memorize_text_size_values)
                                .setEntries(R.array.pref_list_memorize_text_size_entries)
                                .build())
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.memorize_text_align)
                                .setTitle(R.string.pref_title_text_align)
                                .setKey(SettingKey.MEMORIZE_TEXT_ALIGN.key)
                                .setDefaultValue(MemorizeActivity.defaultTextAlign)
                                .setValues(R.array.pref_list_memorize_text_align_values)
                                .setEntries(R.array.pref_list_memorize_text_align_entries)
                                .build())
                        .build(),
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_import)
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.import_charset)
                                .setTitle(R.string.pref_title_charset)
                                .setKey(SettingKey.IMPORT_CHARSET.key)
                                .setDefaultValue(ImportActivity.defaultCharset)
                                .setValues(R.array.pref_list_import_charset_values)
                                .setEntries(R.array.pref_list_import_charset_entries)
                                .build())
                        .addItem(StringListSettingItem.Builder()
                                .setId(R.id.import_delimiter)
                                .setTitle(R.string.pref_title_delimiter)
                                .setKey(SettingKey.IMPORT_DELIMITER.key)
                                .setDefaultValue(ImportActivity.defaultDelimiter)
                                .setValues(R.array.pref_list_import_delimiter_values)
                                .setEntries(R.array.pref_list_import_delimiter_entries)
                                .build())
                        .build(),
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_backup_restore)
                        .addItem(ActionSettingItem.Builder()
                                .setId(R.id.backup)
                                .setTitle(R.string.pref_title_backup)
                                .setAction({ showBackupConfirmDialog() })
                                .build())
                        .addItem(ActionSettingItem.Builder()
                                .setId(R.id.restore)
                                .setTitle(R.string.pref_title_restore)
                                .setAction({ showRestoreConfirmDialog() })
                                .build())
                        .build(),
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_backup_restore_google_drive)
                        .addItem(ActionSettingItem.Builder()
                                .setId(R.id.backup_google_drive)
                                .setTitle(R.string.pref_title_backup)
                                .setAction({ showGoogleDriveBackupConfirm() })
                                .build())
                        .addItem(ActionSettingItem.Builder()
                                .setId(R.id.restore_google_drive)
                                .setTitle(R.string.pref_title_restore)
                                .setAction({ showGoogleDriveRestoreConfirm() })
                                .build())
                        .build(),
                SettingCategory.Builder()
                        .setTitle(R.string.pref_category_title_version)
                        .addItem(ButtonSettingItem.Builder()
                                .setId(R.id.license)
                                .setTitle(R.string.pref_title_license)
                                .setAction({ openLicenseScreen() })
                                .build())
                        .addItem(ButtonSettingItem.Builder()
                                .setId(R.id.about)
                                .setTitle(R.string.pref_title_about)
                                .setAction({ openAboutScreen() })
                                .build())
                        .addItem(ButtonSettingItem.Builder()
                                .setId(R.id.more_apps)
                                .setTitle(R.string.pref_more_apps)
                                .setAction({ openMarketSearch() })
                                .build())
                        .build())
    }

    /**
     * The exit transition has to be set right after finish so that it replaces the default closing
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.transition_cover_horizontal_entry_prev, R.anim.transition_cover_horizontal_exit_next)
    }

    /**
     * Only RESULT_OK continues; a cancelled or failed sign-in returns here without any message.
     * After success the last signed-in account is read with !!, and the Drive clients are rebuilt
     * for it before the Drive operation starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            backupRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    val account = GoogleSignIn.getLastSignedInAccount(this)!!
                    driveClient = Drive.getDriveClient(this, account)
                    driveResourceClient = Drive.getDriveResourceClient(this, account)
                    performDriveBackup()
                }
            }
            restoreRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    val account = GoogleSignIn.getLastSignedInAccount(this)!!
                    driveClient = Drive.getDriveClient(this, account)
                    driveResourceClient = Drive.getDriveResourceClient(this, account)
                    performDriveRestore()
                }
            }
        }
    }

    /**
     * Order matters: setContentView provides the container, setupPreferences adds rows to it by
     * id, and updateBackupSummaryViews then finds the backup and restore rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        overridePendingTransition(R.anim.transition_cover_horizontal_entry_next, R.anim.transition_cover_horizontal_exit_prev)

        enableHomeButton()
        setupPreferences()
        updateBackupSummaryViews()
    }

    /**
     * Only the home button is handled, by finishing with the back transition; other items return
     * false.
     */
    override fun onOptionsItemSelected(menu: MenuItem): Boolean {
        when (menu.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * Wraps a lambda as a click listener for preference rows; ButtonClickListener below does the
     * same for button rows.
     */
    private class PreferenceClickListener(action: () -> Unit) : View.OnClickListener {
        private val mAction = action

        override fun onClick(v: View) {
            mAction()
        }
    }

    private class ButtonClickListener(action: () -> Unit) : View.OnClickListener {
        private val mAction = action

        override fun onClick(v: View) {
            mAction()
        }
    }
}
