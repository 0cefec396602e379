/*
 * These Robolectric tests call MainActivity's JavaScript bridges directly, as the page would. They
 * then read the script the activity evaluates on the WebView as its answer. The tests cover which
 * page loads, how pressing back leaves the app, and saving, loading and removing files in
 * filesDir. JUnit builds a new instance of the class for each test, so every test starts with its
 * own fully set-up activity. Each bridge call must be followed by reply() to collect the answer.
 */
package com.zenbevo.egcsPad

import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.findViewById<WebView>(R.id.wv_main))
    /**
     * The cast throws ClassCastException if whatever is registered under "fileIO" is some other
     * type.
     */
    private val fileIO = webView.getJavascriptInterface("fileIO") as MainActivity.WebBridge_fileIO

    /**
     * Bridge answers are posted to the main looper, so idling it runs them first; if a call posted
     * nothing, this returns the previous script.
     */
    private fun reply(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return webView.lastEvaluatedJavascript
    }

    @Test
    fun startLoadsOwnPageWithBothBridges() {
        assertEquals("file:///android_asset/www/index.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("UdpIO") is MainActivity.WebBridge_UdpIO)
        val page = activity.assets.open("www/index.html").bufferedReader().readText()
        // Replies call these page functions by name, so each must be defined in the bundled page.
        for (reply in listOf("onSaveData", "onLoadData", "onRemoveData", "onUdpStatus")) {
            assertTrue(reply, page.contains("function $reply("))
        }
    }

    @Test
    fun backTwiceWithin1500msLeaves() {
        activity.onBackPressed()
        assertEquals("'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Moving the recorded press back 1600 ms puts the next press outside the 1500 ms window,
        // so it acts as a first press again; the third press falls inside the window and finishes.
        activity.lastTimeBackPressed -= 1600
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveWritesNewFileOnlyInsideFilesFolder() {
        fileIO.saveData("notes.txt", "a\nb")
        assertEquals("""onSaveData({"r":"ok"})""", reply())
        assertEquals("a\nb", File(activity.filesDir, "notes.txt").readText())
        // An existing file is not overwritten: the answer is "skip" and the content stays "a\nb".
        fileIO.saveData("notes.txt", "other")
        assertEquals("""onSaveData({"r":"skip"})""", reply())
        assertEquals("a\nb", File(activity.filesDir, "notes.txt").readText())
        for (name in listOf("../x", "")) {
            fileIO.saveData(name, "other")
            assertTrue(name, reply().startsWith("""onSaveData({"r":"err","m":"""))
        }
        assertFalse(File(activity.filesDir.parentFile, "x").exists())
    }

    @Test
    fun loadJoinsLinesOrAnswersNotExist() {
        File(activity.filesDir, "notes.txt").writeText("a\nb\n")
        fileIO.loadData("notes.txt")
        // The file "a\nb\n" comes back as "ab": lines are joined with no separator.
        assertEquals("""onLoadData({"r":"ok","d":"ab"})""", reply())
        fileIO.loadData("missing.txt")
        assertEquals("""onLoadData({"r":"err","m":"not exist"})""", reply())
    }

    @Test
    fun removeDeletesOrAnswersNotExist() {
        val file = File(activity.filesDir, "notes.txt").apply { writeText("a") }
        fileIO.removeData("notes.txt")
        assertEquals("""onRemoveData({"r":"ok"})""", reply())
        assertFalse(file.exists())
        fileIO.removeData("notes.txt")
        // Only the prefix is compared because the message goes on after "not exist ".
        assertTrue(reply().startsWith("""onRemoveData({"r":"err","m":"not exist """))
    }
}
