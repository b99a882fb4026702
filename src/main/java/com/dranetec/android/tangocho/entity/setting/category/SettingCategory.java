package com.dranetec.android.tangocho.entity.preferences;

import com.dranetec.android.tangocho.entity.preferenceitems.Preference;

import java.util.ArrayList;
import java.util.List;

/**
 * A versioned list of preference entries.
 */
public final class PreferenceSet {
    private int version;
    private List<? extends Preference<?>> holders;

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public void setHolders(List<? extends Preference<?>> holders) {
        this.holders = holders;
    }

    /**
     * Returns the stored list itself; the cast only widens the element type for reading.
     */
    @SuppressWarnings("unchecked")
    public List<Preference<?>> getHolders() {
        return (List<Preference<?>>) this.holders;
    }

    public static final class PreferenceSetBuilder {
        private int version;
        private final List<Preference<?>> holders;

        public final PreferenceSetBuilder withVersion(int version) {
            this.version = version;
            return this;
        }

        public final PreferenceSetBuilder addHolder(Preference<?> preferenceHolder) {
            this.holders.add(preferenceHolder);
            return this;
        }

        public final PreferenceSet build() {
            PreferenceSet preferenceSet = new PreferenceSet();
            preferenceSet.setVersion(this.version);
            // The builder's own list is passed in, so holders added after build() also appear in
            // sets already built.
            preferenceSet.setHolders(this.holders);
            return preferenceSet;
        }

        public PreferenceSetBuilder() {
            this.holders = new ArrayList<>();
        }
    }
}
