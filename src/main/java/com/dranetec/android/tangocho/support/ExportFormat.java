package com.dranetec.android.tangocho.support;

/**
 * Which parts of each word are included: words with their answers, or words only.
 */
public enum ExportFormat {

    /**
     * fromCode matches these codes, so changing one stops values written with the old code from
     * resolving.
     */
    WORDS_AND_ANSWERS("words_and_answers"), WORDS("words");

    public static final ExportFormat.Companion Companion = new ExportFormat.Companion();
    private final String code;

    public final String getCode() {
        return this.code;
    }

    private ExportFormat(String code) {
        this.code = code;
    }

    public static final class Companion {

        /**
         * Returns null for an unknown or null code instead of throwing as valueOf does.
         */
        public final ExportFormat fromCode(String code) {
            ExportFormat found = null;
            for (ExportFormat format : ExportFormat.values()) {
                if (format.getCode().equals(code)) {
                    found = format;
                    break;
                }
            }
            return found;
        }

        private Companion() {
        }
    }
}
