/*
 * Shows a tree of wordbooks and their words in one list. currentWordbook holds the open level,
 * with null meaning the top, and every navigation or data change ends in refreshList. refreshList
 * reads the child wordbooks and, inside a wordbook, its words on a background dispatcher, in sort
 * orders taken from preferences, then hands them to showWordList, which builds the adapter and its
 * listeners once and afterwards only swaps its items. Row popups, the long-press action mode and
 * dialogs lead to confirmation steps that call the wordbook and word DAOs: some run synchronously
 * on the UI thread, and the weak and memorized updates run on an RxJava io thread. The scroll
 * position and the open wordbook are saved on pause and in the instance state, then reapplied in
 * onResume.
 */
package com.dranetec.android.tangocho.app

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.view.LayoutInflaterCompat
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.HashConstants
import com.dranetec.android.tangocho.adapter.WordbookAdapter
import com.dranetec.android.tangocho.dao.WordDao
import com.dranetec.android.tangocho.dao.WordOrder
import com.dranetec.android.tangocho.dao.WordbookDao
import com.dranetec.android.tangocho.dao.WordbookSortOrder
import com.dranetec.android.tangocho.entity.Entity
import com.dranetec.android.tangocho.entity.Word
import com.dranetec.android.tangocho.entity.Wordbook
import com.dranetec.android.tangocho.usecase.WordbookMigrator
import com.dranetec.android.tangocho.support.SettingKey
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.Callable

/**
 * Serves as the search view's query listener, so typing filters the adapter's current items
 * without reading the database again.
 */
class MainActivity : BaseActivity(), SearchView.OnQueryTextListener {
    @BindView(R.id.list)
    lateinit var mListView: RecyclerView
    private lateinit var mAdView: AdView
    private lateinit var mSearchMenuItem: MenuItem
    /**
     * Built on the first showWordList and reused afterwards. It stays null until the first load
     * finishes, and refreshList uses that to decide whether to show the progress spinner.
     */
    private var adapter: WordbookAdapter? = null
    /**
     * The wordbook whose contents are listed. Null means the top level, whose wordbooks have
     * parent id 0.
     */
    private var currentWordbook: Wordbook? = null
    /**
     * Non-null while the multi-selection action mode is open; row taps and further long presses do
     * nothing then.
     */
    private var actionMode: ActionMode? = null
    /**
     * Ids of the Word items from the last load, in list order; wordbooks are left out. It is null
     * only before the first load, and it is handed to EditWordActivity.
     */
    private var selectedWordIds: ArrayList<Int>? = null
    /**
     * Destinations offered by the last move dialog, in the same order as the names it showed, so
     * moveSelected can map the picked index back.
     */
    private var destinationWordbooks: List<Wordbook>? = null
    /**
     * Adapter position of the word whose popup was opened last; the toggle methods replace the row
     * at this position.
     */
    private var selectedPosition: Int = 0
    /**
     * First visible row and its top pixel offset, taken in onPause or from the instance state and
     * passed to scrollToPositionWithOffset in onResume.
     */
    private var scrollPosition: Int = 0
    private var scrollOffset: Int = 0

    override fun isTransitionEnabled(): Boolean {
        return false
    }

    companion object {

        val KEY_WORDBOOK = "wordbook"
        private val KEY_SCROLL_POSITION = "SCROLL_POSITION"
        private val KEY_SCROLL_Y = "SCROLL_Y"
        private val EXTRA_WORDBOOK = "WORDBOOK"
        /**
         * One request code serves both adding and editing a word, and both results lead to the
         * same reload.
         */
        private val REQUEST_CODE = 1
        private val AD_UNIT_ID = "YOUR_AD_UNIT_ID"
    }

    // Wordbooks that the selected items may be moved into: excludes the selected wordbooks,
    // their descendants and the current wordbook.
    private fun collectWordbooks(selectedWordbooks: List<Wordbook>?, currentWordbookId: Int, allWordbooks: List<Wordbook>): List<Wordbook> {
        // restMap is the lookup for the parent walks. excludeMap starts as all wordbooks and,
        // despite its name, ends up holding the allowed destinations. With duplicate ids, toMap
        // keeps the last entry.
        val restMap = allWordbooks.map { it.id to it }.toMap()

        val excludeMap = restMap.toMutableMap()

        if (selectedWordbooks != null) {
            // Only ids present in allWordbooks are removed; a selected wordbook missing from that
            // list is ignored.
            for (wordbook in selectedWordbooks.filter({ excludeMap.containsKey(it.id) })) {
                excludeMap.remove(wordbook.id)
            }
        }

        for (wordbook in allWordbooks) {
            var id = wordbook.id
            val removeList = ArrayList<Int>()
            // The walk climbs parents until it reaches 0 (the top, so the chain is kept) or an id
            // no longer in excludeMap, meaning an ancestor was selected or already removed; then
            // every id on the path goes. Removed ids stay removed, so list order doesn't change
            // the result. A parent id absent from allWordbooks also stops the walk at a nonzero
            // id. Example: 1(parent 0), 2(parent 1), 3(parent 2), selected [2]: the walk from 3
            // stops at 2, so 3 is removed; the walk from 1 ends at 0, so 1 stays.
            while (id != 0 && excludeMap.containsKey(id)) {
                removeList.add(id)
                id = restMap[id]!!.parent
            }
            if (id != 0) {
                for (n in removeList) {
                    excludeMap.remove(n)
                }
            }

        }

        // When no wordbook is open the caller passes 0, so an entry with id 0 is dropped here.
        // Otherwise the open wordbook itself is dropped, since the selected items are already its
        // children.
        if (excludeMap.containsKey(currentWordbookId)) {
            excludeMap.remove(currentWordbookId)
        }

        return excludeMap.values.toList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Iconics factory wraps the appcompat delegate and is set before super.onCreate,
        // because a LayoutInflater accepts only one factory and the appcompat base would install
        // its own there.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ButterKnife.bind(this)
        mListView.layoutManager = LinearLayoutManager(this)
        // Must run in onCreate, because onPause, onResume and onDestroy use mAdView, which only
        // setupAd assigns.
        setupAd()
        val migrator = WordbookMigrator(applicationContext)
        // The migration runs on an io thread behind a progress dialog; the dialog closes and the
        // list is reloaded on the main thread when it completes.
        if (migrator.needsMigration()) {
            showProgressDialog(R.string.msg_executing_update)
            migrator.migrateAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        dismissDialog()
                        refreshList()
                    }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        mSearchMenuItem = menu.findItem(R.id.search)
        val searchView = mSearchMenuItem.getActionView() as SearchView
        searchView.isSubmitButtonEnabled = false
        searchView.setOnQueryTextListener(this)
        // Closing the search rebuilds the full, unfiltered list, and the menu so that its icon is
        // back.
        mSearchMenuItem.setOnActionExpandListener(SettingsVisibilityListener(menu) { refreshList(); invalidateOptionsMenu() })
        return true
    }

    public override fun onDestroy() {
        mAdView.destroy()
        super.onDestroy()
    }

    /**
     * Returning false for ids not listed here lets the framework keep dispatching the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var isHandled = false
        when (item.itemId) {
            // The home arrow is enabled once a wordbook is opened. It goes up one level through
            // onBackPressed instead of leaving the activity.
            android.R.id.home -> {
                onBackPressed()
                isHandled = true
            }
            R.id.action_settings -> {
                isHandled = true
                openSettings()
            }
            R.id.action_add_new_wordbook -> {
                editNewWordbook()
                isHandled = true
            }
        }
        return isHandled
    }

    public override fun onPause() {
        mAdView.pause()

        // Example: row 5 with its top scrolled 40px above the list edge gives 5 and -40.
        scrollPosition = (mListView.getLayoutManager() as LinearLayoutManager).findFirstVisibleItemPosition()
        val view = mListView.getChildAt(0)
        // With no child views, as when the list is empty or not yet laid out, the offset falls
        // back to 0.
        scrollOffset = view?.top ?: 0

        super.onPause()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        var keyword: String? = newText
        // An empty query becomes null, the same value openWordbook uses to clear the filter.
        if (TextUtils.isEmpty(keyword)) {
            keyword = null
        }
        adapter?.getFilter()?.filter(keyword)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submission to the SearchView's default handling. The submit
        // button is disabled, so filtering follows the text changes.
        return false
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Kept in the fields, which onResume scrolls to after the reload.
        scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0)
        scrollOffset = savedInstanceState.getInt(KEY_SCROLL_Y, 0)

        val manager = mListView.getLayoutManager() as LinearLayoutManager

        manager.scrollToPositionWithOffset(scrollPosition, scrollOffset)

        // Restoring the wordbook reopens the same level; onResume then sets the title from it and
        // reloads its contents.
        if (savedInstanceState.containsKey(EXTRA_WORDBOOK)) {
            currentWordbook = savedInstanceState.getParcelable(EXTRA_WORDBOOK)
        }
    }


    override fun onResume() {
        super.onResume()
        mAdView.resume()

        // The title follows the open level: the app name at the top, otherwise the wordbook's
        // name.
        setTitle(if (currentWordbook == null) getString(R.string.app_name) else currentWordbook!!.name)

        refreshList()

        val manager = mListView.getLayoutManager() as LinearLayoutManager
        manager.scrollToPositionWithOffset(scrollPosition, scrollOffset)
    }


    @OnClick(R.id.button_add)
    internal fun addWord() {
        // Words belong to a wordbook, so nothing happens at the top level, where refreshList also
        // hides this button.
        if (currentWordbook == null) {
            return
        }

        val intent = Intent(this@MainActivity, EditWordActivity::class.java)
        intent.putExtra(EditWordActivity.EXTRA_WORDBOOK, currentWordbook as Parcelable)

        startActivityForResult(intent, REQUEST_CODE)
    }


    @OnClick(R.id.button_create)
    internal fun editNewWordbook() {
        // The dialog is kept in the inherited dialog field because saveNewWordbook reads the
        // entered name from its custom view.
        dialog = MaterialDialog.Builder(this)
                .positiveText(R.string.action_create)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_create_wordbook, false)
                .onPositive { materialDialog, dialogAction -> saveNewWordbook() }
                .show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshList()
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read from the live list rather than from the fields, which hold the values from the last
        // onPause or restore.
        outState.putInt(KEY_SCROLL_POSITION, (mListView.getLayoutManager() as LinearLayoutManager).findFirstVisibleItemPosition())
        val view = mListView.getChildAt(0)
        outState.putInt(KEY_SCROLL_Y, view?.top ?: 0)

        // Only the open wordbook is stored; its items are read from the database again after the
        // restore.
        if (currentWordbook != null) {
            outState.putParcelable(EXTRA_WORDBOOK, currentWordbook)
        }
    }

    @OnClick(R.id.button_start)
    internal fun startMemorize() {
        if (currentWordbook == null) return

        // An empty, non-null selectedWordIds means the last load of this level found no words, so
        // there is nothing to memorize. Before any load it is null and the check passes.
        if (selectedWordIds != null && selectedWordIds!!.size == 0) {
            return
        }

        val intent = Intent(this@MainActivity, StartMemorizeActivity::class.java)
        intent.putExtra(StartMemorizeActivity.WORDBOOK_KEY, currentWordbook as Parcelable)
        startActivity(intent)
    }

    /**
     * Builds the banner in code, appends it to the R.id.ad container and requests an ad. Every id
     * in HashConstants.hashes is registered as a test device.
     */
    private fun setupAd() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
        mAdView = AdView(this)
        mAdView.setAdUnitId(AD_UNIT_ID)
        mAdView.setAdSize(AdSize.BANNER)
        mAdView.setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        val layout = findViewById<View>(R.id.ad) as LinearLayout
        layout.addView(mAdView)

        val builder = AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
        for (hash in HashConstants.hashes) {
            builder.addTestDevice(hash)
        }
        val request = builder.build()
        mAdView.loadAd(request)
    }

    private fun showWordList(items: List<Entity>) {
        // Rebuilt on every load with the ids of the words in display order; wordbooks are skipped.
        selectedWordIds = ArrayList()
        for (word in items.filterIsInstance<Word>()) {
            selectedWordIds!!.add(word.id)
        }

        // Listeners are installed only when the adapter is first built, and later loads just swap
        // its items. The closures below therefore read the activity's fields, such as actionMode
        // and currentWordbook, at the time they run.
        if (adapter == null) {
            mListView.setClickable(true)
            adapter = WordbookAdapter(this, items)
            mListView.setAdapter(adapter)
            adapter!!.itemClickListener = itemClickListener@{ itemView, item ->
                if (actionMode != null) {
                    return@itemClickListener
                }
                if (item is Wordbook) {
                    openWordbook(item)
                } else if (item is Word) {
                    val contentView = LayoutInflater.from(this@MainActivity).inflate(R.layout.dialog_word, null)
                    (contentView.findViewById<View>(R.id.word) as TextView).text = item.word
                    (contentView.findViewById<View>(R.id.meaning) as TextView).text = item.answer

                    // With autoDismiss(false) the buttons don't close the dialog by themselves.
                    // Both handlers dismiss it explicitly, and the edit handler does so before
                    // starting EditWordActivity.
                    dialog = MaterialDialog.Builder(this@MainActivity)
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .autoDismiss(false)
                            .positiveText(android.R.string.ok)
                            .negativeText(R.string.action_edit)
                            .onPositive { materialDialog, dialogAction -> dialog?.dismiss() }
                            .onNegative { materialDialog, dialogAction ->
                                dialog?.dismiss()
                                startEditWord(item)
                            }
                            .customView(contentView, true).show()
                }
            }

            // Only word popups record the position, because only the word toggles replace a single
            // row; wordbook actions reload the whole list.
            adapter!!.prefClickListener = { itemView, v, item, position ->
                if (item is Wordbook) {
                    showWordbookPopup(item, v)
                } else if (item is Word) {
                    selectedPosition = position
                    showWordPopup(item, v)
                }
            }

            // Only one action mode exists at a time. With one open this yields false; otherwise it
            // starts the mode, stores it in actionMode and yields true.
            adapter!!.itemLongClickListener = itemLongClickListener@{ v, k ->
                if (actionMode != null) {
                    return@itemLongClickListener false
                }

                actionMode = startSupportActionMode(object : ActionMode.Callback {
                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                        val inflater = mode.menuInflater
                        inflater.inflate(R.menu.wordbook_contextual, menu)
                        // Selection mode in the adapter starts together with the action mode and
                        // is cleared again in onDestroyActionMode.
                        adapter!!.enableSelectionMode()
                        return true
                    }

                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                        // statusBarColor needs API 21, so older devices skip the fade from the
                        // normal colour to the action-mode status bar colour.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                                    getResourceColor(R.color.status_bar),
                                    getResourceColor(R.color.status_bar_action_mode))
                            colorAnimation.setDuration(resources.getInteger(R.integer.action_mode_animation_duration).toLong())
                            colorAnimation.addUpdateListener { animator -> window.statusBarColor = animator.animatedValue as Int }
                            colorAnimation.start()
                        }
                        // Returning false reports that this call changed neither the menu nor the
                        // mode.
                        return false
                    }

                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                        // The selection is read once before dispatch. The mark and unmark handlers
                        // finish the mode on an empty selection or on confirmation; delete and
                        // move finish it only once the action is carried out.
                        val selected = adapter!!.getSelectedItems()
                        when (item.itemId) {
                            R.id.action_mark_as_weak2 -> confirmMarkWeakSelected(selected)
                            R.id.action_mark_as_memorized2 -> confirmMarkMemorizedSelected(selected)
                            R.id.action_unmark_as_weak -> confirmUnmarkWeakSelected(selected)
                            R.id.action_unmark_as_memorized -> confirmUnmarkMemorizedSelected(selected)
                            R.id.action_move -> showMoveDialog(selected)
                            R.id.action_delete -> confirmDeleteSelected(selected)
                        }
                        return false
                    }

                    override fun onDestroyActionMode(mode: ActionMode) {
                        // Runs however the mode ends, including finish() from the handlers.
                        // Clearing the selection and nulling actionMode here lets taps and long
                        // presses work again.
                        adapter!!.clearSelection()
                        actionMode = null
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                                    getResourceColor(R.color.status_bar_action_mode),
                                    getResourceColor(R.color.status_bar))
                            colorAnimation.setDuration(resources.getInteger(R.integer.action_mode_animation_duration).toLong())
                            colorAnimation.addUpdateListener { animator -> window.statusBarColor = animator.animatedValue as Int }
                            colorAnimation.start()
                        }
                    }
                })
                true
            }

            // When the adapter signals onSelectionCleared, the mode is finished, which runs
            // onDestroyActionMode.
            adapter!!.onSelectionCleared = { actionMode?.finish() }

            // The spinner that refreshList shows before the first load is hidden here, once; later
            // loads never show it.
            findViewById<View>(R.id.progress).visibility = View.GONE
        } else {
            // updateItems replaces the data, and notifyDataSetChanged redraws every row.
            adapter!!.updateItems(items)
            adapter!!.notifyDataSetChanged()
        }

        // Empty state: the top level shows noform and an open wordbook shows noword; in both cases
        // the create button appears and the list is hidden.
        if (items.size == 0) {
            if (currentWordbook == null) {
                findViewById<View>(R.id.noform).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.noword).visibility = View.VISIBLE
            }
            findViewById<View>(R.id.button_create).visibility = View.VISIBLE
            (findViewById<View>(R.id.noform_description) as TextView).setText(R.string.msg_nowordbook)
            findViewById<View>(R.id.list).visibility = View.GONE
        } else {
            findViewById<View>(R.id.noform).visibility = View.GONE
            findViewById<View>(R.id.noword).visibility = View.GONE
            findViewById<View>(R.id.list).visibility = View.VISIBLE
        }
    }


    private fun confirmMarkWeakWordbook(wordbook: Wordbook) {
        // The wordbook-wide variants pass a one-item list to the same background update that the
        // selection actions use.
        showConfirmDialog(getString(R.string.msg_confirm_mark_as_weak_in_wordbook, wordbook.name)) { _, _ -> confirmWeak(listOf(wordbook), true) }
    }


    private fun confirmUnmarkWeakWordbook(wordbook: Wordbook) {
        showConfirmDialog(getString(R.string.msg_confirm_unmark_as_weak_in_wordbook, wordbook.name)) { _, _ -> confirmWeak(listOf(wordbook), false) }
    }


    /**
     * A null or empty selection just closes the action mode. Otherwise the mode closes only when
     * the user confirms, and the update then runs in the background.
     */
    private fun confirmUnmarkWeakSelected(entities: List<Entity>?) {
        if (entities == null || entities.isEmpty()) {
            actionMode?.finish()
            return
        }

        showConfirmDialog(R.string.msg_confirm_unmark_selected_words_as_weak) { _, _ ->
            actionMode?.finish()
            confirmWeak(entities, false)
        }
    }


    private fun confirmMarkWeakSelected(entities: List<Entity>?) {
        if (entities == null || entities.isEmpty()) {
            actionMode?.finish()
            return
        }

        showConfirmDialog(R.string.msg_confirm_mark_selected_words_as_weak) { _, _ ->
            actionMode?.finish()
            confirmWeak(entities, true)
        }
    }


    private fun confirmUnmarkMemorizedWordbook(wordbook: Wordbook) {
        showConfirmDialog(getString(R.string.msg_confirm_unmark_as_memorized_in_wordbook, wordbook.name)) { _, _ -> confirmMemorized(listOf(wordbook), false) }
    }


    private fun confirmMarkMemorizedWordbook(wordbook: Wordbook) {
        showConfirmDialog(getString(R.string.msg_confirm_mark_as_memorized_in_wordbook, wordbook.name)) { _, _ -> confirmMemorized(listOf(wordbook), true) }
    }


    private fun confirmUnmarkMemorizedSelected(entities: List<Entity>?) {
        if (entities == null || entities.isEmpty()) {
            actionMode?.finish()
            return
        }

        showConfirmDialog(R.string.msg_confirm_unmark_selected_words_as_memorized) { _, _ ->
            actionMode?.finish()
            confirmMemorized(entities, false)
        }
    }


    private fun confirmMarkMemorizedSelected(entities: List<Entity>?) {
        if (entities == null || entities.isEmpty()) {
            actionMode?.finish()
            return
        }

        showConfirmDialog(R.string.msg_confirm_mark_selected_words_as_memorized) { _, _ ->
            actionMode?.finish()
            confirmMemorized(entities, true)
        }
    }


    private fun confirmDeleteWordbook(wordbook: Wordbook) {
        // The single-item deletions run synchronously on the UI thread once confirmed, then reload
        // the list.
        showConfirmDialog(getString(R.string.msg_confirm_delete_wordbook, wordbook.name)) { _, _ -> deleteWordbook(wordbook) }
    }


    private fun confirmDeleteWord(word: Word) {
        showConfirmDialog(getString(R.string.msg_confirm_delete_word, word.word)) { _, _ -> deleteWordAction(word) }
    }

    /**
     * The weak and memorized toggles update only this row through selectedPosition, which
     * prefClickListener set just before opening the popup. Edit and delete lead to a full reload.
     */
    private fun showWordPopup(word: Word, v: View) {
        val m = PopupMenu(this, v)
        m.menuInflater.inflate(R.menu.wordbook_item_word, m.menu)
        m.show()

        m.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_weak -> {
                    toggleWeakWord(word)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_memorized -> {
                    toggleMemorizedWord(word)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_edit -> {
                    startEditWord(word)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_delete -> {
                    confirmDeleteWord(word)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }
    }

    /**
     * Show and rename act at once; every other item asks for confirmation and then acts on the
     * whole wordbook.
     */
    private fun showWordbookPopup(wordbook: Wordbook, v: View) {
        val m = PopupMenu(this, v)
        m.menuInflater.inflate(R.menu.main_item_wordbook, m.menu)
        m.show()

        m.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_show -> {
                    openWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_rename -> {
                    showRenameDialog(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_mark_as_memorized -> {
                    confirmMarkMemorizedWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_unmark_as_memorized -> {
                    confirmUnmarkMemorizedWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_mark_as_weak -> {
                    confirmMarkWeakWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_unmark_as_weak -> {
                    confirmUnmarkWeakWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                R.id.menu_item_delete -> {
                    confirmDeleteWordbook(wordbook)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }
    }

    /**
     * An empty selection returns without closing the action mode. On confirmation the wordbooks
     * are deleted first, then the selected words are removed relative to the open wordbook, and
     * finally the mode is closed.
     */
    private fun confirmDeleteSelected(entities: List<Entity>?) {
        if (entities == null || entities.isEmpty()) {
            return
        }

        showConfirmDialog(R.string.msg_confirm_delete_selected_wordbooks) { _, _ ->
            deleteWordbooks(entities)
            deleteWords(entities.filterIsInstance<Word>())
            actionMode?.finish()
        }
    }

    /**
     * The action mode is finished before the list is reloaded.
     */
    private fun deleteWordbooks(list: List<Entity>) {
        val wordbooks = list.filterIsInstance<Wordbook>()
        WordbookDao(this).deleteWordbooks(wordbooks)
        if (actionMode != null) {
            actionMode!!.finish()
        }

        refreshList()
    }

    private fun moveSelected(entities: List<Entity>, which: Int) {
        // which is the index picked in the move dialog. It must refer to the destinationWordbooks
        // list that showMoveDialog built for that same dialog.
        val destination = destinationWordbooks!![which]
        val wordbooks = entities.filterIsInstance<Wordbook>()
        val words = entities.filterIsInstance<Word>()

        // Selected wordbooks are re-parented under the destination and selected words are moved
        // into it; both calls run on the UI thread.
        WordbookDao(this).moveToParent(destination, wordbooks)
        WordDao(this).moveWordsToWordbook(destination, words)

        // Show wordbooks and words
        refreshList()
    }

    private fun confirmWeak(entities: List<Entity>, weak: Boolean) {
        val wordbooks = entities.filterIsInstance<Wordbook>()
        val words = entities.filterIsInstance<Word>()

        showProcessingDialog()
        // defer postpones both DAO calls until subscription, so subscribeOn(io) runs them off the
        // UI thread. The single Unit only signals success and goes to DiscardingConsumer, and the
        // callbacks run on the main thread.
        Observable.defer(Callable {
            WordbookDao(this).markWeak(wordbooks, weak)
            WordDao(this).markWeak(words, weak)
            Observable.just(Unit)
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(DiscardingConsumer, { e ->
            dismissDialog()
            // On failure the dialog closes and a snackbar shows the exception class and message;
            // the list is not reloaded here.
            showSnackbar(R.id.root, getString(R.string.msg_failed, e.javaClass.canonicalName + ": " + e.message))
        }, {
            dismissDialog()
            // On completion the dialog closes, a snackbar reports success and the list is read
            // again, so the changed flags appear.
            showSnackbar(R.id.root, R.string.msg_completed)
            // Show wordbooks and words
            refreshList()
        })
    }


    /**
     * Same flow as confirmWeak, applied to the memorized flag.
     */
    private fun confirmMemorized(entities: List<Entity>, memorized: Boolean) {
        val wordbooks = entities.filterIsInstance<Wordbook>()
        val words = entities.filterIsInstance<Word>()

        showProcessingDialog()
        Observable.defer(Callable {
            WordbookDao(this).markMemorized(wordbooks, memorized)
            WordDao(this).markMemorized(words, memorized)
            Observable.just(Unit)
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(DiscardingConsumer, { e ->
            dismissDialog()
            showSnackbar(R.id.root, getString(R.string.msg_failed, e.javaClass.canonicalName + ": " + e.message))
        }, {
            dismissDialog()
            showSnackbar(R.id.root, R.string.msg_completed)
            // Show wordbooks and words
            refreshList()
        })
    }

    private fun deleteWordbook(wordbook: Wordbook) {
        // Runs on the UI thread and shows a short snackbar before the reload.
        val dao = WordbookDao(this)
        dao.deleteWordbook(wordbook)
        Snackbar.make(findViewById(R.id.root), R.string.msg_finished_to_delete, Snackbar.LENGTH_SHORT).show()

        refreshList()
    }


    private fun showMoveDialog(entities: List<Entity>?) {
        // With nothing selected a message is shown and the action mode stays open.
        if (entities == null || entities.isEmpty()) {
            showMessage(getString(R.string.msg_select_words_to_move))
            return
        }

        val selectedWordbooks = entities.filterIsInstance<Wordbook>()

        val dao = WordbookDao(this)
        // The list from listWordbooks(null) is modified in place, with a root entry prepended at
        // index 0. That entry has only its name set; its other fields keep their Wordbook()
        // defaults.
        val wordbooks = dao.listWordbooks(null)
        val rootWordbook = Wordbook()
        rootWordbook.name = getString(R.string.msg_move_destination_root)
        wordbooks.add(0, rootWordbook)

        // 0 stands for the top level, matching the parent id of top-level wordbooks.
        val currentWordbookId = if (currentWordbook == null) 0 else currentWordbook!!.id
        destinationWordbooks = collectWordbooks(selectedWordbooks, currentWordbookId, wordbooks)
        // The list is empty when every candidate is selected, lies under a selected wordbook, or
        // is the open level.
        if (destinationWordbooks!!.isEmpty()) {
            showMessage(getString(R.string.msg_no_destination_to_move))
            return
        }


        val builder = MaterialDialog.Builder(this)

        builder.title(R.string.label_destination_word_book_short)

        // Names are listed in destinationWordbooks order, so the picked index maps straight back
        // in moveSelected.
        val names = destinationWordbooks!!.map { wordbook -> wordbook.name }

        builder.items(names)
                .itemsCallback { materialDialog, view, which, charSequence ->
                    moveSelected(entities, which)
                    // The action mode closes only after a destination is picked; dismissing the
                    // dialog keeps the selection.
                    actionMode?.finish()
                }
                .show()
    }

    private fun showRenameDialog(wordbook: Wordbook) {
        // Reuses the create-wordbook layout. The dialog is stored in the field so that
        // renameWordbookAction can read the edited name.
        dialog = MaterialDialog.Builder(this)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_create_wordbook, false)
                .onPositive { lambdadialog, action -> renameWordbookAction(wordbook) }
                .showListener { dialogInterface ->
                    val customView = dialog?.getCustomView()
                    if (customView != null) {
                        (customView.findViewById<View>(R.id.name) as TextView).text = wordbook.name
                    }
                }
                .show()
    }

    /**
     * The words are deleted relative to currentWordbook, which is null at the top level, where
     * only wordbooks are listed.
     */
    private fun deleteWords(words: List<Word>) {
        val dao = WordDao(this)
        dao.deleteWordsFromWordbook(currentWordbook, words)
        refreshList()
    }

    private fun renameWordbookAction(wordbook: Wordbook) {
        // Without the dialog's custom view there is no name to read, so nothing is saved or
        // reloaded.
        val customView = dialog?.getCustomView() ?: return

        val name = (customView.findViewById<View>(R.id.name) as TextView).text.toString()
        if (!TextUtils.isEmpty(name)) {
            // A copy is edited, so the listed wordbook object stays unchanged until the reload
            // replaces it. An empty name saves nothing but still reloads.
            val toSave = Wordbook()
            toSave.copyFrom(wordbook)
            toSave.name = name

            val dao = WordbookDao(this)
            dao.saveWordbook(toSave, false)
        }

        refreshList()
    }

    /**
     * Flips the memorized state based on hasMemorizedAt, then reads the stored word back to get
     * the values the DAO wrote. It copies them into the passed object and replaces the row at
     * selectedPosition with the fresh copy instead of reloading the list.
     */
    private fun toggleMemorizedWord(wordEntity: Word) {
        val dao = WordDao(applicationContext)
        dao.saveWordMemorized(wordEntity, !wordEntity.hasMemorizedAt())
        val word = dao.getWord(wordEntity.id)
        wordEntity.memorizedAt = word.memorizedAt
        wordEntity.isWeak = word.isWeak
        wordEntity.updatedAt = word.updatedAt
        adapter!!.replaceItem(selectedPosition, word)
    }

    private fun deleteWordAction(word: Word) {
        val dao = WordDao(this)
        dao.deleteWord(word)
        refreshList()
    }

    /**
     * Same read-back and single-row replacement as toggleMemorizedWord, applied to the weak flag.
     */
    private fun toggleWeakWord(wordEntity: Word) {
        val dao = WordDao(applicationContext)
        dao.saveWordWeak(wordEntity, !wordEntity.isWeak)
        val word = dao.getWord(wordEntity.id)
        wordEntity.memorizedAt = word.memorizedAt
        wordEntity.isWeak = word.isWeak
        wordEntity.updatedAt = word.updatedAt
        adapter!!.replaceItem(selectedPosition, word)
    }

    /**
     * Along with the word, EditWordActivity receives the ids of all words in the current list, in
     * display order.
     */
    private fun startEditWord(word: Word) {
        val intent = Intent(this@MainActivity, EditWordActivity::class.java)
        intent.putExtra(EditWordActivity.EXTRA_WORDBOOK, currentWordbook as Parcelable)
        intent.putExtra(EditWordActivity.EXTRA_WORD, word as Parcelable)
        intent.putIntegerArrayListExtra(EditWordActivity.EXTRA_IDS, selectedWordIds)
        startActivityForResult(intent, REQUEST_CODE)
    }

    private fun refreshList() {
        // Both action buttons are hidden at the top level. Inside a wordbook they are shown
        // together when the start button isn't already shown.
        if (currentWordbook == null) {
            (findViewById<View>(R.id.button_start) as FloatingActionButton).hide()
            (findViewById<View>(R.id.button_add) as FloatingActionButton).hide()
        } else {
            val startButton = findViewById<View>(R.id.button_start) as FloatingActionButton
            if (!startButton.isShown()) {
                (findViewById<View>(R.id.button_start) as FloatingActionButton).show()
                (findViewById<View>(R.id.button_add) as FloatingActionButton).show()
            }
        }

        // Before the first load the spinner replaces every content view. Once the adapter exists,
        // reloads keep the old rows on screen until the new ones arrive.
        if (adapter == null) {
            findViewById<View>(R.id.list).visibility = View.GONE
            findViewById<View>(R.id.noform).visibility = View.GONE
            findViewById<View>(R.id.noword).visibility = View.GONE
            findViewById<View>(R.id.progress).visibility = View.VISIBLE
        }

        // Load wordbooks and words and show them.
        GlobalScope.launch(Dispatchers.Main) {
            // Data is read off the UI thread and shown on it. currentWordbook is read once, on the
            // UI thread, when this block runs, not when refreshList was called. Nothing cancels an
            // earlier load, so overlapping refreshes each call showWordList when they finish.
            val wordbook = currentWordbook
            // async on Dispatchers.Default does the reads off the main thread, and await suspends
            // the Main coroutine until the list is ready.
            val items = async(Dispatchers.Default) {

                // about wordbook.

                val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                // If no order is stored, wordbooks are sorted by BY_UPDATED_AT_DESC.
                val orderOfWordbookCode = pref.getString(SettingKey.ORDER_OF_WORDBOOKS.getKey(),
                        WordbookSortOrder.BY_UPDATED_AT_DESC.code)
                val orderOfWordbook = (WordbookSortOrder.Companion).findByCode(orderOfWordbookCode)

                val dao = WordbookDao(applicationContext)
                // Child wordbooks come first: those of the open wordbook, or those with parent 0
                // at the top level. Words are appended after them only inside a wordbook.
                val wordbooks = dao.listChildWordbooks(wordbook?.id ?: 0, orderOfWordbook)
                val list = wordbooks.map { it as Entity }.toMutableList()


                // about words.

                if (wordbook != null) {
                    val orderOfWordsCode = pref.getString(SettingKey.ORDER_OF_WORDS.getKey(),
                            WordOrder.BY_UPDATED_AT_DESC.code)
                    // The word order also defaults to BY_UPDATED_AT_DESC when no preference is
                    // stored.
                    val wordsSortOrder = (WordOrder.Companion).fromCode(orderOfWordsCode)

                    val wordDao = WordDao(applicationContext)
                    list.addAll(wordDao.getWordsByWordbookId(wordbook.id, wordsSortOrder!!))
                }

                list
            }.await()

            // Show wordbooks and words.

            showWordList(items)
        }
    }

    /**
     * Reads the name from the create dialog kept in dialog. An empty name creates nothing, but the
     * list is still reloaded. Inside a wordbook the new one becomes its child; at the top level
     * its parent keeps the Wordbook() default.
     */
    private fun saveNewWordbook() {
        if (dialog == null) {
            return
        }

        val customView = dialog!!.getCustomView() ?: return

        val wordbookName = (customView.findViewById<View>(R.id.name) as TextView).text.toString()
        if (!TextUtils.isEmpty(wordbookName)) {
            val wordbook = Wordbook()
            wordbook.name = wordbookName
            if (currentWordbook != null) {
                wordbook.parent = currentWordbook!!.id
            }

            val dao = WordbookDao(this)
            dao.saveWordbook(wordbook, false)
        }

        refreshList()
    }

    /**
     * Search is collapsed and the adapter's filter cleared before the reload, so the new level
     * isn't filtered by the previous query. The home arrow then leads back through onBackPressed.
     */
    private fun openWordbook(wordbook: Wordbook) {
        currentWordbook = wordbook
        setTitle(wordbook.name)

        enableHomeButton()

        mSearchMenuItem.collapseActionView()
        adapter?.getFilter()?.filter(null)

        refreshList()
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Goes up one level instead of leaving. Parent 0 returns to the top level and removes the home
     * arrow; any other parent is looked up by id. Only at the top level does back finish the
     * activity.
     */
    override fun onBackPressed() {
        if (currentWordbook == null) {
            super.onBackPressed()
            return
        }

        if (currentWordbook!!.parent == 0) {
            currentWordbook = null
            title = getString(R.string.app_name)
            disableHomeButton()
        } else {
            val dao = WordbookDao(this)
            // The result of findWordbook is dereferenced on the next line, so the parent id must
            // exist in the database.
            currentWordbook = dao.findWordbook(currentWordbook!!.parent)
            title = currentWordbook!!.name
        }

        refreshList()
    }
}
