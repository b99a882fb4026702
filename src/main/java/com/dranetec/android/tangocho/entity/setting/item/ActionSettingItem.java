package com.dranetec.android.tangocho.entity.preferenceitems;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * An entry that carries a callback instead of a value. The value type is Void, and the builder
 * never sets key or value, so both stay null.
 */
public final class ActionPreference extends Preference<Void> {
    private Function0<Unit> action;

    public final Function0<Unit> getAction() {
        return this.action;
    }

    public final void setAction(Function0<Unit> action) {
        this.action = action;
    }

    public static final class ActionPreferenceBuilder {
        private int id;
        private int order;
        private Function0<Unit> action;

        public final ActionPreference.ActionPreferenceBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public final ActionPreference.ActionPreferenceBuilder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final ActionPreference.ActionPreferenceBuilder withAction(Function0<Unit> runnable) {
            this.action = runnable;
            return this;
        }

        /**
         * Unset fields default to 0 for id and order and to null for the action. Each build
         * returns a new instance.
         */
        public final ActionPreference build() {
            ActionPreference actionPreference = new ActionPreference();
            actionPreference.setId(this.id);
            actionPreference.setOrder(this.order);
            actionPreference.setAction(this.action);
            return actionPreference;
        }
    }
}
