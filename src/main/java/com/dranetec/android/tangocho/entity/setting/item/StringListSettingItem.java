/*
 * Settings entry whose value is a string chosen from a list, built through a chained builder that
 * gathers every field and copies them into a fresh item on build. The list-specific setters belong
 * to the parent class; unset ints here stay 0 and unset strings stay null.
 */
package com.dranetec.android.tangocho.entity.setting.item;

public final class StringListSettingItem extends ListSettingItem<String> {

    public static final class Builder {
        private int id;
        private int titleId;
        /**
         * valuesId and entriesId are int identifiers handed to the parent's setters exactly as
         * given.
         */
        private int valuesId;
        private int entriesId;
        private int order;
        private int minValue;
        private int maxValue;
        private String key;
        private String defaultValue;

        public final StringListSettingItem.Builder setId(int id) {
            this.id = id;
            return this;
        }

        public final StringListSettingItem.Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final StringListSettingItem.Builder setValues(int valuesId) {
            this.valuesId = valuesId;
            return this;
        }

        public final StringListSettingItem.Builder setEntries(int entriesId) {
            this.entriesId = entriesId;
            return this;
        }

        public final StringListSettingItem.Builder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final StringListSettingItem.Builder withMinValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public final StringListSettingItem.Builder withMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public final StringListSettingItem.Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public final StringListSettingItem.Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public final StringListSettingItem build() {
            StringListSettingItem stringPreference = new StringListSettingItem();
            stringPreference.setId(this.id);
            stringPreference.setOrder(this.order);
            stringPreference.setKey(this.key);
            stringPreference.setValue(this.defaultValue);
            // Minimum and maximum are ints passed through as given; build does no range checks on
            // them or on the value.
            stringPreference.setMinValue(this.minValue);
            stringPreference.setMaxValue(this.maxValue);
            stringPreference.setTitleId(this.titleId);
            stringPreference.setValuesId(this.valuesId);
            stringPreference.setEntriesId(this.entriesId);
            // defaultValue is applied twice, as the current value through setValue and again as
            // the default, so a freshly built item starts out holding its default.
            stringPreference.setDefaultValue(this.defaultValue);
            return stringPreference;
        }
    }
}
