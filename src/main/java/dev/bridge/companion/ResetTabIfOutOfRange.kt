/*
 * Resets the tab index to 0 once it exceeds 2.
 */
package dev.bridge.companion

import androidx.compose.runtime.MutableIntState

fun resetTabIfOutOfRange(tab: MutableIntState) {
    if (tab.intValue > 2) tab.intValue = 0
}
