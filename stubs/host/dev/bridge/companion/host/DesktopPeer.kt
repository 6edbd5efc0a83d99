/*
 * Stand-in for the desktop program, the computer half of Bridge. A TLS server on loopback with its
 * own self-signed certificate (made by the JDK's keytool): it prints its pairing link, approves a
 * first pairing by its token and later connections by the deviceID and credential it kept, refuses
 * others, reports this machine's own facts as device info, prints every message it gets and sends
 * what is typed on its input. It does its side's real work: it writes files the phone sends into a
 * folder and checks their size and sha256 hash, sends a given file, and sends the speed probe.
 * It speaks the app's own wire format (Message, encodeBinaryChunk).
 *   mvn -q test-compile exec:java -Dexec.mainClass=dev.bridge.companion.host.DesktopPeer [-Dexec.args="PORT FOLDER"]
 */
package dev.bridge.companion.host

import dev.bridge.companion.DirectSession
import dev.bridge.companion.Message
import dev.bridge.companion.encodeBinaryChunk
import dev.bridge.companion.payload
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class DesktopPeer(port: Int = 0, val folder: File = File("received"), private val log: (String) -> Unit = ::println) {
    private val password = "bridge-desktop".toCharArray()
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        val file = Files.createTempDirectory("bridge-desktop").resolve("identity.p12").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "bridge",
            "-dname", "CN=Bridge desktop", "-validity", "365", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password)).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        file.inputStream().use { load(it, password) }
    }
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("bridge").encoded)
        .joinToString("") { "%02x".format(it) }
    private val token = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    private val server = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }.keyManagers, null, null)
    }.serverSocketFactory.createServerSocket(port, 4, InetAddress.getLoopbackAddress()) as SSLServerSocket
    val name: String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("computer").take(80)
    val link = "bridge://pair?host=127.0.0.1&port=${server.localPort}&fingerprint=$fingerprint&token=${encode(token)}" +
        "&name=${encode(name)}&service=${encode("Bridge on $name")}&platform=${encode(System.getProperty("os.name"))}"

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Every message received, for whoever drives this peer from code. */
    val messages = LinkedBlockingQueue<Message>()
    private val approved = ConcurrentHashMap<String, String>()
    @Volatile private var output: OutputStream? = null
    @Volatile private var client: Socket? = null
    @Volatile var refuseOffers = false
    @Volatile var binary = true
    private var mediaSession = ""
    private class Receiving(val name: String, val size: Long, val hash: String, val part: File, var received: Long = 0)
    private val receiving = ConcurrentHashMap<String, Receiving>()
    private val sending = ConcurrentHashMap<String, File>()

    init {
        folder.mkdirs()
        thread(isDaemon = true, name = "desktop-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "desktop-connection") { serve(socket) }
            }
        }
    }

    fun close() {
        runCatching { client?.close() }
        server.close()
    }

    /** Closes the phone's connection, as when the computer sleeps or the network drops. */
    fun drop() { runCatching { client?.close() } }

    private fun serve(socket: Socket) {
        socket.use {
            val input = socket.getInputStream().buffered()
            val hello = Message.read(input) ?: return
            messages.add(hello)
            log("< ${describe(hello)}")
            val body = hello.payload
            val deviceID = body.optString("deviceID")
            val credential = body.optString("credential")
            val accepted = if (body.optString("token").isNotEmpty()) body.optString("token") == token && deviceID.isNotEmpty() && credential.isNotEmpty()
                else approved[deviceID]?.let { it == credential } == true
            val out = socket.getOutputStream()
            if (!accepted) {
                synchronized(this) { out.write(Message("refused", payload("reason" to "This computer does not know this phone. Pair again.")).encode()) }
                log("refused ${body.optString("name")}")
                return
            }
            approved[deviceID] = credential
            synchronized(this) {
                output = out
                client = socket
            }
            send(Message("welcome", payload("name" to name, "binaryChunks" to binary, "receiverProgress" to true,
                "notificationReplies" to true, "speedCheck" to true, "deviceInfo" to deviceInfo())))
            log("approved ${body.optString("name")}")
            while (true) {
                val message = runCatching { Message.read(input) }.getOrNull() ?: break
                log("< ${describe(message)}")
                runCatching { handle(message) }.onFailure { log("error: ${it.message}") }
                messages.add(message)
            }
            log("phone disconnected")
        }
    }

    private fun describe(message: Message): String {
        val shown = JSONObject(message.payload.toString())
        listOf("data", "appIconPNG").forEach { key -> if (shown.has(key)) shown.put(key, "(${shown.optString(key).length} chars)") }
        if (message.type == "_binaryChunk") shown.put("data", "(${(message.payload.get("data") as ByteArray).size} bytes)")
        return "${message.type} $shown"
    }

    fun send(message: Message) {
        val out = output ?: return log("no phone connected")
        synchronized(this) { out.write(message.encode()); out.flush() }
    }

    private fun sendRaw(frame: ByteArray) {
        val out = output ?: return
        synchronized(this) { out.write(frame); out.flush() }
    }

    /** This machine's facts; nothing is made up. */
    private fun deviceInfo(): JSONObject {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val root = File("/")
        val supplies = File("/sys/class/power_supply").listFiles().orEmpty()
        val battery = supplies.firstOrNull { it.name.startsWith("BAT") }
        // The mains adapter's own online state where the system has one; without one, no battery means mains.
        val mains = supplies.firstOrNull { runCatching { File(it, "type").readText().trim() == "Mains" }.getOrDefault(false) }
        val product = runCatching { File("/sys/class/dmi/id/product_name").readText().trim() }.getOrDefault("")
        val chip = runCatching { File("/proc/cpuinfo").readLines().first { it.startsWith("model name") }.substringAfter(":").trim() }
            .getOrDefault(System.getProperty("os.arch"))
        return payload(
            "model" to product.ifEmpty { name }, "os" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}", "chip" to chip,
            "cores" to Runtime.getRuntime().availableProcessors(), "memoryTotal" to os.totalMemorySize,
            "storageTotal" to root.totalSpace, "storageFree" to root.usableSpace,
            "batteryPresent" to (battery != null),
            "battery" to battery?.let { runCatching { File(it, "capacity").readText().trim().toInt() }.getOrNull() },
            "charging" to (battery?.let { runCatching { File(it, "status").readText().trim() == "Charging" }.getOrNull() } == true),
            "onAC" to (mains?.let { runCatching { File(it, "online").readText().trim() == "1" }.getOrNull() } ?: (battery == null)),
        )
    }

    private fun handle(message: Message) {
        val body = message.payload
        when (message.type) {
            "fileOffer" -> {
                val id = body.getString("transferID")
                if (refuseOffers) return send(Message("fileReject", payload("transferID" to id, "reason" to "Refused on the computer")))
                val name = File(body.getString("name")).name
                receiving[id] = Receiving(name, body.getLong("size"), body.getString("hash"), File(folder, "$name.part").apply { delete() })
                send(Message("fileAccept", payload("transferID" to id)))
            }
            "fileChunk" -> receive(body.getString("transferID"), Base64.getDecoder().decode(body.getString("data")))
            "_binaryChunk" -> receive(body.getString("transferID"), body.get("data") as ByteArray)
            "fileComplete" -> receiving.remove(body.getString("transferID"))?.let { file ->
                val hash = MessageDigest.getInstance("SHA-256").digest(file.part.readBytes()).joinToString("") { "%02x".format(it) }
                val error = when {
                    file.part.length() != file.size -> "Size does not match"
                    hash != file.hash -> "Hash does not match"
                    else -> null
                }
                if (error == null) file.part.renameTo(File(folder, file.name)) else file.part.delete()
                log(if (error == null) "saved ${File(folder, file.name)}" else "failed ${file.name}: $error")
                send(Message("fileResult", payload("transferID" to body.getString("transferID"), "ok" to (error == null), "error" to error)))
            }
            "fileCancel" -> receiving.remove(body.getString("transferID"))?.part?.delete()
            "fileAccept" -> sending.remove(body.getString("transferID"))?.let { file -> thread { sendFile(body.getString("transferID"), file) } }
            "fileReject" -> sending.remove(body.getString("transferID"))
            "media" -> mediaSession = body.optString("sessionID")
            // Joined to the phone's hotspot, the computer answers on the discovery port with its own port.
            "directOffer" -> DatagramSocket().use { socket ->
                val reply = payload("type" to "bridgeDirectV1", "sessionID" to body.getString("sessionID"), "port" to server.localPort).toString().toByteArray()
                socket.send(DatagramPacket(reply, reply.size, InetAddress.getLoopbackAddress(), DirectSession.DISCOVERY_PORT))
            }
            "speedProbeRequest" -> thread {
                val chunk = ByteArray(256 * 1024).also { SecureRandom().nextBytes(it) }
                for (sequence in 0 until body.getLong("size") / chunk.size) sendRaw(encodeBinaryChunk(body.getString("id"), sequence, chunk))
            }
        }
    }

    private fun receive(id: String, data: ByteArray) {
        val file = receiving[id] ?: return
        file.part.appendBytes(data)
        file.received += data.size
        send(Message("fileProgress", payload("transferID" to id, "bytes" to file.received)))
    }

    private var lastOffer: Pair<Message, File>? = null

    private fun offer(file: File) {
        val id = UUID.randomUUID().toString()
        val hash = MessageDigest.getInstance("SHA-256").let { digest ->
            FileInputStream(file).use { input ->
                val buffer = ByteArray(1 shl 20)
                while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        sending[id] = file
        val message = Message("fileOffer", payload("transferID" to id, "name" to file.name, "size" to file.length(), "hash" to hash))
        lastOffer = message to file
        send(message)
    }

    private fun sendFile(id: String, file: File) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(if (binary) 256 * 1024 else 32 * 1024)
            var sequence = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (binary) sendRaw(encodeBinaryChunk(id, sequence++, buffer, read))
                else send(Message("fileChunk", payload("transferID" to id, "sequence" to sequence++, "data" to Base64.getEncoder().encodeToString(buffer.copyOf(read)))))
            }
        }
        send(Message("fileComplete", payload("transferID" to id)))
    }

    /** One typed command; see HELP. */
    fun command(line: String) {
        val parts = line.trim().split(" ", limit = 2)
        val rest = parts.getOrElse(1) { "" }
        val words = rest.split(" ")
        when (parts[0]) {
            "" -> Unit
            "text" -> send(Message("clipboard", payload("text" to rest)))
            "link" -> send(Message("link", payload("url" to rest)))
            "info" -> send(Message("deviceInfo", deviceInfo()))
            "send" -> offer(File(rest))
            "again" -> lastOffer?.let { (message, file) -> sending[message.payload.getString("transferID")] = file; send(message) }
            "chunks" -> binary = rest != "text"
            "refuse" -> refuseOffers = rest != "off"
            "dismiss" -> send(Message("notificationDismiss", payload("key" to rest)))
            "action" -> send(Message("notificationAction", payload("key" to words[0], "actionID" to words.getOrElse(1) { "" })))
            "reply" -> rest.split(" ", limit = 3).let { send(Message("notificationReply", payload("key" to it[0], "actionID" to it.getOrElse(1) { "" }, "text" to it.getOrElse(2) { "" }))) }
            "media" -> send(Message("mediaCommand", payload("sessionID" to mediaSession, "action" to rest)))
            "ring" -> send(Message("ring", payload("on" to (rest != "off"))))
            "torch" -> send(Message("torch", payload("on" to (rest != "off"))))
            "ls" -> send(Message("phoneFilesList", payload("requestID" to UUID.randomUUID().toString(), "folder" to words[0].removePrefix("/"), "offset" to (words.getOrNull(1)?.toIntOrNull() ?: 0))))
            "fetch" -> send(Message("phoneFilesFetch", payload("requestID" to UUID.randomUUID().toString(), "id" to rest)))
            "drop" -> drop()
            "link?" -> log(link)
            else -> log(HELP)
        }
    }

    companion object {
        const val HELP = "commands: text T | link URL | info | send PATH | again (the last offer once more) | chunks binary|text | refuse on|off | dismiss KEY | " +
            "action KEY ID | reply KEY ID TEXT | media play|pause|next|previous|volumeUp|volumeDown | ring on|off | torch on|off | " +
            "ls [FOLDER_ID|/ [OFFSET]] | fetch FILE_ID | drop | link? | quit"

        @JvmStatic
        fun main(args: Array<String>) {
            val peer = DesktopPeer(args.getOrNull(0)?.toInt() ?: 47800, File(args.getOrElse(1) { "received" }))
            println("Bridge desktop stand-in, fingerprint ${peer.fingerprint}")
            println("pairing link: ${peer.link}")
            println(HELP)
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine() ?: break
                if (line.trim() == "quit") break
                runCatching { peer.command(line) }.onFailure { println("error: ${it.message}") }
            }
            peer.close()
        }
    }
}
