/*
 * Builds integer list entries. The nested Builder gathers an id, a title, ids for the value and
 * entry arrays, an order, int bounds, a key and an Integer default, and build copies all of them
 * into a fresh item. The item class adds no members of its own; it only fixes ListSettingItem's
 * value type to Integer.
 */
package com.dranetec.android.tangocho.entity.setting.item;

/**
 * Integer entry; its value starts as the builder's default value.
 */
public final class IntListSettingItem extends ListSettingItem<Integer> {

    public static final class Builder {
        private int id;
        private int titleId;
        /**
         * valuesId and entriesId are stored as given and stay 0 when unset; nothing here checks
         * that they name resources.
         */
        private int valuesId;
        private int entriesId;
        private int order;
        private int minValue;
        private int maxValue;
        private String key;
        /**
         * Boxed so it can stay null when setDefaultValue is never called; that null then goes into
         * both value and defaultValue of the built item.
         */
        private Integer defaultValue;

        public final IntListSettingItem.Builder setId(int id) {
            this.id = id;
            return this;
        }

        public final IntListSettingItem.Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final IntListSettingItem.Builder setValues(int valuesId) {
            this.valuesId = valuesId;
            return this;
        }

        public final IntListSettingItem.Builder setEntries(int entriesId) {
            this.entriesId = entriesId;
            return this;
        }

        public final IntListSettingItem.Builder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final IntListSettingItem.Builder withMinValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public final IntListSettingItem.Builder withMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public final IntListSettingItem.Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public final IntListSettingItem.Builder setDefaultValue(Integer defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Nothing here checks that min is at most max or that the default lies between them. Unset
         * bounds are 0, and an unset key or default stays null. Each build makes a new instance,
         * so one builder can produce several.
         */
        public final IntListSettingItem build() {
            IntListSettingItem intPreference = new IntListSettingItem();
            intPreference.setId(this.id);
            intPreference.setOrder(this.order);
            intPreference.setKey(this.key);
            // Value and defaultValue come from the same field, so a later setValue on the item
            // changes only value. For example, setDefaultValue(3) followed by item.setValue(5)
            // leaves getDefaultValue() at 3.
            intPreference.setValue(this.defaultValue);
            intPreference.setMinValue(this.minValue);
            intPreference.setMaxValue(this.maxValue);
            intPreference.setTitleId(this.titleId);
            intPreference.setValuesId(this.valuesId);
            intPreference.setEntriesId(this.entriesId);
            intPreference.setDefaultValue(this.defaultValue);
            return intPreference;
        }
    }
}
