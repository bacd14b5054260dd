/*
 * Launch.main runs LaunchedApp.run alone under JUnit on Robolectric, prints each failure trace and
 * exits with 0 on success or 1 otherwise. The run grants the Bluetooth permissions, installs a
 * two-channel logger, then steps through the launch screen, the search, the first listed device
 * and its data list, calling shot after each step to save a PNG under target/screenshots and print
 * the screen's visible non-blank texts.
 */
package com.evberel.auditor.stubs

// The start of the app on this machine: Robolectric is its host (there is no device here).
// mvn -B -q test-compile exec:java -Dexec.mainClass=com.evberel.auditor.stubs.Launch -Dexec.classpathScope=test

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.R
import com.evberel.auditor.ui.main.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false") // as surefire's argLine
        val result = JUnitCore().run(Request.method(LaunchedApp::class.java, "run"))
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1) // Nordic's java.util.Timer threads are not daemons
    }
}

/** Prints the texts that [view] shows, depth first. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Not matched by surefire's name patterns: only Launch runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchedApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val logger = StandInLogger("C0:FF:EE:00:00:01", 0x0000000100000001, "Fridge", channels = 2).install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shot(activity, "launch")

        activity.requireViewById<View>(R.id.button).performClick()
        idle()
        logger.advertise()
        idle()
        shot(activity, "search")

        activity.requireViewById<RecyclerView>(R.id.macList).getChildAt(0).performClick()
        val data = Robolectric.buildActivity(DataActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idleMainUntil { data.findViewById<View>(R.id.simple_generate_button)?.visibility == View.VISIBLE }
        shot(data, "logger")
        data.requireViewById<View>(R.id.simple_to_advanced_button).performClick()
        idle()
        shot(data, "data")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Writes a picture of the screen to target/screenshots/[name].png and prints its texts. */
    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (${file.path}):")
        texts(root).forEach { println("  $it") }
    }
}
