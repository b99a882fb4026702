package com.dranetec.android.tangocho.entity.preferenceitems;

/**
 * String entry; its value starts as the builder's default value, with int bounds stored alongside.
 */
public final class StringPreference extends BoundedPreference<String> {

    public static final class StringPreferenceBuilder {
        private int id;
        private int order;
        private int minValue;
        private int maxValue;
        private String key;
        private String defaultValue;

        public final StringPreference.StringPreferenceBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public final StringPreference.StringPreferenceBuilder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final StringPreference.StringPreferenceBuilder withMinValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public final StringPreference.StringPreferenceBuilder withMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public final StringPreference.StringPreferenceBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public final StringPreference.StringPreferenceBuilder withDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Nothing here checks that min is at most max or relates the default to them. Unset bounds
         * are 0, and an unset key or default stays null. Each build makes a new instance, so one
         * builder can produce several.
         */
        public final StringPreference build() {
            StringPreference stringPreference = new StringPreference();
            stringPreference.setId(this.id);
            stringPreference.setOrder(this.order);
            stringPreference.setKey(this.key);
            stringPreference.setValue(this.defaultValue);
            stringPreference.setMinValue(this.minValue);
            stringPreference.setMaxValue(this.maxValue);
            return stringPreference;
        }
    }
}
