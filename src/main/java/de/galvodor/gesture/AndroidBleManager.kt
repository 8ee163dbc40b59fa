/*
 * Turns blocking BLE calls into messages for a background looper and waits for their answers. Each
 * request method posts a numbered message to BackgroundBleManager on its own thread, stores a
 * CompletableFuture keyed by device address, and blocks on it. CallbackHandler, on a second
 * thread, decodes result messages and completes the matching future, or forwards notifications and
 * scan events. The threads start on demand in connect or scan, and stop once no connection or scan
 * remains.
 */
package de.galvodor.gesture

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class AndroidBleManager(val context: Context) : InternalBleManager() {
    private var mHandlerThread: HandlerThread? = null
    private var mHandler: Handler? = null
    private var backgroundHandlerThread: HandlerThread? = null
    /**
     * Receives the request messages; null means the threads are stopped, and the request methods
     * check it before sending.
     */
    private var backgroundHandler: BackgroundBleManager? = null

    private var searchCallback: InternalSearchCallback? = null

    /**
     * Pending results keyed by device address, so each kind of request holds one future per
     * address at a time; stopThreads completes whatever is left.
     */
    val connectionFutures: MutableMap<String, CompletableFuture<Boolean>> = ConcurrentHashMap()
    val disconnectFutures: MutableMap<String, CompletableFuture<Boolean>> = ConcurrentHashMap()
    val readFutures: MutableMap<String, CompletableFuture<ByteArray>> = ConcurrentHashMap()
    val writeFutures: MutableMap<String, CompletableFuture<Boolean>> = ConcurrentHashMap()
    val notificationFutures: MutableMap<String, CompletableFuture<Boolean>> = ConcurrentHashMap()

    /**
     * Per address, the callback for each characteristic UUID; CallbackHandler looks up
     * notifications (106) here.
     */
    val notificationCallbacks: MutableMap<String, MutableMap<UUID, InternalNotificationCallback?>> = ConcurrentHashMap()

    @Synchronized
    private fun startThreads() {
        // A second call is a no-op while the threads run, and @Synchronized keeps two concurrent
        // first calls from starting two pairs.
        if (backgroundHandler != null) return
        mHandlerThread = HandlerThread("CallbackHandlerThread")
        mHandlerThread!!.start()
        // The callback handler is created first because the background manager is handed it to
        // post its results.
        mHandler = CallbackHandler(this, mHandlerThread!!.looper)

        backgroundHandlerThread = HandlerThread("BackgroundBleThread")
        backgroundHandlerThread!!.start()
        backgroundHandler = BackgroundBleManager(backgroundHandlerThread!!.looper, context, mHandler)

        Log.d("GalvodorBleManager","Started BLE Background Threads")
    }

    private fun stopThreads(){
        backgroundHandlerThread?.quit()
        mHandlerThread?.quit()
        Log.d("GalvodorBleManager","Stopped BLE Background Threads")

        // allow GC to free objects
        mHandler = null
        backgroundHandler = null


        val pendingFutures = mutableListOf<CompletableFuture<*>>()
        for (futures in arrayOf(connectionFutures, disconnectFutures, writeFutures, notificationFutures)){
            for (future in futures.values){
                pendingFutures.add(future)
            }
        }
        val pendingReadFutures = mutableListOf<CompletableFuture<ByteArray>>()
        for (future in readFutures.values){
            pendingReadFutures.add(future)
        }

        // Boolean futures complete with false and read futures with an empty array, so every
        // caller blocked in get() returns its failure value instead of waiting on a stopped
        // thread.
        val pendingCount = pendingFutures.size + pendingReadFutures.size
        if (pendingCount > 0){
            Log.w("GalvodorBleManager","Cancel $pendingCount pending futures")
            // The cast is needed because the four maps only share the type CompletableFuture<*>;
            // all of them hold Boolean futures.
            for (future in pendingFutures) (future as CompletableFuture<Boolean>).complete(false)
            for (future in pendingReadFutures) future.complete(byteArrayOf())
        }
    }

    override fun connect(address: String): Boolean {
        if (backgroundHandler == null) startThreads()
        // If startThreads still left no handler, or the thread has died, fail without queuing
        // anything.
        if (backgroundHandler == null || backgroundHandlerThread?.isAlive != true){
            return false
        }

        connectionFutures[address] = CompletableFuture()
        // sendMessage returns false once the looper is quitting. get() has no timeout: it returns
        // when result 101 arrives for this address or stopThreads completes it with false, so
        // calling this on the callback thread would block the only thread that can complete it.
        if (backgroundHandler!!.sendMessage(backgroundHandler!!.obtainMessage(1, address))) {
            val result = connectionFutures[address]!!.get()
            connectionFutures.remove(address)
            return result
        } else {
            Log.w("GalvodorBleManager", "connect called after quit, ignored")
        }
        connectionFutures.remove(address)
        return false
    }

    override fun disconnect(address: String): Boolean {
        disconnectFutures[address] = CompletableFuture()
        if (backgroundHandler == null || backgroundHandlerThread?.isAlive != true) {
            // Even with no thread to talk to, the stop check is scheduled before reporting
            // failure.
            stopIfUnused()
            return false
        }

        // remove all preexisting callbacks of this address
        notificationCallbacks.remove(address)
        // With the callbacks gone, notifications that arrive during or after the disconnect find
        // no entry and are dropped.
        if (backgroundHandler!!.sendMessage(backgroundHandler!!.obtainMessage(4, address))) {
            val result = disconnectFutures[address]!!.get()
            disconnectFutures.remove(address)
            // Every exit path schedules stopIfUnused, so the threads stop after the last
            // connection closes unless a scan is running.
            stopIfUnused()
            return result
        } else {
            Log.w("GalvodorBleManager", "disconnect called after quit, ignored")
        }
        disconnectFutures.remove(address)
        stopIfUnused()
        return false
    }

    override fun writeChar(address: String, characteristic: String, value: ByteArray, response: Boolean) {
        if (backgroundHandler == null || backgroundHandlerThread?.isAlive != true) return

        writeFutures[address] = CompletableFuture()
        if (backgroundHandler!!.sendMessage(backgroundHandler!!.obtainMessage(7, WriteRequest(address, characteristic, value, response)))){
            try {
                // Waits at most one second; the write result is discarded and a timeout is only
                // logged, so the caller never learns of a failure.
                writeFutures[address]!!.get(1000L, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException){
                Log.w("GalvodorBleManager","writeChar timedout")
            }

        } else {
            Log.w("GalvodorBleManager", "writeChar called after quit, ignored")
        }
        writeFutures.remove(address)
    }

    override fun readChar(address: String, characteristic: String): ByteArray {
        if (backgroundHandler == null || backgroundHandlerThread?.isAlive != true) return byteArrayOf()

        readFutures[address] = CompletableFuture()
        if (backgroundHandler!!.sendMessage(backgroundHandler!!.obtainMessage(10, ReadRequest(address, characteristic)))){
            // Returns the bytes from result 104, or an empty array if stopThreads ends the wait.
            val result = readFutures[address]!!.get()
            readFutures.remove(address)
            return result

        } else {
            Log.w("GalvodorBleManager", "readChar called after quit, ignored")
        }
        readFutures.remove(address)
        return byteArrayOf()
    }

    override fun enableNotifications(address: String, characteristic: String, callback: InternalNotificationCallback?): Boolean {
        if (backgroundHandler == null || backgroundHandlerThread?.isAlive != true) return false

        // The callback is stored before the request is sent, so a notification right after
        // enabling finds it. UUID.fromString throws IllegalArgumentException for a malformed
        // characteristic string.
        if (!notificationCallbacks.containsKey(address)){
            notificationCallbacks[address] = HashMap()
        }
        notificationCallbacks[address]!![UUID.fromString(characteristic)] = callback

        notificationFutures[address] = CompletableFuture()
        if (backgroundHandler!!.sendMessage(backgroundHandler!!.obtainMessage(13, NotificationRequest(address, characteristic)))){
            val result = notificationFutures[address]!!.get()
            notificationFutures.remove(address)
            return result

        } else {
            Log.w("GalvodorBleManager", "enableNotifications called after quit, ignored")
        }
        notificationFutures.remove(address)
        return false
    }

    /**
     * Reports success without storing the callback.
     */
    override fun setDisconnectCallback(address: String, callback: InternalDisconnectCallback?) = true // not used

    override fun scan(durationMs: Short, callback: InternalSearchCallback?) {
        // Unlike connect, a failed start is not checked here; the safe call below then sends
        // nothing. durationMs travels boxed as the message object.
        if (backgroundHandler == null) startThreads()
        searchCallback = callback
        backgroundHandler?.sendMessage(backgroundHandler!!.obtainMessage(17, durationMs))
    }

    override fun stopScan() {
        // Does nothing when the threads are stopped.
        backgroundHandler?.sendMessage(backgroundHandler!!.obtainMessage(18))
    }

    /**
     * Called on the callback thread after result 108; the actual stop check runs later on the main
     * thread.
     */
    fun handleSearchStopped(){
        stopIfUnused()
    }

    private fun stopIfUnused(){
        // after a short delay on the main thread, stop the threads if nothing uses them anymore
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object: Runnable {
            override fun run() {
                backgroundHandler?.let { backgroundManager ->
                    if (backgroundManager.connectionNumber() == 0 && !backgroundManager.scanning) {
                        stopThreads()
                    }
                }
            }
        }, 100)
    }

    /**
     * Runs on mHandlerThread, so every user callback is invoked there, and a slow callback delays
     * completion of all pending futures.
     */
    class CallbackHandler(private val abm: AndroidBleManager, looper: Looper): Handler(looper){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Every message, including 107 and 108 which read no extras, must carry an Intent or
            // this cast throws.
            val data = msg.obj as Intent
            when (msg.what) {
                101 -> { // connect result
                    // Futures are looked up with ?., so a result for an address nobody is waiting
                    // on is ignored.
                    val address = data.getStringExtra("Address")!!
                    val result = data.getBooleanExtra("Result",false)
                    abm.connectionFutures[address]?.complete(result)
                }
                102 -> { // disconnect result
                    val address = data.getStringExtra("Address")!!
                    // A missing Result counts as success for disconnect, but as failure for
                    // connect, write and notification results.
                    val result = data.getBooleanExtra("Result",true)
                    abm.disconnectFutures[address]?.complete(result)
                }
                103 -> { // write result
                    val address = data.getStringExtra("Address")!!
                    val result = data.getBooleanExtra("Result",false)
                    abm.writeFutures[address]?.complete(result)
                }
                104 -> { // read result
                    val address = data.getStringExtra("Address")!!
                    val value = data.getByteArrayExtra("Value")!!
                    abm.readFutures[address]?.complete(value)
                }
                105 -> { // enable notification result
                    val address = data.getStringExtra("Address")!!
                    val result = data.getBooleanExtra("Result",false)
                    abm.notificationFutures[address]?.complete(result)
                }
                106 -> { // notification received
                    val address = data.getStringExtra("Address")!!
                    val uuid = data.getStringExtra("UUID")!!
                    val value = data.getByteArrayExtra("Value")!!

                    // Dropped unless both the address and the UUID are registered, as after
                    // disconnect cleared the address.
                    abm.notificationCallbacks[address]?.get(UUID.fromString(uuid))?.notificationReceived(value)
                }
                107 -> { // search started
                    abm.searchCallback?.onSearchStarted()
                }
                108 -> { // search stopped
                    abm.searchCallback?.onSearchStopped()
                    // The user hears of the stop before the thread shutdown check is scheduled.
                    abm.handleSearchStopped()
                }
                109 -> { // search result
                    val address = data.getStringExtra("Address")!!
                    // A missing RSSI extra reads as -100.
                    val rssi = data.getShortExtra("RSSI", -100)
                    val result = InternalSearchResult(address, rssi)
                    abm.searchCallback?.onSensorFound(result)
                }
            }
        }
    }
}
