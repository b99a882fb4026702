/*
 * Maps each setting to the string key returned by getKey; every constant's key is its own name in
 * lower case, such as MIGRATION_VERSION to "migration_version".
 */
package com.dranetec.android.tangocho.support;

/**
 * Setting keys.
 */
public enum SettingKey {

    MIGRATION_VERSION("migration_version"), IMPORT_CHARSET("import_charset"), IMPORT_DELIMITER("import_delimiter"), ORDER_OF_WORDBOOKS("order_of_wordbooks"), ORDER_OF_WORDS("order_of_words"), VISIBLE_ITEMS_IN_WORDBOOK("visible_items_in_wordbook"), MEMORIZE_TEXT_SIZE("memorize_text_size"), MEMORIZE_TEXT_ALIGN("memorize_text_align"), MEMORIZE_SETTING_QUESTION_ANSWER_ORDER("memorize_setting_question_answer_order"), MEMORIZE_SETTING_NUMBER_OF_QUESTIONS("memorize_setting_number_of_questions"), MEMORIZE_SETTING_QUESTION_WORD_ORDER("memorize_setting_question_word_order"), MEMORIZE_SETTING_TARGET_WORDS("memorize_setting_target_words");

    /**
     * Fixed per constant at construction and never changed, so a given constant always yields the
     * same key.
     */
    private final String key;

    public final String getKey() {

        return key;
    }

    private SettingKey(String key) {

        this.key = key;
    }
}
