/*
 * Lets the user set how a memorizing session runs for one Wordbook from the intent, then starts
 * MemorizeActivity with it. onCreate closes the screen at once if the wordbook extra is absent.
 * Otherwise it wires the start button and fills the form from the default shared preferences.
 * Pressing start reads the form into a QuestionSetting, saves each choice under the same keys that
 * applySavedSettings reads, and passes the wordbook and the setting on before finishing. Choices
 * are stored as enum names plus one int, so the radio ids and the enum constants must stay matched
 * in both methods.
 */
package com.dranetec.android.tangocho.app

import android.content.Intent
import android.preference.PreferenceManager
import android.text.TextUtils
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.entity.QuestionSetting
import com.dranetec.android.tangocho.entity.QuestionSetting.QuestionAnswerOrder
import com.dranetec.android.tangocho.entity.QuestionSetting.QuestionWordOrder
import com.dranetec.android.tangocho.entity.QuestionSetting.TargetWordFilter
import com.dranetec.android.tangocho.entity.Wordbook
import com.dranetec.android.tangocho.support.SettingKey.MEMORIZE_SETTING_NUMBER_OF_QUESTIONS
import com.dranetec.android.tangocho.support.SettingKey.MEMORIZE_SETTING_QUESTION_ANSWER_ORDER
import com.dranetec.android.tangocho.support.SettingKey.MEMORIZE_SETTING_QUESTION_WORD_ORDER
import com.dranetec.android.tangocho.support.SettingKey.MEMORIZE_SETTING_TARGET_WORDS

class StartMemorizeActivity : BaseActivity() {
    companion object {
        /**
         * Extra key for the Wordbook; onCreate finishes at once when it is missing.
         */
        val WORDBOOK_KEY = "wordbook"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_memorize)
        enableHomeButton()

        // Keeps the soft keyboard from opening with the screen, even though the form has a text
        // field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val intent = intent
        if (intent == null || !intent.hasExtra(WORDBOOK_KEY)) {
            finish()
            return
        }

        val wordbook = intent.getParcelableExtra<Wordbook>(WORDBOOK_KEY)

        // The wordbook is captured here and used only once the button is pressed.
        findViewById<View>(R.id.button_start).setOnClickListener { startMemorizing(wordbook) }
        // Runs after setContentView, because restoring needs the form's views to exist.
        applySavedSettings()
    }

    private fun startMemorizing(wordbook: Wordbook) {
        val setting = collectSetting()

        val intent = Intent(this, MemorizeActivity::class.java)
        // The casts pick the Parcelable overload of putExtra for both objects.
        intent.putExtra(MemorizeActivity.EXTRA_WORDBOOK, wordbook as Parcelable)
        intent.putExtra(MemorizeActivity.EXTRA_QUESTION_SETTING, setting as Parcelable)
        startActivity(intent)
        // Finishing takes this form off the back stack, so leaving the session does not return
        // here.
        finish()
    }

    /**
     * Starts from a default QuestionSetting and overwrites each field from the form; if a group
     * has no checked id that matches, its field keeps the default. Each value goes into the editor
     * right after it is read, but the edits are applied only at the end. An exception anywhere
     * therefore skips the whole save, yet the setting is still returned as filled so far.
     */
    private fun collectSetting(): QuestionSetting {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

        val setting = QuestionSetting()

        try {
            var group: RadioGroup
            val text: EditText

            // Order of question and answer.
            group = findViewById(R.id.show_order)
            when (group.getCheckedRadioButtonId()) {
                R.id.show_order_word_first -> setting.questionAnswerOrder = QuestionAnswerOrder.WORD_FIRST
                R.id.show_order_answer_first -> setting.questionAnswerOrder = QuestionAnswerOrder.ANSWER_FIRST
            }
            // The !! throws if no button set this field and its default is null; the outer catch
            // then ends collection here.
            editor.putString(MEMORIZE_SETTING_QUESTION_ANSWER_ORDER.key, setting.questionAnswerOrder!!.name)

            // The number of questions.
            text = findViewById(R.id.number_of_words)
            val numberOfQuestionsText = text.text.toString()
            // Empty or non-numeric text, such as "abc" or "12x", leaves numberOfQuestions at its
            // default, while "25" sets it to 25.
            if (!TextUtils.isEmpty(numberOfQuestionsText)) {
                try {
                    setting.numberOfQuestions = Integer.parseInt(numberOfQuestionsText)
                } catch (ignored: NumberFormatException) {
                }

            }
            // Saves the parsed count, or the default, never the raw text.
            editor.putInt(MEMORIZE_SETTING_NUMBER_OF_QUESTIONS.key, setting.numberOfQuestions)

            // Order of questions.
            group = findViewById(R.id.word_order)
            when (group.getCheckedRadioButtonId()) {
                R.id.word_order_created_at_asc -> {
                    setting.questionWordOrder = QuestionWordOrder.CREATED_AT_ASC
                }
                R.id.word_order_created_at_desc -> {
                    setting.questionWordOrder = QuestionWordOrder.CREATED_AT_DESC
                }
                R.id.word_order_updated_at_asc -> {
                    setting.questionWordOrder = QuestionWordOrder.UPDATED_AT_ASC
                }
                R.id.word_order_updated_at_desc -> {
                    setting.questionWordOrder = QuestionWordOrder.UPDATED_AT_DESC
                }
                R.id.word_order_random -> {
                    setting.questionWordOrder = QuestionWordOrder.RANDOM
                }
            }
            editor.putString(MEMORIZE_SETTING_QUESTION_WORD_ORDER.key, setting.questionWordOrder!!.name)

            // Filter for questions.
            group = findViewById(R.id.filter_option)
            when (group.getCheckedRadioButtonId()) {
                R.id.filter_option_none -> setting.targetWordFilter = TargetWordFilter.NONE
                R.id.filter_option_exclude_memorized -> setting.targetWordFilter = TargetWordFilter.EXCLUDE_MEMORIZED
                R.id.filter_option_only_weak_words -> setting.targetWordFilter = TargetWordFilter.ONLY_WEAK_WORDS
            }
            editor.putString(MEMORIZE_SETTING_TARGET_WORDS.key, setting.targetWordFilter!!.name)

            // Reached only when every step above succeeded; apply writes the preferences
            // asynchronously.
            editor.apply()
        } catch (e: Exception) {
        }

        return setting
    }

    /**
     * Undoes collectSetting. Each preference is read with a default (WORD_FIRST, 0, RANDOM, NONE),
     * turned back into its enum with valueOf, and used to check the matching radio button.
     */
    private fun applySavedSettings() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        try {
            var setting = sharedPreferences.getString(
                    MEMORIZE_SETTING_QUESTION_ANSWER_ORDER.key,
                    QuestionAnswerOrder.WORD_FIRST.name)
            // valueOf throws for a stored name that is not a constant; the catch then stops
            // restoring, and the later groups stay as the layout set them.
            val questionAnswerOrder = QuestionAnswerOrder.valueOf(setting)
            when (questionAnswerOrder) {
                QuestionAnswerOrder.WORD_FIRST -> (findViewById<RadioButton>(R.id.show_order_word_first)).isChecked = true
                QuestionAnswerOrder.ANSWER_FIRST -> (findViewById<RadioButton>(R.id.show_order_answer_first)).isChecked = true
            }
            (findViewById<EditText>(R.id.number_of_words)).setText(sharedPreferences.getInt(MEMORIZE_SETTING_NUMBER_OF_QUESTIONS.key, 0).toString())
            setting = sharedPreferences.getString(MEMORIZE_SETTING_QUESTION_WORD_ORDER.key, QuestionWordOrder.RANDOM.name)
            val questionWordOrder = QuestionWordOrder.valueOf(setting)
            when (questionWordOrder) {
                QuestionWordOrder.CREATED_AT_ASC -> (findViewById<RadioButton>(R.id.word_order_created_at_asc)).isChecked = true
                QuestionWordOrder.CREATED_AT_DESC -> (findViewById<RadioButton>(R.id.word_order_created_at_desc)).isChecked = true
                QuestionWordOrder.UPDATED_AT_ASC -> (findViewById<RadioButton>(R.id.word_order_updated_at_asc)).isChecked = true
                QuestionWordOrder.UPDATED_AT_DESC -> (findViewById<RadioButton>(R.id.word_order_updated_at_desc)).isChecked = true
                QuestionWordOrder.RANDOM -> (findViewById<RadioButton>(R.id.word_order_random)).isChecked = true
            }
            setting = sharedPreferences.getString(MEMORIZE_SETTING_TARGET_WORDS.key, TargetWordFilter.NONE.name)
            val targetWords = TargetWordFilter.valueOf(setting)
            when (targetWords) {
                TargetWordFilter.NONE -> (findViewById<RadioButton>(R.id.filter_option_none)).isChecked = true
                TargetWordFilter.EXCLUDE_MEMORIZED -> (findViewById<RadioButton>(R.id.filter_option_exclude_memorized)).isChecked = true
                TargetWordFilter.ONLY_WEAK_WORDS -> (findViewById<RadioButton>(R.id.filter_option_only_weak_words)).isChecked = true
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Handles only the home (up) item, which closes the screen; other items return false so they
     * get default handling.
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
}
