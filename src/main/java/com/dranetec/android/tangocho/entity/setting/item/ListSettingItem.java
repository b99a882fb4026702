/*
 * Base class for list-style setting entries. On top of SettingItem's id, title, order, key and
 * value, it keeps min and max bounds, two array resource ids and a separate default of the value
 * type, each with a plain getter and setter.
 */
package com.dranetec.android.tangocho.entity.setting.item;

/**
 * Bounds are plain ints for every value type and are only stored here.
 */
public class ListSettingItem<T> extends SettingItem<T> {
    private int minValue;
    private int maxValue;
    private int valuesId;
    private int entriesId;
    /**
     * Kept apart from the inherited value, so changing value leaves this default as it was.
     */
    private T defaultValue;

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

    public final int getValuesId() {
        return this.valuesId;
    }

    public final void setValuesId(int valuesId) {
        this.valuesId = valuesId;
    }

    public final int getEntriesId() {
        return this.entriesId;
    }

    public final void setEntriesId(int entriesId) {
        this.entriesId = entriesId;
    }

    public final T getDefaultValue() {
        return this.defaultValue;
    }

    public final void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
