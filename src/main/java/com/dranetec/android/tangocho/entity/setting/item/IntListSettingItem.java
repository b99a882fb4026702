package com.dranetec.android.tangocho.entity.preferenceitems;

/**
 * Integer entry; its value starts as the builder's default value.
 */
public final class IntPreference extends BoundedPreference<Integer> {

    public static final class IntPreferenceBuilder {
        private int id;
        private int order;
        private int minValue;
        private int maxValue;
        private String key;
        private Integer defaultValue;

        public final IntPreference.IntPreferenceBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public final IntPreference.IntPreferenceBuilder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final IntPreference.IntPreferenceBuilder withMinValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public final IntPreference.IntPreferenceBuilder withMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public final IntPreference.IntPreferenceBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public final IntPreference.IntPreferenceBuilder withDefaultValue(Integer defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Nothing here checks that min is at most max or that the default lies between them. Unset
         * bounds are 0, and an unset key or default stays null. Each build makes a new instance,
         * so one builder can produce several.
         */
        public final IntPreference build() {
            IntPreference intPreference = new IntPreference();
            intPreference.setId(this.id);
            intPreference.setOrder(this.order);
            intPreference.setKey(this.key);
            intPreference.setValue(this.defaultValue);
            intPreference.setMinValue(this.minValue);
            intPreference.setMaxValue(this.maxValue);
            return intPreference;
        }
    }
}
