/*
 * What the tests and the start share: MainActivity launched under Robolectric, the main looper run
 * while the app's worker threads come back, and apps installed into the device's package manager.
 */
package selrero.cauto.help

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Runs the main looper and its clock on, in short steps that give the worker threads time, until
 * [done] holds or time runs out.
 */
fun settle(seconds: Long = 15, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

fun children(g: ViewGroup): List<View> = (0 until g.childCount).map { g.getChildAt(it) }

fun shown(v: View) = v.isShown && v.getGlobalVisibleRect(android.graphics.Rect())

/** Installs an app with a label into the device's package manager, as a system app if [system]. */
fun installApp(pkg: String, label: String, system: Boolean = false) {
    val info = ApplicationInfo().apply {
        packageName = pkg
        nonLocalizedLabel = label
        flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
}

/** Runs [block] with the stand-ins of stubs/ stopped, then starts them again as stubs/start left them. */
fun withStandinsStopped(block: () -> Unit) {
    val d = File("target/stubs")
    val pid = File("stubs/server.pid")
    ProcessHandle.of(pid.readText().trim().toLong()).ifPresent { it.destroy(); it.onExit().get() }
    pid.delete()
    try {
        block()
    } finally {
        ProcessBuilder("python3", "stubs/server.py", "$d/server.crt", "$d/server.key", "$pid")
            .redirectErrorStream(true).redirectOutput(File(d, "server.log")).start()
        settle { pid.exists() }
    }
}
