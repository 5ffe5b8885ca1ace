package com.dalbeno.tv

import java.io.File

/** Test helper: a second instance of the app (TvHost) in the pax-peer test host, as the main screen. */
object MainScreen {
    const val BASE = "http://${Net.PEER}:8080"
    private var proc: Process? = null

    fun up() = try { Http.get("/api/time", base = BASE).code == 200 } catch (e: Exception) { false }

    fun start() {
        if (proc?.isAlive == true && up()) return
        proc = ProcessBuilder("ip", "netns", "exec", "pax-peer", System.getProperty("java.home") + "/bin/java",
            "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
            "com.dalbeno.tv.TvHost").redirectErrorStream(true).redirectOutput(File("target/main-screen.log")).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
        waitUntil(120_000) { up() || !proc!!.isAlive }
        check(proc!!.isAlive && up()) { "main screen did not start" }
    }

    fun stop() {
        proc?.destroy(); proc?.waitFor(); proc = null
    }

    /** What the main screen's own player reports, posted from the main screen's box. */
    fun localPost(path: String, body: String) {
        ProcessBuilder("ip", "netns", "exec", "pax-peer", "curl", "-s", "-d", body, "http://127.0.0.1:8080$path")
            .start().waitFor()
    }
}
