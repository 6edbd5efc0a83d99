/*
 * Stand-in for the phone, as a console: Robolectric hosts the app (see Phone) and each line typed
 * on standard input is one act of the user or of the system. The screen is printed after each.
 *   mvn -q test-compile exec:java
 */
package dev.bridge.companion.host

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

object PhoneHost {
    const val HELP = "commands: screen | tap TEXT | type LABEL TEXT | back | wait SECONDS | pick PATH [PATH...] | cancel | " +
        "scan TEXT | notify APP TITLE [| TEXT] | unnotify KEY | play APP TITLE [| ARTIST] | restart | quit"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore().run(ConsoleSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric's main thread is not a daemon: without this exec:java would wait forever.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a test (Surefire's includes don't match it): the console's session inside Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ConsoleSession {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun session() {
        val phone = Phone(compose)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        phone.start()
        show(phone)
        println(PhoneHost.HELP)
        while (true) {
            // While nobody types, time passes and the app keeps running.
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: run { phone.wait(0.05); null } ?: continue
            val words = line.split(" ", limit = 2)
            val rest = words.getOrElse(1) { "" }
            try {
                when (words[0]) {
                    "" -> continue
                    "quit" -> break
                    "screen" -> Unit
                    "tap" -> phone.tap(rest)
                    "type" -> rest.split(" ", limit = 2).let { phone.type(it[0].replace('_', ' '), it.getOrElse(1) { "" }) }
                    "back" -> phone.back()
                    "wait" -> phone.wait(rest.toDoubleOrNull() ?: 1.0)
                    "pick" -> phone.pick(rest.split(" ").filter(String::isNotEmpty).map { File(it).absoluteFile })
                    "scan" -> phone.scan(rest)
                    "notify" -> rest.split(" ", limit = 2).let { (app, text) -> phone.notify(app, text.substringBefore(" | "), text.substringAfter(" | ", "")) }
                    "unnotify" -> phone.removeNotification(rest)
                    "play" -> rest.split(" ", limit = 2).let { (app, text) -> phone.playMedia(app, text.substringBefore(" | "), text.substringAfter(" | ", "")) }
                    "cancel" -> phone.cancelPick()
                    "restart" -> phone.restart()
                    else -> { println(PhoneHost.HELP); continue }
                }
                show(phone)
            } catch (error: Throwable) {
                println("error: ${error.message?.lineSequence()?.firstOrNull()}")
            }
        }
        phone.stop()
    }

    private fun show(phone: Phone) {
        println("---- screen ----")
        print(phone.screen())
        phone.started.forEach { println("started: ${Phone.describe(it)}") }
        phone.started.clear()
        phone.allowed.forEach { println("allowed: $it") }
        phone.allowed.clear()
        phone.pickerOpen?.let { println("picker open: $it (answer with pick PATH... or cancel)") }
        phone.toast()?.let { println("toast: $it") }
        phone.listener?.get()?.activeNotifications?.forEach { println("notification: ${it.key}") }
        println("----")
    }
}
