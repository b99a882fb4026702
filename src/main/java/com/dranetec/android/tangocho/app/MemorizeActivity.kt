/*
 * Runs a flashcard memorization screen around one QuizSession, which is restored from saved state
 * or built from the wordbook and question setting extras of the launching intent. Taps on the
 * word, the back button and the two mark buttons each call into the session and then redraw the
 * screen from its state through updateViews. Text size and alignment are read from the default
 * shared preferences. The session is serialized on save so a recreated screen resumes where it
 * was. Editing the current word opens EditWordActivity, and the word is reloaded on return.
 */
package com.dranetec.android.tangocho.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.mikepenz.iconics.view.IconicsTextView
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.entity.QuizSession
import com.dranetec.android.tangocho.entity.QuestionSetting
import com.dranetec.android.tangocho.entity.Wordbook
import com.dranetec.android.tangocho.support.SettingKey

class MemorizeActivity : BaseActivity() {
    @BindView(R.id.title)
    lateinit internal var mTitleView: TextView

    @BindView(R.id.word)
    lateinit internal var mWordView: TextView

    private lateinit var mMemorization: QuizSession

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memorize)
        ButterKnife.bind(this)
        enableHomeButton()

        val intent = intent
        // Both extras are required even when a saved session exists, because these checks run
        // before the saved state is looked at.
        if (intent == null || !intent.hasExtra(EXTRA_WORDBOOK)) {
            finish()
            return
        }
        if (!intent.hasExtra(EXTRA_WORDBOOK) || !intent.hasExtra(EXTRA_QUESTION_SETTING)) {
            finish()
            return
        }

        // A saved session takes priority, so a recreated activity keeps its position instead of
        // building a new session.
        if (savedInstanceState != null && savedInstanceState.containsKey("memorization")) {
            mMemorization = savedInstanceState.getSerializable("memorization") as QuizSession
        } else {
            val wordbook = intent.getParcelableExtra<Wordbook>(EXTRA_WORDBOOK)
            val setting = intent.getParcelableExtra<QuestionSetting>(EXTRA_QUESTION_SETTING)
            mMemorization = QuizSession(wordbook, setting)
            // loadDeck runs only on the fresh-session path.
            mMemorization.loadDeck(this)
        }

        // Falls back to 36 sp when the preference has never been set.
        mWordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PreferenceManager.getDefaultSharedPreferences(this).getInt(SettingKey.MEMORIZE_TEXT_SIZE.key, 36).toFloat())

        // Any stored value other than left or right, including a missing one, gives centered text,
        // and vertical centering is always added.
        val align = PreferenceManager.getDefaultSharedPreferences(this).getString(SettingKey.MEMORIZE_TEXT_ALIGN.key, ALIGN_CENTER)
        var flag = Gravity.CENTER
        if (align == ALIGN_LEFT) {
            flag = Gravity.LEFT
        } else if (align == ALIGN_RIGHT) {
            flag = Gravity.RIGHT
        }
        mWordView.setGravity(flag or Gravity.CENTER_VERTICAL)

        val memorizedCheckbox = findViewById<View>(R.id.checkbox_memorized)
        // showToast returns true, so the long press is consumed and the normal click toggle does
        // not also fire.
        memorizedCheckbox.setOnLongClickListener { v -> showToast(R.string.msg_mark_as_memorized) }

        val weakCheckbox = findViewById<View>(R.id.checkbox_weak_point)
        weakCheckbox.setOnLongClickListener { v -> showToast(R.string.msg_mark_as_weak) }

        updateViews()
    }

    @OnClick(R.id.word, R.id.word_area)
    internal fun clickWord() {
        // Once the session reports finished, a tap closes the screen; otherwise the session
        // advances and the whole screen is redrawn.
        if (mMemorization.isFinished()) {
            finish()
        } else {
            mMemorization.advance()
            updateViews()
        }
    }

    @OnClick(R.id.button_back)
    internal fun back() {
        mMemorization.retreat()
        updateViews()
    }

    @OnClick(R.id.checkbox_memorized)
    internal fun toggleMemorized() {
        // With no current word there is nothing to mark.
        if (!mMemorization.hasCurrent()) {
            return
        }
        // The requested state is the inverse of the session's flag, and the button is redrawn only
        // when markCorrect reports that the change took effect.
        val checked = !mMemorization.isCurrentMastered()
        val toggled = mMemorization.markCorrect(applicationContext, checked)
        if (toggled) {
            updateMemorizedCheckbox(checked)
        }
    }

    @OnClick(R.id.checkbox_weak_point)
    internal fun toggleWeakPoint() {
        if (!mMemorization.hasCurrent()) {
            return
        }
        // Same pattern as toggleMemorized, with the weak flag and markIncorrect.
        val checked = !mMemorization.isCurrentWeak()
        val toggled = mMemorization.markIncorrect(applicationContext, checked)
        if (toggled) {
            updateWeakPointCheckbox(checked)
        }
    }

    private fun updateViews() {
        updateProgressBar()
        var contentString = mMemorization.getCurrentText()
        // In the finished state the word text is replaced by a message, and the mark buttons use
        // INVISIBLE rather than GONE, so the layout keeps their space.
        if (mMemorization.isFinished()) {
            contentString = getString(R.string.msg_finished)
            (findViewById<View>(R.id.guide) as TextView).setText(R.string.msg_memorize_how_to_finish)

            findViewById<View>(R.id.checkbox_memorized).setVisibility(View.INVISIBLE)
            findViewById<View>(R.id.checkbox_weak_point).setVisibility(View.INVISIBLE)
        } else {
            (findViewById<View>(R.id.guide) as TextView).setText(R.string.msg_memorize_how_to_proceed)

            findViewById<View>(R.id.checkbox_memorized).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.checkbox_weak_point).setVisibility(View.VISIBLE)
        }

        // Order matters because each update can clear the other button: with mastered true and
        // weak false, the first call checks memorized and clears weak, and the second clears weak
        // again.
        updateMemorizedCheckbox(mMemorization.isCurrentMastered())
        updateWeakPointCheckbox(mMemorization.isCurrentWeak())

        mTitleView.setText(
                if (mMemorization.isFrontShown())
                    R.string.label_title_question
                else
                    R.string.label_title_answer)
        mWordView.setText(contentString)

        // The back button is disabled whenever the session says it cannot retreat.
        findViewById<View>(R.id.button_back).setEnabled(mMemorization.canRetreat())
    }

    /**
     * Checking one mark button visually unchecks the other, and the cross call always passes
     * false, so the mutual calls stop after one level.
     */
    private fun updateMemorizedCheckbox(checked: Boolean) {
        val memorizedCheckbox = findViewById<View>(R.id.checkbox_memorized) as IconicsTextView
        if (checked) {
            ViewCompat.setBackground(memorizedCheckbox, ResourcesCompat.getDrawable(resources, R.drawable.memorize_button_checked, null))
            memorizedCheckbox.setTextColor(Color.WHITE)

            updateWeakPointCheckbox(false)
        } else {
            ViewCompat.setBackground(memorizedCheckbox, ResourcesCompat.getDrawable(resources, R.drawable.memorize_button_unchecked, null))
            memorizedCheckbox.setTextColor(getResourceColor(R.color.text_unchecked))
        }
    }

    /**
     * Mirror of updateMemorizedCheckbox; a checked weak button clears the memorized button.
     */
    private fun updateWeakPointCheckbox(checked: Boolean) {
        val weakPointCheckbox = findViewById<View>(R.id.checkbox_weak_point) as IconicsTextView
        if (checked) {
            ViewCompat.setBackground(weakPointCheckbox, ResourcesCompat.getDrawable(resources, R.drawable.weak_button_checked, null))
            weakPointCheckbox.setTextColor(Color.WHITE)

            updateMemorizedCheckbox(false)
        } else {
            ViewCompat.setBackground(weakPointCheckbox, ResourcesCompat.getDrawable(resources, R.drawable.weak_button_unchecked, null))
            weakPointCheckbox.setTextColor(getResourceColor(R.color.text_unchecked))
        }
    }

    /**
     * The bar's pixel width is the full display width scaled by getProgress; if that returns 0.25
     * on a 1080 px screen, the bar becomes 270 px wide.
     */
    private fun updateProgressBar() {
        val progressBar = findViewById<View>(R.id.progress)
        val params = progressBar.getLayoutParams()
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels.toFloat()
        params.width = (width * mMemorization.getProgress()).toInt()
        progressBar.setLayoutParams(params)

        val progressText = findViewById<View>(R.id.progress_text) as TextView
        progressText.text = mMemorization.getProgressText()
    }

    @OnClick(R.id.button_quit)
    internal fun confirmQuit() {
        // Both dialog arguments are ignored, and confirming always closes the screen.
        showConfirmDialog(R.string.msg_confirm_quit) { dialog, id -> finish() }
    }

    /**
     * The system back button goes through the same quit confirmation instead of closing at once.
     */
    override fun onBackPressed() {
        confirmQuit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The word is reloaded whatever the result code is, but only the word text is refreshed;
        // the title, progress and marks are left as drawn.
        if (requestCode == REQUEST_EDIT_WORD) {
            val text = mMemorization.reloadCurrent(applicationContext)
            mWordView.setText(text)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.memorize, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unhandled items return false without calling the superclass.
        when (item.getItemId()) {
            android.R.id.home -> {
                confirmQuit()
                return true
            }
            R.id.action_edit_this_word -> {
                openEditWord()
                return true
            }
        }
        return false
    }

    protected override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The session is stored under the same key that onCreate checks for when restoring.
        if (outState != null) {
            outState.putSerializable("memorization", mMemorization)
        }
    }

    private fun openEditWord() {
        // Does nothing when there is no current word, so the edit screen always receives both a
        // wordbook and a word.
        if (mMemorization.hasCurrent()) {
            val intent = Intent(this, EditWordActivity::class.java)
            intent.putExtra(EditWordActivity.EXTRA_WORDBOOK, mMemorization.getWordbook() as Parcelable)
            intent.putExtra(EditWordActivity.EXTRA_WORD, mMemorization.getCurrentWord() as Parcelable)
            startActivityForResult(intent, REQUEST_EDIT_WORD)
        }
    }

    /**
     * Always returns true, so the result can be used directly as a consuming long-click listener.
     */
    private fun showToast(stringId: Int): Boolean {
        Toast.makeText(applicationContext, getString(stringId), Toast.LENGTH_SHORT).show()
        return true
    }

    companion object {
        /**
         * EXTRA_WORDBOOK and EXTRA_QUESTION_SETTING are the intent keys that callers must supply
         * for onCreate to continue.
         */
        val EXTRA_WORDBOOK = "wordbook"
        val EXTRA_QUESTION_SETTING = "questionSetting"

        /**
         * The alignment values are compared as plain strings against the stored preference, and
         * defaultTextAlign exposes the center value as the default.
         */
        private val ALIGN_LEFT = "left"
        private val ALIGN_CENTER = "center"
        private val ALIGN_RIGHT = "right"
        val defaultTextAlign = ALIGN_CENTER

        /**
         * Matched in onActivityResult to recognize a return from the edit screen.
         */
        private val REQUEST_EDIT_WORD = 1
    }
}
