/*
 * Pairs each display choice with a string code and turns a code back into its constant through the
 * Companion's fromCode.
 */
package com.dranetec.android.tangocho.support;

/**
 * Which parts of each word the wordbook list shows: words with their answers, or words only.
 */
public enum VisibleItems {

    WORDS_AND_ANSWERS("words_and_answers"), WORDS("words");

    public static final VisibleItems.Companion Companion = new VisibleItems.Companion();
    private final String code;

    public final String getCode() {
        return this.code;
    }

    private VisibleItems(String code) {
        this.code = code;
    }

    public static final class Companion {

        /**
         * Scans the constants in declaration order and returns the first whose code equals the
         * argument, so "words" yields WORDS; an unknown or null code returns null.
         */
        public final VisibleItems fromCode(String code) {
            VisibleItems found = null;
            for (VisibleItems visibleItems : VisibleItems.values()) {
                if (visibleItems.getCode().equals(code)) {
                    found = visibleItems;
                    break;
                }
            }
            return found;
        }

        private Companion() {
        }
    }
}
