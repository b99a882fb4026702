/*
 * Holds a version number, a title resource id and a list of setting items, all filled through the
 * nested Builder. withVersion, setTitle and addItem collect the values, and build copies the two
 * ints into a new SettingCategory and hands over the builder's own list. getItems then reads that
 * list back with SettingItem elements.
 */
package com.dranetec.android.tangocho.entity.setting.category;

import com.dranetec.android.tangocho.entity.setting.item.SettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A versioned list of preference entries.
 */
public final class SettingCategory {
    private int version;
    private int titleId;
    /**
     * Stays null until setHolders is called, and getItems then returns null.
     */
    private List<? extends SettingItem<?>> holders;

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getTitleId() {
        return this.titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }


    public void setHolders(List<? extends SettingItem<?>> holders) {
        this.holders = holders;
    }

    /**
     * Returns the stored list itself; the cast only widens the element type for reading.
     */
    @SuppressWarnings("unchecked")
    public List<SettingItem<?>> getItems() {
        return (List<SettingItem<?>>) this.holders;
    }

    public static final class Builder {
        /**
         * Version and title id stay 0 when withVersion or setTitle is never called.
         */
        private int version;
        private int titleId;
        private final List<SettingItem<?>> holders;

        public final Builder withVersion(int version) {
            this.version = version;
            return this;
        }

        public final Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /**
         * A null item is not rejected; the ArrayList stores it like any other element.
         */
        public final Builder addItem(SettingItem<?> preferenceHolder) {
            this.holders.add(preferenceHolder);
            return this;
        }

        public final SettingCategory build() {
            SettingCategory preferenceSet = new SettingCategory();
            preferenceSet.setVersion(this.version);
            preferenceSet.setTitleId(this.titleId);
            // The builder's own list is passed in, so holders added after build() also appear in
            // sets already built.
            preferenceSet.setHolders(this.holders);
            return preferenceSet;
        }

        public Builder() {
            this.holders = new ArrayList<>();
        }
    }
}
