package com.dalbeno.tv

/** Process-wide bridge: forwards changes of the chord setting to a listener. */
object ChordControl {
    /**
     * Holds one listener at a time; assigning replaces the previous one.
     */
    @Volatile var listener: ((Boolean) -> Unit)? = null
    fun settingChanged(on: Boolean) { listener?.invoke(on) }
}
