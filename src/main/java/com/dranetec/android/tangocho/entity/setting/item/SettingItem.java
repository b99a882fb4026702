/*
 * Common base for settings entries: plain fields for id, title id, display order, key and a value
 * of type T, each with a final getter and setter that store and return without any checks.
 * Subclasses and their builders fill these in, and fields never set stay 0 or null.
 */
package com.dranetec.android.tangocho.entity.setting.item;

public abstract class SettingItem<T> {
    private int id;
    private int titleId;
    private int order;
    private String key;
    private T value;

    public final void setValue(T value) {
        this.value = value;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getTitleId() {
        return this.titleId;
    }

    public final void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public final int getOrder() {
        return this.order;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final T getValue() {
        return this.value;
    }
}
