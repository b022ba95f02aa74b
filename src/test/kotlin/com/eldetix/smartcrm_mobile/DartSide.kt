/*
 * Reads the lines file, drops blank lines and turns each JSON object into one Host action. The
 * keys grant, feature, insert and devices are checked in that order and set up the device. Any
 * other line is a channel call and must carry method and channel. map and list turn org.json
 * values into Kotlin maps and lists, with JSONObject.NULL becoming null, so the args reach the
 * channels as plain values.
 */
package com.eldetix.smartcrm_mobile

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's example: runs the app and plays the Dart side from a file of JSON lines
 * (-Dlines=..., default examples/calls.jsonl), printing each reply. Not matched by the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    private fun map(o: JSONObject) = o.keys().asSequence().associateWith { o.get(it).takeUnless { v -> v == JSONObject.NULL } }

    private fun list(a: JSONArray) = (0 until a.length()).map { a.get(it) }

    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("lines") ?: "examples/calls.jsonl").readLines().filter { it.isNotBlank() }.forEach {
            val line = JSONObject(it)
            println("> $it")
            when {
                line.has("grant") -> host.grant(*list(line.getJSONArray("grant")).map { p -> p as String }.toTypedArray())
                line.has("feature") -> host.feature(line.getString("feature"))
                line.has("insert") -> println("  inserted ${host.insert(line.getString("insert"), map(line.getJSONObject("values")))}")
                line.has("devices") -> host.devices(*list(line.getJSONArray("devices")).map { t -> t as Int }.toIntArray())
                else -> {
                    val method = line.getString("method")
                    println("  ${host.send(line.getString("channel"), method, line.optJSONObject("args")?.let(::map))}")
                    // After placeCall the activity may have started a dial intent;
                    // nextStartedActivity takes it off the queue and its action and tel: data are
                    // printed.
                    if (method == "placeCall") {
                        shadowOf(host.activity).nextStartedActivity?.let { i -> println("  started ${i.action} ${i.data}") }
                    }
                }
            }
        }
    }
}
