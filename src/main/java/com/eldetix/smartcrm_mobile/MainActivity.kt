/*
 * Hosts the Flutter UI and, when the engine is configured, attaches two method channels: the
 * phone-call channel handled by SimCallChannel, and an inline "smartcrm/call_audio" handler that
 * drives AudioManager. The audio handler fetches AudioManager on every call. "configure" and
 * "setSpeaker" put the system into communication mode, "isSpeakerOn" and "describe" read the state
 * back, and "release" clears the routing and returns to normal mode. Speaker state is read through
 * speakerIsOn, which prefers the API 31+ communication device over the older speakerphone flag.
 */
package com.eldetix.smartcrm_mobile

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Binds the SmartCRM platform channels onto the hosting Flutter engine.
 */
class MainActivity : FlutterFragmentActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Phone-call bridge (see SimCallChannel.kt)
        SimCallChannel(this).register(flutterEngine)

        // Call-audio routing + diagnostics.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "smartcrm/call_audio")
            .setMethodCallHandler { call, result ->
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                when (call.method) {
                    "configure" -> {
                        // Switch the audio system into communication mode.
                        am.mode = AudioManager.MODE_IN_COMMUNICATION
                        result.success(true)
                    }
                    "setSpeaker" -> {
                        // A missing "on" argument means earpiece, and setSpeaker switches to
                        // communication mode itself, so it works without a prior "configure".
                        val on = call.argument<Boolean>("on") ?: false
                        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                            am.mode = AudioManager.MODE_IN_COMMUNICATION
                        }
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                val type = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                                // On API 31+ this takes the first available device of the wanted
                                // type; if there is none, for example no earpiece on a tablet, the
                                // routing override is cleared instead.
                                val dev = am.availableCommunicationDevices.firstOrNull { it.type == type }
                                if (dev != null) am.setCommunicationDevice(dev)
                                else am.clearCommunicationDevice()
                            }
                            // The deprecated flag is set on every version, so older routing paths
                            // follow the same choice.
                            @Suppress("DEPRECATION")
                            am.isSpeakerphoneOn = on
                        } catch (e: Exception) {
                            // A routing exception ends the call with an "audio_route" error and
                            // returns early, so the result is never answered twice.
                            result.error("audio_route", e.message, null)
                            return@setMethodCallHandler
                        }
                        // The reply is the state read back, not the requested value, so Dart sees
                        // whether the route actually changed.
                        result.success(speakerIsOn(am))
                    }
                    "isSpeakerOn" -> result.success(speakerIsOn(am))
                    "release" -> {
                        // Undoes what setSpeaker set: the device override, then the speaker flag,
                        // then the mode; it answers true whatever the prior state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            am.clearCommunicationDevice()
                        }
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = false
                        am.mode = AudioManager.MODE_NORMAL
                        result.success(true)
                    }
                    "describe" -> {
                        // Snapshot of the current audio routing state.
                        val comm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            // commDevice is the AudioDeviceInfo type integer, or null below API 31
                            // or when no device is set.
                            am.communicationDevice?.type else null
                        result.success(
                            mapOf(
                                "mode" to am.mode,
                                "speaker" to am.isSpeakerphoneOn,
                                "micMute" to am.isMicrophoneMute,
                                "commDevice" to comm,
                            )
                        )
                    }
                    else -> result.notImplemented()
                }
            }
    }

    @Suppress("DEPRECATION")
    private fun speakerIsOn(am: AudioManager): Boolean {
        // A set communication device decides the answer, so a speaker device gives true even if
        // the old flag is false; the flag is used only below API 31 or when no device is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = am.communicationDevice
            if (device != null) {
                return device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
        }
        return am.isSpeakerphoneOn
    }
}
