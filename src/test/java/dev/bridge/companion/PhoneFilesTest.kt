/*
 * Lets the paired computer browse a folder shared from the phone and fetch files from it. The
 * computer sends text commands, and the phone answers each with a phoneFiles message of entries, a
 * paging offset, or an error.
 */
package dev.bridge.companion

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneFilesTest : PhoneAndComputerTest() {

    /**
     * Sends a command and returns the next phoneFiles reply, skipping any other messages in
     * between.
     */
    private fun list(command: String): JSONObject {
        peer.command(command)
        return peer.next("phoneFiles").payload
    }

    /**
     * Returns the opaque id of the named entry. Later ls and fetch commands take that id, not the
     * name.
     */
    private fun JSONObject.entry(name: String) = getJSONArray("entries").let { entries ->
        (0 until entries.length()).map(entries::getJSONObject).first { it.getString("name") == name }.getString("id")
    }

    @Test
    fun theComputerBrowsesPagesAndFoldersAndTakesAFile() {
        val shared = Files.createTempDirectory("shared").toFile()
        (1..65).forEach { File(shared, "photo%02d.jpg".format(it)).writeText("photo $it") }
        File(shared, "trip").mkdirs()
        File(shared, "trip/map.txt").writeText("north")
        phone.pairWith(peer)
        phone.tap("Settings")
        phone.tap("Phone files")
        phone.pick(listOf(shared))
        val first = list("ls")
        // 65 photos plus the trip folder make 66 entries. The first page holds 60 and continues at
        // offset 60, and the second holds the remaining 6 with -1 for no further page.
        assertEquals(60 to 60, first.getJSONArray("entries").length() to first.getInt("nextOffset"))
        val second = list("ls / 60")
        assertEquals(6 to -1, second.getJSONArray("entries").length() to second.getInt("nextOffset"))
        val trip = list("ls ${second.entry("trip")}")
        peer.command("fetch ${trip.entry("map.txt")}")
        assertTrue(phone.waitFor(20.0) { File(peer.folder, "map.txt").isFile })
        assertEquals("north", File(peer.folder, "map.txt").readText())
        // A new listing replaces the ids of the previous one, so an id from the first listing is
        // then refused as expired.
        val old = first.entry("photo01.jpg")
        list("ls")
        peer.command("fetch $old")
        assertEquals("File expired. Refresh the browser.", peer.next("phoneFiles").payload.getString("error"))
        phone.tap("Stop sharing folder")
        assertEquals("Choose a shared folder in Bridge on Android: Settings → Phone files.", list("ls").getString("error"))
    }
}
