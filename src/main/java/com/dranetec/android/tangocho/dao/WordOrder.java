/*
 * Lists the sort orders for word lists, each pairing a code string with the raw ORDER BY text that
 * WordDao passes to SQLiteDatabase.query. Companion.fromCode maps a code back to its constant by
 * an exact, case-sensitive match and returns null for an unknown or null code.
 */
package com.dranetec.android.tangocho.dao;

/**
 * 単語を並べ替える順順
 */
public enum WordOrder {
    BY_UPDATED_AT_ASC("updated_at_asc", "updated_at asc"),
    BY_UPDATED_AT_DESC("updated_at_desc", "updated_at desc"),
    BY_CREATED_AT_ASC("created_at_asc", "created_at asc"),
    BY_CREATED_AT_DESC("created_at_desc", "created_at desc"),
    BY_WORD_ASC("word_asc", "word asc"),
    BY_WORD_DESC("word_desc", "word desc");

    private final String code;
    private final String expression;

    WordOrder(String code, String expression) {
        this.code = code;
        this.expression = expression;
    }

    public final String getCode() {
        return code;
    }

    public final String getExpression() {
        return expression;
    }

    public static final class Companion {
        // コンストラクタ
        private Companion() {}

        /**
         * Scans the constants in declaration order; because the codes are distinct, at most one
         * can match.
         */
        public final WordOrder fromCode(String code) {
            for (WordOrder wordOrder: WordOrder.values()) {
                if (wordOrder.getCode().equals(code)) {
                    return wordOrder;
                }
            }
            return null;
        }
    }

    public static final Companion Companion = new Companion();
}
