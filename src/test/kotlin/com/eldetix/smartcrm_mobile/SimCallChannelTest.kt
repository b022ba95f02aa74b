/*
 * Tests the smartcrm/sim_call channel against the stub call log and media providers. sim() sends a
 * method with named args, call() and audio() insert rows through Host.insert, and findRecording
 * asks about the minute before toMs. Each test builds a fresh Host, so the permissions, features
 * and rows set inside one test stay there. since and toMs are fixed millisecond times 100 seconds
 * apart, while audio rows take seconds, as MediaStore date columns do.
 */
package com.eldetix.smartcrm_mobile

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SimCallChannelTest {
    private val host = Host()
    private val since = 1_765_000_000_000L
    /**
     * 100 seconds after since; audio rows use toMs / 1000 because their date columns hold seconds.
     */
    private val toMs = 1_765_000_100_000L

    private fun sim(method: String, vararg args: Pair<String, Any?>) = host.send("smartcrm/sim_call", method, mapOf(*args))

    private fun call(number: String, date: Long, type: Int = CallLog.Calls.OUTGOING_TYPE) = host.insert(
        "content://call_log/calls", mapOf("number" to number, "date" to date, "duration" to 30, "type" to type),
    )

    /**
     * Returns the new row's content URI as a string, the form that findRecording's uri and
     * copyRecording's argument take.
     */
    private fun audio(name: String, folder: String, dateSec: Long, size: Long = 10, file: String? = null) = host.insert(
        "content://media/external/audio/media",
        mapOf(
            "_display_name" to name, "relative_path" to folder, "_size" to size, "duration" to 30_000,
            "date_added" to dateSec, "date_modified" to dateSec, "mime_type" to "audio/mp4", "_data" to file,
        ),
    ).toString()

    /**
     * The window runs from 60,000 ms before toMs up to toMs, with durationSec 0.
     */
    private fun findRecording(number: String) =
        sim("findRecording", "number" to number, "fromMs" to toMs - 60_000, "toMs" to toMs, "durationSec" to 0)

    @Test
    fun statusFollowsPermissionsTelephonyAndCallMode() {
        val flags = listOf("hasTelephony", "canDirectDial", "canReadCallLog", "canReadRecordings", "inCall")
        val before = sim("status").value as Map<*, *>
        assertEquals("android", before["platform"])
        // Expects status to report the SDK level Robolectric runs at, 35.
        assertEquals(35, before["sdk"])
        for (key in flags) {
            assertEquals(key, false, before[key])
        }
        // Each flag needs its own setup: the telephony feature, the three permissions, and
        // MODE_IN_CALL for inCall.
        host.feature("android.hardware.telephony")
        host.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO)
        host.audio.mode = AudioManager.MODE_IN_CALL
        val after = sim("status").value as Map<*, *>
        for (key in flags) {
            assertEquals(key, true, after[key])
        }
    }

    @Test
    fun placeCallDialsTheTrimmedNumberThroughTheDialerOrDirectly() {
        // Only the ends of the number are trimmed, so the inner spaces and parentheses stay;
        // without CALL_PHONE the call goes through ACTION_DIAL.
        assertEquals("dialer", (sim("placeCall", "number" to " +1 (555) 12 ").value as Map<*, *>)["mode"])
        val dial = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.fromParts("tel", "+1 (555) 12", null), dial.data)

        // Once CALL_PHONE is granted, the same call is expected to use ACTION_CALL and to stamp
        // startedAt as a Long.
        host.grant(Manifest.permission.CALL_PHONE)
        val reply = sim("placeCall", "number" to "555-123-4567").value as Map<*, *>
        assertEquals("direct", reply["mode"])
        assertTrue(reply["startedAt"] is Long)
        assertEquals(Intent.ACTION_CALL, shadowOf(host.activity).nextStartedActivity.action)
    }

    @Test
    fun placeCallFailsForShortNumbersAndWithoutAPhoneApp() {
        // 12-345 has five digits and is expected to be refused before any intent is started.
        assertEquals(Reply("error", "dial_failed", "That number is too short."), sim("placeCall", "number" to "12-345"))
        assertNull(shadowOf(host.activity).nextStartedActivity)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the dial is expected to answer dial_failed.
        shadowOf(host.activity.application).checkActivities(true)
        assertEquals("dial_failed", sim("placeCall", "number" to "555-123-4567").value)
    }

    @Test
    fun findCallLogReturnsTheCall() {
        host.grant(Manifest.permission.READ_CALL_LOG)
        call("+15551234567", since + 5_000)
        val row = sim("findCallLog", "number" to "555-123-4567", "sinceMs" to since).value as Map<*, *>
        assertEquals("+15551234567", row["number"])
        assertEquals(since + 5_000, row["date"])
        // The stored duration of 30 comes back as a Long count of seconds.
        assertEquals(30L, row["durationSec"])
    }

    @Test
    fun findCallLogTakesTheNewestOutgoingMatchWithinFifteenSeconds() {
        host.grant(Manifest.permission.READ_CALL_LOG)
        call("5551234567", since + 1_000)
        call("(555) 123-4567", since + 2_000)
        call("555 123 4567", since + 3_000, CallLog.Calls.INCOMING_TYPE)
        call("5552223333", since - 10_000)
        call("5550000000", since - 20_000)
        // Of the rows after since, the incoming one at +3 s is skipped, and the outgoing one at +2
        // s is newer than the one at +1 s. So "(555) 123-4567" wins, its digits matching despite
        // the +1 prefix on the query.
        assertEquals("(555) 123-4567", (sim("findCallLog", "number" to "+1 555-123-4567", "sinceMs" to since).value as Map<*, *>)["number"])
        // This row is 10 s before since, inside the 15-second allowance.
        assertEquals("5552223333", (sim("findCallLog", "number" to "5552223333", "sinceMs" to since).value as Map<*, *>)["number"])
        // This row is 20 s before since, outside the allowance, so the value is null.
        assertNull(sim("findCallLog", "number" to "5550000000", "sinceMs" to since).value)
    }

    @Test
    fun findCallLogAnswersNullWithoutPermissionOrEnoughDigits() {
        // The 12345 row has too few digits to be matched even once the permission is granted.
        call("12345", since)
        call("5551234567", since)
        // Reply("success") is a success whose value is null.
        assertEquals(Reply("success"), sim("findCallLog", "number" to "5551234567", "sinceMs" to since))
        host.grant(Manifest.permission.READ_CALL_LOG)
        assertEquals(Reply("success"), sim("findCallLog", "number" to "12345", "sinceMs" to since))
    }

    @Test
    fun findRecordingReturnsTheRecording() {
        host.grant(Manifest.permission.READ_MEDIA_AUDIO)
        val uri = audio("Call_5551234567.m4a", "Recordings/", toMs / 1000)
        val hit = findRecording("+1 555-123-4567").value as Map<*, *>
        assertEquals(uri, hit["uri"])
        // The file name holds the digits, so the hit is flagged as matched by number.
        assertEquals(true, hit["matchedByNumber"])
    }

    @Test
    fun findRecordingPrefersTheNumberAndPassesOverRowsOutsideTheWindowOrEmpty() {
        host.grant(Manifest.permission.READ_MEDIA_AUDIO)
        val numbered = audio("5551234567.m4a", "Music/", toMs / 1000 + 100)
        audio("rec.m4a", "Recorder/", toMs / 1000)
        // (toMs - 120,000) / 1000 - 10 puts this row 130 s before toMs, outside the window.
        audio("Call_5551234567_early.m4a", "Call/", (toMs - 120_000) / 1000 - 10)
        audio("Call_5551234567_empty.m4a", "Call/", toMs / 1000, size = 0)
        // The Music/ file lies 100 s after toMs yet wins through its number. rec.m4a carries no
        // number, the early file is outside the window and the empty one has size 0.
        assertEquals(numbered, (findRecording("5551234567").value as Map<*, *>)["uri"])
    }

    @Test
    fun findRecordingAnswersNullWithoutPermissionOrAHit() {
        audio("5551234567.m4a", "Music/", toMs / 1000)
        assertEquals(Reply("success"), findRecording("5551234567"))
        host.grant(Manifest.permission.READ_MEDIA_AUDIO)
        assertEquals(Reply("success"), findRecording("5550001111"))
    }

    @Test
    fun copyRecordingCopiesTheBytesUnderASafeName() {
        val file = File.createTempFile("rec", ".m4a").apply { writeText("recorded bytes") }
        // The space and ? in the name are expected to become underscores in the copy; _data points
        // at the temp file that DeviceProvider.openFile reads.
        val uri = audio("call 555?1.m4a", "Call/", toMs / 1000, file = file.path)
        val copy = File(sim("copyRecording", "uri" to uri).value as String)
        assertEquals(File(host.activity.cacheDir, "sim_recordings"), copy.parentFile)
        // Only the suffix is fixed; whatever comes before the underscore is not checked.
        assertTrue(copy.name, copy.name.endsWith("_call_555_1.m4a"))
        assertEquals("recorded bytes", copy.readText())

        // Row 99 was never inserted, so openFile finds no row, and the error code sim_call arrives
        // as the reply's value.
        assertEquals("sim_call", sim("copyRecording", "uri" to "content://media/external/audio/media/99").value)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Unknown method names on either channel are expected to answer notImplemented.
        assertEquals(Reply("notImplemented"), sim("dial"))
        assertEquals(Reply("notImplemented"), host.send("smartcrm/call_audio", "mute"))
    }
}
