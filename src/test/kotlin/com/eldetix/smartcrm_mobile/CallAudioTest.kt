/*
 * Drives the smartcrm/call_audio channel through Host under Robolectric and checks the
 * AudioManager state the handler leaves behind. Each test first offers communication devices with
 * host.devices. It then sends calls through audio(), which wraps host.send with the channel name
 * and a map of named arguments. The assertions read back the mode, the communication device and
 * the speaker flag.
 */
package com.eldetix.smartcrm_mobile

import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
    private val host = Host()
    /**
     * The activity's AUDIO_SERVICE, whose mode, communication device and speaker flag the
     * assertions read.
     */
    private val am = host.audio

    private fun audio(method: String, vararg args: Pair<String, Any?>) = host.send("smartcrm/call_audio", method, mapOf(*args))

    @Test
    fun routesTheCallToTheSpeakerAndReleases() {
        host.devices(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE)
        assertEquals(Reply("success", true), audio("configure"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertEquals(Reply("success", true), audio("setSpeaker", "on" to true))
        assertEquals(TYPE_BUILTIN_SPEAKER, am.communicationDevice?.type)
        assertEquals(Reply("success", true), audio("isSpeakerOn"))

        assertEquals(Reply("success", true), audio("release"))
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertNull(am.communicationDevice)
        @Suppress("DEPRECATION")
        assertFalse(am.isSpeakerphoneOn)
    }

    @Test
    fun setSpeakerRoutesToTheEarpieceOrFallsBackToTheFlag() {
        host.devices(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE)
        assertEquals(Reply("success", false), audio("setSpeaker", "on" to false))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertEquals(TYPE_BUILTIN_EARPIECE, am.communicationDevice?.type)

        // With no devices on offer, setSpeaker is expected to leave no communication device and
        // still report the speaker as on.
        host.devices()
        assertEquals(Reply("success", true), audio("setSpeaker", "on" to true))
        assertNull(am.communicationDevice)
        assertEquals(Reply("success", true), audio("isSpeakerOn"))
    }

    @Test
    fun describesTheRouting() {
        host.devices(TYPE_BUILTIN_SPEAKER)
        // Muted before the calls so that describe can be seen reporting micMute as true.
        am.isMicrophoneMute = true
        audio("setSpeaker", "on" to true)
        assertEquals(
            Reply("success", mapOf("mode" to AudioManager.MODE_IN_COMMUNICATION, "speaker" to true, "micMute" to true, "commDevice" to TYPE_BUILTIN_SPEAKER)),
            audio("describe"),
        )
    }
}
