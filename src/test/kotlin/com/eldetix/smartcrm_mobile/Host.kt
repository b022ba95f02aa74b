/*
 * Test harness shared by the example and the tests. Kotlin runs the init block before the activity
 * property, so DeviceProvider is registered for both authorities before MainActivity is built and
 * set up. Reply records which of the three MethodChannel.Result callbacks fired. send hands such a
 * Result to the engine's messenger and polls for it while idling the main looper.
 */
package com.eldetix.smartcrm_mobile

import android.content.ContentValues
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import device.DeviceProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** One answer of a channel: "success" with its value, "error" with code and message, or "notImplemented". */
data class Reply(val kind: String, val value: Any? = null, val message: String? = null) {
    /**
     * Null parts are left out, so Reply("success") prints as just success, and an error prints
     * kind, code and message.
     */
    override fun toString() = listOfNotNull(kind, value, message).joinToString(" ")
}

/**
 * The Dart side and the device, for the example and the tests: starts MainActivity under Robolectric,
 * sets up the device and sends channel calls through the engine's messenger.
 */
class Host {
    init {
        Robolectric.buildContentProvider(DeviceProvider::class.java).create("call_log;media")
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun feature(name: String) = shadowOf(activity.packageManager).setSystemFeature(name, true)

    /** Values go in as text; the provider's INTEGER columns store numbers as numbers. */
    fun insert(uri: String, values: Map<String, Any?>): Uri? = activity.contentResolver.insert(
        Uri.parse(uri), ContentValues().apply { values.forEach { (k, v) -> put(k, v?.toString()) } },
    )

    /** The communication devices on offer, by AudioDeviceInfo type. */
    fun devices(vararg types: Int) = shadowOf(audio).setAvailableCommunicationDevices(
        types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
    )

    /** Sends one call and waits for its reply, which may come back later on the main looper. */
    fun send(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        // setup() has run onCreate, which creates the engine in the stub activity, so
        // flutterEngine is set by now.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            channel, MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("error", errorCode, errorMessage)
                }
                override fun notImplemented() { reply = Reply("notImplemented") }
            },
        )
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so that
        // a reply posted to it can run before the next check.
        repeat(500) {
            // The return leaves send itself as soon as any callback has set reply.
            reply?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $channel $method")
    }
}
