package com.talberix.example

import android.app.Activity
import com.talberix.stubs.JsHost
import com.talberix.stubs.NodeServer
import com.talberix.stubs.PanelServer
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/**
 * The app's start on this machine (React Native cannot load on the JVM): under Robolectric, with
 * the app's own manifest and resources, it starts the panel and node stand-ins, creates the native
 * module from TalbeRixPackage as React Native would, and plays the JavaScript side from a calls
 * file (system property `calls`). Each line is a module method and its arguments as JSON values,
 * separated by commas (`login "alice", "s3cret"`); blank lines and lines starting with # are
 * skipped. Each answer and each event sent to JS is printed.
 *
 * It is no test: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: "example/calls.txt")
        PanelServer().use {
            NodeServer(Integer.getInteger("node.port", 4433)).use {
                val host = JsHost(RuntimeEnvironment.getApplication(), print = true)
                // The device is online, the user has already given the app VPN consent, and the
                // app's screen is open (a plain activity stands in for MainActivity, whose React
                // Native UI cannot run here).
                host.setNetwork()
                ShadowVpnService.setPrepareResult(null)
                host.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
                for (line in calls.readLines().map { it.trim() }) {
                    if (line.isEmpty() || line.startsWith("#")) continue
                    println("> $line")
                    val name = line.substringBefore(' ')
                    val args = try {
                        JSONArray("[${line.substringAfter(' ', "")}]")
                    } catch (e: JSONException) {
                        println("  not JSON arguments: ${e.message}")
                        continue
                    }
                    println("  " + host.call(name, *Array(args.length()) { args.opt(it) }))
                }
                host.call("disconnect")
            }
        }
    }
}
