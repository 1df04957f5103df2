/*
 * A function object that passes each call straight on to onDismiss.
 */
package io.glide.fieldagent.module.main

internal class FinishTaskAlertDismiss(private val onDismiss: () -> Unit) :
    () -> Unit {

    override fun invoke() {
        onDismiss()
    }
}
