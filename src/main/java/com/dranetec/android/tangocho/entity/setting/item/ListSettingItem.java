package com.dranetec.android.tangocho.entity.preferenceitems;

/**
 * Bounds are plain ints for every value type and are only stored here.
 */
public class BoundedPreference<T> extends Preference<T> {
    private int minValue;
    private int maxValue;

    public final int getMinValue() {
        return this.minValue;
    }

    public final void setMinValue(int value) {
        this.minValue = value;
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final void setMaxValue(int value) {
        this.maxValue = value;
    }
}
