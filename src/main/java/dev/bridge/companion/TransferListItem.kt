/*
 * Draws the transfer at index as the activity's TransferCard; reading the clock's longValue
 * recomposes the row on each tick.
 */
package dev.bridge.companion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

@Composable
fun LazyItemScope.TransferListItem(
    index: Int,
    items: List<Transfer>,
    activity: MainActivity,
    transferClock: MutableLongState
) {
    val transfer = items[index]
    activity.TransferCard(transfer, transferClock.longValue)
}
