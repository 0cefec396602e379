package com.zenbevo.egcsPad

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EgcsDevice

/**
 * The README's start command: the real MainActivity under Robolectric, with the page's part played
 * from standard input, one bridge call a line ("fileIO.saveData notes.txt hello"; the last argument
 * takes the rest of the line). After each line it prints the JavaScript that the app runs on the
 * page, waiting up to 500 ms for it. The egcs device stand-in listens on 127.0.0.1, port -Degcs.port.
 * Not a test: surefire's name patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class PadConsole {
    @Test
    fun run() {
        val device = EgcsDevice(System.getProperty("egcs.port", "9000").toInt()).start()
        println("egcs device stand-in on 127.0.0.1:${device.port}")
        println("usage: one line a call: <bridge>.<method> <arguments separated by spaces>")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.wv_main))
        var last: String? = null
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            try {
                val name = line.substringBefore(' ')
                val bridge = webView.getJavascriptInterface(name.substringBefore('.'))
                val method = bridge.javaClass.methods.first { it.name == name.substringAfter('.') }
                val args = line.substringAfter(' ', "").split(' ', limit = method.parameterCount)
                method.invoke(bridge, *method.parameterTypes.mapIndexed { i, type ->
                    if (type == Int::class.java) args[i].toInt() else args[i]
                }.toTypedArray())
            } catch (e: Exception) {
                println("error: ${e.cause ?: e}")
            }
            val end = System.currentTimeMillis() + 500
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val js = webView.lastEvaluatedJavascript
                if (js !== last) { println(js); last = js; break }
                Thread.sleep(10)
            }
        }
        device.close()
    }
}
