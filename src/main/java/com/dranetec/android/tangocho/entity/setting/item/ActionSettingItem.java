/*
 * Settings entry that carries a callback instead of a stored value: the type argument is Void, and
 * the builder never sets a key or value, so both stay null. The builder collects id, title id,
 * order and action, and build copies them into a new item; any field left unset comes out as 0 or
 * null.
 */
package com.dranetec.android.tangocho.entity.setting.item;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionSettingItem extends SettingItem<Void> {
    /**
     * A Kotlin zero-argument function returning Unit; this class only stores and returns it,
     * nothing here invokes it.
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

        public final ActionSettingItem.Builder setId(int id) {
            this.id = id;
            return this;
        }

        public final ActionSettingItem.Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final ActionSettingItem.Builder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final ActionSettingItem.Builder setAction(Function0<Unit> runnable) {
            this.action = runnable;
            return this;
        }

        public final ActionSettingItem build() {
            ActionSettingItem actionPreference = new ActionSettingItem();
            actionPreference.setId(this.id);
            actionPreference.setOrder(this.order);
            actionPreference.setTitleId(this.titleId);
            actionPreference.setAction(this.action);
            return actionPreference;
        }
    }
}
