package dev.bridge.companion

// Finished transfers sort after the ones still in progress.
class TransferStatusOrder : Comparator<Transfer> {
    override fun compare(a: Transfer, b: Transfer): Int {
        // Any other status, including unknown strings, counts as in progress; ties return 0.
        val aDone = if (a.status in listOf("Complete", "Cancelled", "Failed")) 1 else 0
        val bDone = if (b.status in listOf("Complete", "Cancelled", "Failed")) 1 else 0
        return compareValues(aDone, bDone)
    }
}
