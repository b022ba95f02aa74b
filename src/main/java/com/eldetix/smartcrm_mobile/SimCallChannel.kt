/*
 * Exposes a "smartcrm/sim_call" method channel that lets Dart check phone capabilities, start an
 * outgoing call, find that call in the call log, and locate and copy an audio recording of it.
 * "status" and "placeCall" answer directly on the platform thread. Call-log and MediaStore queries
 * and file copies go through reply, which runs them one at a time on a background thread and posts
 * the answer back to the UI thread. Numbers are compared through key, so stored variants with a
 * different prefix still match.
 */
package com.eldetix.smartcrm_mobile

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * The phone-call bridge between the Flutter app and the Android OS:
 *   - placing the call (dialer intent / direct CALL)
 *   - the call log (CallLog)
 *   - finding the recording the device's own call recorder wrote for a call
 *     and copying it into the app cache.
 */
class SimCallChannel(private val activity: Activity) {

    /**
     * One worker thread, so background requests queue up and run one after another in arrival
     * order.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun register(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "smartcrm/sim_call")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "status" -> result.success(status())
                    "placeCall" -> {
                        // A missing number becomes "", which placeCall rejects as too short; every
                        // failure there is reported as "dial_failed".
                        val number = call.argument<String>("number") ?: ""
                        try {
                            result.success(placeCall(number))
                        } catch (e: Exception) {
                            result.error("dial_failed", e.message, null)
                        }
                    }
                    "findCallLog" -> {
                        reply(result) {
                            val number = call.argument<String>("number") ?: ""
                            // Dart can send ints or longs, so arguments are read as Number and
                            // widened; a missing timestamp defaults to 0.
                            val sinceMs = call.argument<Number>("sinceMs")?.toLong() ?: 0L
                            findCallLog(number, sinceMs)
                        }
                    }
                    "findRecording" -> {
                        reply(result) {
                            val number = call.argument<String>("number") ?: ""
                            val fromMs = call.argument<Number>("fromMs")?.toLong() ?: 0L
                            val toMs = call.argument<Number>("toMs")?.toLong() ?: 0L
                            val durationSec = call.argument<Number>("durationSec")?.toInt() ?: 0
                            findRecording(number, fromMs, toMs, durationSec)
                        }
                    }
                    "copyRecording" -> {
                        reply(result) {
                            val uriStr = call.argument<String>("uri") ?: ""
                            copyRecording(uriStr)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /** Runs [block] off the UI thread and answers the Flutter call from it. */
    private fun reply(result: MethodChannel.Result, block: () -> Any?) {
        // The Flutter result is answered on the UI thread in every branch. A SecurityException
        // maps to "permission", any other exception to "sim_call", and a null return from block is
        // a success carrying null.
        io.execute {
            try {
                val value = block()
                activity.runOnUiThread { result.success(value) }
            } catch (e: SecurityException) {
                activity.runOnUiThread { result.error("permission", e.message, null) }
            } catch (e: Exception) {
                activity.runOnUiThread { result.error("sim_call", e.message, null) }
            }
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * From API 33, audio files need READ_MEDIA_AUDIO; on earlier versions the storage read
     * permission covers them.
     */
    private fun audioPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_AUDIO
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

    // ── Capabilities ────────────────────────────────────────────────────────

    private fun status(): Map<String, Any> {
        // Each flag reflects the grants at the moment of the call, so Dart should query again
        // after asking for permissions.
        val pm = activity.packageManager
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // "inCall" is true only in MODE_IN_CALL; the MODE_IN_COMMUNICATION set by the audio
        // channel does not count.
        return mapOf(
            "platform" to "android",
            "sdk" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "hasTelephony" to pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
            "canDirectDial" to granted(Manifest.permission.CALL_PHONE),
            "canReadCallLog" to granted(Manifest.permission.READ_CALL_LOG),
            "canReadRecordings" to granted(audioPermission()),
            "inCall" to (am.mode == AudioManager.MODE_IN_CALL),
        )
    }

    // ── Placing the call ────────────────────────────────────────────────────

    private fun placeCall(rawNumber: String): Map<String, Any> {
        val number = rawNumber.trim()
        // Refuse values with fewer than 6 digits.
        val digits = number.replace(Regex("\\D"), "")
        if (digits.length < 6) {
            throw IllegalArgumentException("That number is too short.")
        }

        val uri = Uri.fromParts("tel", number, null)
        // Direct CALL when the permission is granted; otherwise DIAL opens
        // the dialer with the number filled in and lets the user press call.
        val direct = granted(Manifest.permission.CALL_PHONE)
        // ACTION_CALL starts the call without user confirmation. NEW_TASK is needed because the
        // phone app runs in its own task.
        val intent = Intent(if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The time is taken before the phone app starts, and callers can pass it back as sinceMs
        // or fromMs.
        val startedAt = System.currentTimeMillis()
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing phone app becomes an IllegalStateException, which register reports as
            // "dial_failed".
            throw IllegalStateException("This device has no phone app to place the call.")
        }
        return mapOf(
            "mode" to if (direct) "direct" else "dialer",
            "startedAt" to startedAt,
        )
    }

    // ── Call log ────────────────────────────────────────────────────────────

    /** Last 10 digits, so numbers compare equal regardless of their prefix. */
    private fun key(n: String): String {
        // Example: "+44 7911 123456" gives "447911123456" (12 digits), which is cut to
        // "7911123456"; ten or fewer digits are kept whole.
        val d = n.replace(Regex("\\D"), "")
        return if (d.length > 10) d.takeLast(10) else d
    }

    private fun findCallLog(number: String, sinceMs: Long): Map<String, Any?>? {
        // Without permission, or with a key under 6 digits, the result is null rather than an
        // error, so Dart sees "no match".
        if (!granted(Manifest.permission.READ_CALL_LOG)) return null
        val k = key(number)
        if (k.length < 6) return null

        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.PHONE_ACCOUNT_ID,
        )
        // Outgoing calls from 15s before the given start time on.
        val selection = "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ?"
        // Example: sinceMs 100000 gives DATE >= 85000. A sinceMs of 0 produces a negative bound,
        // so every outgoing call qualifies.
        val args = arrayOf(
            CallLog.Calls.OUTGOING_TYPE.toString(),
            (sinceMs - 15_000).toString(),
        )

        val cursor = activity.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection, selection, args,
            "${CallLog.Calls.DATE} DESC",
        ) ?: return null

        // Rows come newest first, so the first one whose key matches is the latest outgoing call
        // to that number. Column indices follow the projection order; TYPE is not read because the
        // selection already fixes it.
        cursor.use {
            while (it.moveToNext()) {
                val n = it.getString(0) ?: continue
                if (key(n) == k) {
                    return mapOf(
                        "number" to n,
                        "date" to it.getLong(1),
                        "durationSec" to it.getLong(2),
                        "type" to "outgoing",
                        "phoneAccountId" to it.getString(4),
                    )
                }
            }
        }
        return null
    }

    // ── Recordings ──────────────────────────────────────────────────────────

    /**
     * Folder or file-name fragments that mark a file as a likely call
     * recording. A file whose name carries the number scores higher than one
     * that only matches one of these fragments.
     */
    private val recorderHints = listOf(
        "call", "record", "phonerecord", "sound_recorder", "callrec", "voicerecord", "recorder",
    )

    private fun findRecording(number: String, fromMs: Long, toMs: Long, durationSec: Int): Map<String, Any>? {
        if (!granted(audioPermission())) return null
        val k = key(number)

        // From Q on, VOLUME_EXTERNAL spans every external volume; earlier versions only have the
        // primary external URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // Index 7 is RELATIVE_PATH on Q+ and the full DATA path before Q; either is only used as
        // lowercase text for hint matching.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.MIME_TYPE,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Audio.Media.RELATIVE_PATH
            else
                MediaStore.Audio.Media.DATA,
        )

        // From one minute before the call to 15 minutes after it; MediaStore
        // dates are in seconds.
        val selection = "(${MediaStore.Audio.Media.DATE_ADDED} BETWEEN ? AND ? " +
            "OR ${MediaStore.Audio.Media.DATE_MODIFIED} BETWEEN ? AND ?)"
        // Example: fromMs 1,000,000 and toMs 1,120,000 give the window 940 to 2020 seconds; the
        // division truncates toward zero.
        val args = arrayOf(
            ((fromMs - 60_000) / 1000).toString(),
            ((toMs + 900_000) / 1000).toString(),
            ((fromMs - 60_000) / 1000).toString(),
            ((toMs + 900_000) / 1000).toString(),
        )

        val cursor = activity.contentResolver.query(
            collection, projection, selection, args,
            "${MediaStore.Audio.Media.DATE_ADDED} DESC",
        ) ?: return null

        // Local holder for the best candidate seen so far; only its fields, not the cursor,
        // outlive the loop.
        data class Hit(
            val uri: Uri, val name: String, val size: Long, val durationMs: Long,
            val mime: String, val score: Int, val numberMatch: Boolean, val folder: String,
        )
        var best: Hit? = null

        cursor.use {
            while (it.moveToNext()) {
                val name = it.getString(1) ?: ""
                val folder = (it.getString(7) ?: "").lowercase()
                val nameDigits = name.replace(Regex("\\D"), "")
                // A number match needs a key of at least 6 digits inside the digits of the file
                // name; otherwise only the folder and name hints can select a file.
                val numberMatch = k.length >= 6 &&
                    nameDigits.contains(k)
                val hasRecorderHint = recorderHints.any {
                    folder.contains(it) || name.lowercase().contains(it)
                }
                if (!numberMatch && !hasRecorderHint) continue

                val size = it.getLong(2)
                // Empty files are skipped even when their name matches.
                if (size <= 0) continue
                val durationMs = it.getLong(3)
                // The later of the added and modified times, in milliseconds, so a file that is
                // finished after the call ends is measured by its last write.
                val added = maxOf(it.getLong(4), it.getLong(5)) * 1000

                // Example: a number match plus a hint gives 1300. A file written 120 s after the
                // call's end loses 12, and a 200 s file for a 180 s call loses 10, for a score of
                // 1278. The time penalty is capped at 500 and the duration penalty at 300.
                var score = 0
                if (numberMatch) score += 1000
                if (hasRecorderHint) score += 300
                // Closest to the call's end wins among the contenders.
                score -= minOf((kotlin.math.abs(added - toMs) / 10_000).toInt(), 500)
                if (durationSec > 0 && durationMs > 0) {
                    score -= minOf((kotlin.math.abs(durationMs / 1000 - durationSec) / 2).toInt(), 300)
                }

                // The comparison is strict, so on a tie the earlier row wins, which is the one
                // with the newer DATE_ADDED.
                if (best == null || score > best!!.score) {
                    best = Hit(
                        uri = ContentUris.withAppendedId(collection, it.getLong(0)),
                        name = name,
                        size = size,
                        durationMs = durationMs,
                        mime = it.getString(6) ?: "",
                        score = score,
                        numberMatch = numberMatch,
                        folder = folder,
                    )
                }
            }
        }

        // Null when no file qualified. The returned "uri" is the content URI that copyRecording
        // expects.
        val b = best ?: return null
        return mapOf(
            "uri" to b.uri.toString(),
            "name" to b.name,
            "size" to b.size,
            "durationMs" to b.durationMs,
            "mime" to b.mime,
            "matchedByNumber" to b.numberMatch,
            "folder" to b.folder,
        )
    }

    /**
     * Copies the recording into the app cache and returns the local path.
     */
    private fun copyRecording(uriStr: String): String {
        val uri = Uri.parse(uriStr)
        // mkdirs leaves an existing directory alone, so this is repeated on every copy.
        val dir = File(activity.cacheDir, "sim_recordings").apply { mkdirs() }
        val name = queryName(uri) ?: "recording"
        // Characters outside letters, digits, dot, underscore and dash become "_", and the
        // millisecond prefix keeps repeated copies of the same recording from overwriting each
        // other; "Call 555 12.m4a" becomes "<ms>_Call_555_12.m4a".
        val safe = "${System.currentTimeMillis()}_${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        val out = File(dir, safe)

        // The null check throws before the output stream is opened, so a failed open leaves no
        // empty file behind.
        activity.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("The recording could not be opened.")
            out.outputStream().use { sink -> input.copyTo(sink) }
        }
        return out.absolutePath
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when the query fails or finds no row, and
     * copyRecording then falls back to "recording".
     */
    private fun queryName(uri: Uri): String? {
        return activity.contentResolver.query(
            uri, arrayOf(MediaStore.Audio.Media.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }
}
