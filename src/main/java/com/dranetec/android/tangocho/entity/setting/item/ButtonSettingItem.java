package com.dranetec.android.tangocho.entity.preferenceitems;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Same shape as ActionPreference: the callback replaces the value, the value type is Void, and the
 * builder leaves key and value null.
 */
public final class CallbackPreference extends Preference<Void> {
    private Function0<Unit> action;

    public final Function0<Unit> getAction() {
        return this.action;
    }

    public final void setAction(Function0<Unit> action) {
        this.action = action;
    }

    public static final class CallbackPreferenceBuilder {
        private int id;
        private int order;
        private Function0<Unit> action;

        public final CallbackPreference.CallbackPreferenceBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public final CallbackPreference.CallbackPreferenceBuilder withOrder(int order) {
            this.order = order;
            return this;
        }

        public final CallbackPreference.CallbackPreferenceBuilder withAction(Function0<Unit> runnable) {
            this.action = runnable;
            return this;
        }

        /**
         * Unset fields default to 0 for id and order and to null for the action, which may then be
         * null when read. Each build returns a new instance.
         */
        public final CallbackPreference build() {
            CallbackPreference callbackPreference = new CallbackPreference();
            callbackPreference.setId(this.id);
            callbackPreference.setOrder(this.order);
            callbackPreference.setAction(this.action);
            return callbackPreference;
        }
    }
}
