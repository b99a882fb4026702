package com.dranetec.android.tangocho.app

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.view.MenuItem

import butterknife.BindView
import butterknife.ButterKnife

import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.dao.WordDao
import com.dranetec.android.tangocho.entity.Word
import com.dranetec.android.tangocho.entity.Wordbook

/**
 * Adds a word to a wordbook, or edits a word. When the ids of the listed words come along,
 * save-and-next goes on to the word listed after this one.
 */
class EditWordActivity : BaseActivity() {
    @BindView(R.id.input_layout_word)
    lateinit var mTextInputLayoutWord: TextInputLayout

    @BindView(R.id.input_layout_meaning)
    lateinit var mTextInputLayoutMeaning: TextInputLayout

    private lateinit var mWordbook: Wordbook
    // Null while a new word is being added.
    private var mWord: Word? = null
    private var mIds: ArrayList<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_word)
        ButterKnife.bind(this)
        enableHomeButton()

        // A word always belongs to a wordbook, so the screen closes at once without one.
        if (intent == null || !intent.hasExtra(EXTRA_WORDBOOK)) {
            finish()
            return
        }
        mWordbook = intent.getParcelableExtra<Wordbook>(EXTRA_WORDBOOK)!!
        mIds = intent.getIntegerArrayListExtra(EXTRA_IDS)
        // After save-and-next the shown word is no longer the one in the intent.
        if (savedInstanceState != null) {
            mWord = savedInstanceState.getParcelable(EXTRA_WORD)
        } else {
            mWord = intent.getParcelableExtra(EXTRA_WORD)
            showWord()
        }
        setTitle(if (mWord == null) R.string.title_add_word else R.string.title_edit_word)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(EXTRA_WORD, mWord)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                checkChangeAndFinish()
                return true
            }
        }
        return false
    }

    /**
     * The back button asks before dropping changed text, like the cancel button.
     */
    override fun onBackPressed() {
        checkChangeAndFinish()
    }

    internal fun saveWordAndFinish() {
        if (saveWord()) {
            finish()
        }
    }

    internal fun saveWordAndNext() {
        if (!saveWord()) {
            return
        }
        val word = mWord
        if (word == null) {
            // Adding: a blank form for the next new word.
            showWord()
            return
        }
        // Editing: the word listed after this one, or the end after the last.
        val ids = mIds
        val index = ids?.indexOf(word.id) ?: -1
        if (ids == null || index < 0 || index + 1 >= ids.size) {
            finish()
            return
        }
        mWord = WordDao(this).getWord(ids[index + 1])
        showWord()
    }

    internal fun checkChangeAndFinish() {
        if (isChanged()) {
            showConfirmDialog(R.string.msg_confirm_discard_changes) { dialog, which -> finish() }
        } else {
            finish()
        }
    }

    /**
     * Fills the form from the current word, or blanks it for a new one.
     */
    private fun showWord() {
        mTextInputLayoutWord.error = null
        mTextInputLayoutWord.editText!!.setText(mWord?.word ?: "")
        mTextInputLayoutMeaning.editText!!.setText(mWord?.answer ?: "")
        mTextInputLayoutWord.editText!!.requestFocus()
    }

    private fun isChanged(): Boolean {
        return mTextInputLayoutWord.editText!!.text.toString() != (mWord?.word ?: "") ||
                mTextInputLayoutMeaning.editText!!.text.toString() != (mWord?.answer ?: "")
    }

    /**
     * Stores the form and returns true, or shows an error on the word field and returns false when
     * the word is empty. A stored word makes the result OK, so the caller reloads it.
     */
    private fun saveWord(): Boolean {
        val text = mTextInputLayoutWord.editText!!.text.toString()
        if (TextUtils.isEmpty(text)) {
            mTextInputLayoutWord.error = getString(R.string.msg_empty_word)
            return false
        }
        mTextInputLayoutWord.error = null

        val word = mWord ?: Word()
        if (mWord == null) {
            word.wordbookId = mWordbook.id
        }
        word.word = text
        word.answer = mTextInputLayoutMeaning.editText!!.text.toString()
        WordDao(this).saveWord(word)
        setResult(Activity.RESULT_OK)
        return true
    }

    companion object {
        val EXTRA_WORDBOOK = "wordbook"
        val EXTRA_WORD = "word"
        val EXTRA_IDS = "ids"
    }
}
