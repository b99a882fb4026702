package com.dranetec.android.tangocho.app

import io.reactivex.functions.Consumer

// Ignores every emitted value.
object DiscardingSubscriber : Consumer<Unit> {
    /**
     * The value is dropped and no state is kept between calls.
     */
    override fun accept(t: Unit) {}
}
