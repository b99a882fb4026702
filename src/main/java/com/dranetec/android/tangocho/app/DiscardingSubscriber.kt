package com.dranetec.android.tangocho.app

import a.a.d.d

// Ignores every emitted value.
object DiscardingSubscriber : d<Unit> {
    /**
     * The value is dropped and no state is kept between calls.
     */
    override fun a(t: Unit) {}
}
