/*
 * Hosts a single WebView that loads a local HTML page and gives it two JavaScript bridges: one for
 * small text files in the app's private files directory, and one for UDP messaging with a device.
 * Page code calls the bridge methods by name, and each bridge answers asynchronously by evaluating
 * a global callback in the page, such as onLoadData or onUdpStatus, with a JSON object whose "r"
 * field reports the outcome. The bridges reach the WebView through the companion's static
 * references, so onCreate must set them before any reply can be delivered. The UDP bridge owns one
 * socket that carries every send and also feeds a background receive loop.
 */
package com.zenbevo.egcsPad

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import tordeno.byteutil.getAsInt
import tordeno.byteutil.setAsInt
import tordeno.byteutil.setAsShort

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    //######################################################################
    companion object {
        /**
         * Set in onCreate. The nested bridge classes are not inner, so they reach the activity and
         * WebView only through these static fields, and every reply uses a null-safe call, so a
         * reply made while these are unset is dropped without error.
         */
        var mContext : Context? = null
        var mWvMain: WebView? = null


    }

    // egcs device ip
    var mIp_egcs: String = ""

    // The UdpIO bridge of this activity; onDestroy closes its socket.
    lateinit var mUdpIO: WebBridge_UdpIO

    //######################################################################
    var lastTimeBackPressed : Long = 0  //제일 처음에 백버튼 누른 시간 저장 변수

    /**
     * Settings and bridges are configured before loadUrl so that the page's scripts find fileIO
     * and UdpIO when they first run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Enable Chrome DevTools
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        mContext = this

        wv_main.settings.javaScriptEnabled = true  // js 활성
        wv_main.settings.setPluginState(WebSettings.PluginState.ON);
        wv_main.settings.setAllowFileAccess(true);
        wv_main.settings.setAllowContentAccess(true);

        // The page is loaded from a file URL, and these settings let its scripts read other file
        // URLs and make requests to other origins.
        wv_main.settings.setAllowFileAccessFromFileURLs(true);
        wv_main.settings.setAllowUniversalAccessFromFileURLs(true);

        wv_main.settings.setJavaScriptCanOpenWindowsAutomatically(true);

        wv_main.settings.setBuiltInZoomControls(false);
        wv_main.settings.setSupportZoom(false);
        wv_main.settings.setSupportMultipleWindows(false);

        wv_main.settings.setLoadsImagesAutomatically(true);

        wv_main.getSettings().setUseWideViewPort(true)											// 넓은 view 사용 설정
        wv_main.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);						// no cache
        wv_main.settings.domStorageEnabled = true					// 로컬스토리지 지원


        // An empty client keeps link navigation inside this WebView instead of handing it to an
        // external browser.
        wv_main.setWebViewClient(object : WebViewClient() {})

        wv_main.addJavascriptInterface( WebBridge_fileIO(), "fileIO")			// javascript 인터페이스추가, javascript 상에서 APP 에갈때 필요
        mUdpIO = WebBridge_UdpIO()
        // Kept in a field so that onDestroy can close its socket; the file bridge needs no such
        // handle.
        wv_main.addJavascriptInterface( mUdpIO, "UdpIO")			// javascript 인터페이스추가, javascript 상에서 APP 에갈때 필요

        wv_main.loadUrl("file:///android_asset/www/index.html")

        mWvMain = wv_main

    }

    override fun onDestroy() {
        // Closing the socket makes the blocked receive in the UDP loop throw SocketException, and
        // the loop treats that as its signal to stop.
        mUdpIO.mUdpSocket.close()
        super.onDestroy()
    }

    /**
     * Two presses within 1500 ms exit. A press at 10000 ms stores that time, and a second press at
     * 11200 ms is 1200 ms later, so the activity finishes. A second press at 12000 ms is 2000 ms
     * later, so it only shows the toast again and becomes the new first press.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastTimeBackPressed < 1500) {
            finish()
            return
        }
        lastTimeBackPressed = System.currentTimeMillis()
        Toast.makeText(this, "'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show()
    }


    //######################################################################
    class WebBridge_fileIO {
        /**
         * Resolves fileName against the canonical files directory and accepts the result only if
         * it lies strictly below that directory. "notes.json" and "a/b.json" pass, while "../x"
         * resolves outside and "" or "." resolve to the directory itself, which lacks the trailing
         * separator. Each rejected name throws IOException, which every caller reports as an "err"
         * result.
         */
        private fun pathInFilesDir(fileName: String): String {
            val base = File(mContext?.filesDir.toString()).canonicalFile
            val target = File(base, fileName).canonicalFile
            if (!target.path.startsWith(base.path + File.separator)) {
                throw IOException("invalid file name: $fileName")
            }
            return target.path
        }

        /**
         * JavaScript interface methods run on a WebView background thread, while
         * evaluateJavascript must run on the main thread, so each reply is posted with
         * Dispatchers.Main. The page receives onRemoveData with r "ok" after the delete call, or r
         * "err" with a message when the file is absent or the path is rejected.
         */
        @JavascriptInterface
        fun removeData(fileName:String)
        {
        try {
            val filePath = pathInFilesDir(fileName);
            val myFile = File(filePath);
            if(myFile.exists())
            {
                myFile.delete()
                println("delete $filePath")
                GlobalScope.launch(Dispatchers.Main) {
                    val retobj = JSONObject()
                    retobj.put("r", "ok")
                    mWvMain?.evaluateJavascript("onRemoveData(" + retobj.toString() + ")", null)
                }
            }
            else
            {
                println("not exist $filePath")
                GlobalScope.launch(Dispatchers.Main) {
                    val retobj = JSONObject()
                    retobj.put("r", "err")
                    retobj.put("m", "not exist $filePath")
                    mWvMain?.evaluateJavascript("onRemoveData(" + retobj.toString() + ")", null)
                }
            }

        }
        catch (err:Exception)
        {
            GlobalScope.launch(Dispatchers.Main) {
                val retobj = JSONObject()
                retobj.put("r", "err")
                retobj.put("m", err.toString())
                mWvMain?.evaluateJavascript("onRemoveData(" + retobj.toString() + ")", null)
            }
        }

        }

        /**
         * Sends onLoadData with the file content in "d", or r "err" with m "not exist" when the
         * file is missing; only IOException is caught and reported here.
         */
        @JavascriptInterface
        fun loadData(fileName:String) {

            try {
                val filePath = pathInFilesDir(fileName);
                val file = File(filePath);
                if(file.exists())
                {
                    val reader : BufferedReader = BufferedReader(FileReader(filePath))

                    var allTxt : String = ""
                    while (true) {
                        var line = reader.readLine()
                        if(line == null )
                            break
                        // readLine strips line terminators, so lines are joined without
                        // separators: a file holding "a", a newline, then "b" comes back as "ab".
                        allTxt += line
                    }
                    reader.close()

                    println(allTxt)

                    val retobj = JSONObject();
                    retobj.put("r", "ok");
                    // The content goes in as a JSON string value, which toString escapes before it
                    // is spliced into the script text.
                    retobj.put("d",allTxt);

                    GlobalScope.launch(Dispatchers.Main) {
                        mWvMain?.evaluateJavascript("onLoadData(" + retobj.toString() + ")", null)
                    }

                }
                else
                {
                    GlobalScope.launch(Dispatchers.Main) {
                        val retobj = JSONObject()
                        retobj.put("r", "err")
                        retobj.put("m", "not exist")
                        mWvMain?.evaluateJavascript("onLoadData(" + retobj.toString() + ")", null)
                    }

                }
            } catch (e: IOException) {
                e.printStackTrace()

                GlobalScope.launch(Dispatchers.Main) {
                    val retobj = JSONObject()
                    retobj.put("r", "err")
                    retobj.put("m", e.toString())
                    mWvMain?.evaluateJavascript("onLoadData(" + retobj.toString() + ")", null)
                }
            }
        }

        /**
         * Writes only new files. An existing file is left untouched and reported with r "skip", a
         * new one is written in full and reported "ok", and any exception, including a rejected
         * path, yields r "err" with the exception text; each result goes through onSaveData.
         */
        @JavascriptInterface
        fun saveData(fileName:String, data:String) {

            println(fileName)
            println(data)

            try {
                val filePath = pathInFilesDir(fileName);
                val retobj = JSONObject();

                val file = File(filePath);
                if(file.exists())
                {
                    println("file already exist skip writing")

                    retobj.put("r", "skip");

                }
                else
                {
                    val bw = BufferedWriter(FileWriter(filePath, false))
                    bw.write(data);
                    bw.close();
                    println("success write $filePath")

                    retobj.put("r", "ok");

                }


                // retobj is fully built before launch, so the coroutine sends whichever of "skip"
                // or "ok" the branch above chose.
                GlobalScope.launch(Dispatchers.Main) {
                    mWvMain?.evaluateJavascript("onSaveData(" + retobj.toString() + ")", null)
                }


            } catch (e: Exception) {

                e.printStackTrace()

                val retobj = JSONObject();
                retobj.put("r", "err");
                retobj.put("m",e.toString() );

                GlobalScope.launch(Dispatchers.Main) {
                    mWvMain?.evaluateJavascript("onSaveData(" + retobj.toString() + ")", null)
                }


            }

        }
    }
    //######################################################################
    class WebBridge_UdpIO {

        /**
         * Created without a specific port, so the system picks a local port. Datagrams sent from
         * it carry that port, and the receive loop listens on this same socket.
         */
        val mUdpSocket = DatagramSocket();

        init {
            // receive blocks, so the loop runs on the IO dispatcher until the activity's
            // onDestroy closes the socket.
            GlobalScope.launch(Dispatchers.IO) {
                while (true)
                {
                    // A fresh 1024-byte buffer is used for each datagram; the socket cuts longer
                    // datagrams to this length.
                    var buff : ByteArray = ByteArray(1024);
                    val packet : DatagramPacket = DatagramPacket(buff,buff.size)
                    // A SocketException on a closed socket ends the loop; any other
                    // SocketException is rethrown out of the coroutine.
                    try { mUdpSocket.receive(packet) } catch (e: SocketException) { if (mUdpSocket.isClosed) break; throw e }
                    println("receive data")
                    for (iter in packet.data)
                    {
                        print("${iter}, ")
                    }
                    println("<--------------->")
                    // Reading the bytes as unsigned keeps values 128 to 255 positive, so the code
                    // byte 0xA6 compares below as 166 instead of -90.
                    val revData = packet.data.toUByteArray()

                    // Offsets 0 to 3 hold the header and offsets 4 to 7 a chip id, both read by
                    // getAsInt.
                    val header = getAsInt(revData, 0)
                    val chip_id = getAsInt(revData, 4)
                    println("header : ${header}")
                    println("chip id : ${chip_id}")

                    // Only datagrams with this header value are parsed further; others are printed
                    // and skipped. Bytes 8 to 12 then carry code, status, index, size and count.
                    if( header == 20200519 ){
                        val code = revData[8].toInt()
                        val fsm_status =revData[9].toInt()
                        val index =revData[10].toInt()
                        val size =revData[11].toInt()
                        val count =revData[12].toInt()

                        println("code ${code} , status : ${fsm_status}, index : ${index} , size : ${size} ,count : ${count}")

                        // Only code 0xA6 reaches the page, as onUdpStatus with the count and fsm
                        // values; index and size are only logged.
                        if( code == 0xA6 ){
                            val retData = JSONObject()
                            retData.put("count",count)
                            retData.put("fsm",fsm_status)
                            GlobalScope.launch(Dispatchers.Main) {
                                mWvMain?.evaluateJavascript("onUdpStatus(" + retData.toString() + ")", null)
                            }
                        }

                    }

                }
            }
        }


        /**
         * Each integer in the array is truncated to its low 8 bits, so 256 becomes 0 and -1
         * becomes 255, and only as many bytes as the array holds are sent. An array with more than
         * 256 entries throws on indexing, and malformed JSON throws JSONException.
         */
        @JavascriptInterface
        //data must array type , "[1,2,3,4,5]"
        fun sendRawData(ipAddress:String, port:Int, data:String ){
            val arrayData = JSONArray(data);
            // getByName accepts a literal address or a host name; a name lookup blocks the calling
            // bridge thread.
            val ipAddr = InetAddress.getByName(ipAddress);

            val sendData = UByteArray(256)
            for ( i in 0 until arrayData.length() )
            {
                sendData[i]=arrayData.getInt(i).toUByte()
            }
            val dataCopy = sendData.toByteArray()

            val dpData = DatagramPacket(dataCopy,arrayData.length(),ipAddr,port)
            mUdpSocket.send(dpData)
        }

        /**
         * Sends an 18-byte packet cut from a zero-filled buffer: the header constant at offsets 0
         * to 3, command 0x11 at 4, count written as a short from offset 5, and zeros up to byte
         * 17.
         */
        @JavascriptInterface
        fun sendPacket_start(ipAddress:String, port:Int, count:Int) {
            val ipAddr = InetAddress.getByName(ipAddress);

            val sendData = UByteArray(256)
            setAsInt(sendData, 0, 20200519);
            sendData[4] = 0x11u;
            setAsShort(sendData, 5, count);
            val dataCopy = sendData.toByteArray()
            val dpData = DatagramPacket(dataCopy,18,ipAddr,port)
            mUdpSocket.send(dpData)
        }

        /**
         * Same 18-byte frame with command 18 (0x12) and no count, so bytes 5 onward stay zero.
         */
        @JavascriptInterface
        fun sendPacket_stop(ipAddress:String, port:Int) {
            val ipAddr = InetAddress.getByName(ipAddress);
            val sendData = UByteArray(256)
            setAsInt(sendData, 0, 20200519);
            sendData[4] = 18u;

            val dataCopy = sendData.toByteArray()
            val dpData = DatagramPacket(dataCopy,18,ipAddr,port)
            mUdpSocket.send(dpData)
        }

        /**
         * Same 18-byte frame with command 6 and no count.
         */
        @JavascriptInterface
        fun sendPacket_update_status(ipAddress:String, port:Int) {
            val ipAddr = InetAddress.getByName(ipAddress);
            val sendData = UByteArray(256)
            setAsInt(sendData, 0, 20200519);
            sendData[4] = 6u;

            val dataCopy = sendData.toByteArray()
            val dpData = DatagramPacket(dataCopy,18,ipAddr,port)
            mUdpSocket.send(dpData)
        }


        /**
         * The save, load and reboot senders differ only in the command byte, 0x13, 0x14 and 0x15,
         * which each passes to sendPacket_command along with count.
         */
        @JavascriptInterface
        fun sendPacket_saveConfig(ipAddress:String, port:Int, count:Int) {
            sendPacket_command(ipAddress, port, 0x13u, count)
        }

        @JavascriptInterface
        fun sendPacket_loadConfig(ipAddress:String, port:Int, count:Int) {
            sendPacket_command(ipAddress, port, 0x14u, count)
        }

        @JavascriptInterface
        fun sendPacket_reboot(ipAddress:String, port:Int, count:Int) {
            sendPacket_command(ipAddress, port, 0x15u, count)
        }

        // The start packet's 18-byte layout with another command byte, count as a short at 5.
        private fun sendPacket_command(ipAddress:String, port:Int, command:UByte, count:Int) {
            val ipAddr = InetAddress.getByName(ipAddress);
            val sendData = UByteArray(256)
            setAsInt(sendData, 0, 20200519);
            sendData[4] = command;
            setAsShort(sendData, 5, count);
            val dataCopy = sendData.toByteArray()
            val dpData = DatagramPacket(dataCopy,18,ipAddr,port)
            mUdpSocket.send(dpData)
        }



    }

}
