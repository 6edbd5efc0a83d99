/*
 * Gives the activity's startDirectTransfer as a no-argument callback bound to it.
 */
package dev.bridge.companion

fun startDirectTransferAction(activity: MainActivity): () -> Unit = activity::startDirectTransfer
