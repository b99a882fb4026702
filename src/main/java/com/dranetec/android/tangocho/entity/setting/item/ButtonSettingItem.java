/*
 * Settings entry built through a fluent builder whose setters each store one field and return the
 * same builder, so calls chain in any order. build creates a fresh item on every call from the
 * builder's current state, so one builder can produce several items with identical fields; unset
 * ints stay 0 and an unset action stays null.
 */
package com.dranetec.android.tangocho.entity.setting.item;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Same shape as ActionSettingItem: the callback replaces the value, the value type is Void, and the
 * builder leaves key and value null.
 */
public final class ButtonSettingItem extends SettingItem<Void> {
    /**
     * Kept for whoever displays the item; nothing in this class calls it.
     */
    private Function0<Unit> action;

    public final Function0<Unit> getAction() {
        return this.action;
    }

    public final void setAction(Function0<Unit> action) {
        this.action = action;
    }

    public static final class Builder {
        private int id;
        private int titleId;
        private int order;
        private Function0<Unit> action;

        public final ButtonSettingItem.Builder setId(int id) {
            this.id = id;
            return this;
        }

        public final ButtonSettingItem.Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final ButtonSettingItem.Builder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final ButtonSettingItem.Builder setAction(Function0<Unit> runnable) {
            this.action = runnable;
            return this;
        }

        public final ButtonSettingItem build() {
            ButtonSettingItem callbackPreference = new ButtonSettingItem();
            callbackPreference.setId(this.id);
            callbackPreference.setOrder(this.order);
            callbackPreference.setTitleId(this.titleId);
            callbackPreference.setAction(this.action);
            return callbackPreference;
        }
    }
}
