package com.evberel.auditor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.DeviceModule.Ui.DataScreenFragment
import com.evberel.auditor.DeviceModule.Ui.SimpleModeFragment
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.SearchModule.Ui.ManualBleFragmentDirections
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** DataActivity for [logger], started with the arguments the search screen gives it. */
fun openDataActivity(logger: StandInLogger): ActivityController<DataActivity> {
    val app = RuntimeEnvironment.getApplication()
    logger.install(app)
    val adv = logger.advertisement()
    val args = ManualBleFragmentDirections.actionMacSelected(logger.device, adv[8].toUByte().toInt(),
        adv[9].toUByte().toInt(), java.nio.ByteBuffer.wrap(adv, 0, 8).long).arguments
    return Robolectric.buildActivity(DataActivity::class.java, Intent(app, DataActivity::class.java).putExtras(args)).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Waits until the simple screen shows its controls: the logger is read. */
fun DataActivity.awaitLoaded() = idleMainUntil {
    (shown() as? SimpleModeFragment)?.view?.findViewById<View>(R.id.simple_generate_button)?.visibility == View.VISIBLE
}

/** From the loaded simple screen, opens the data list and then the drawer's [item]. */
fun DataActivity.openFromDrawer(item: Int) {
    requireViewById<View>(R.id.simple_to_advanced_button).performClick()
    idle()
    requireViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(item, 0)
    idle()
}

/** The fragment the data screen's nav host shows. */
fun DataActivity.shown(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_data) as NavHostFragment).childFragmentManager.fragments[0]

/** The message of the dialog shown last, or null when none is showing. */
fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** The rows of [list], all laid out (no change animation keeps an old row beside its new one). */
fun rowsOf(list: RecyclerView): List<View> {
    list.itemAnimator = null
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The fields the data screen lists, as "hint: value". */
fun listedFields(activity: DataActivity): List<String> =
    rowsOf((activity.shown() as DataScreenFragment).requireView().requireViewById(R.id.charList)).flatMap { row ->
        listOf(R.id.field_input, R.id.serial, R.id.lower_alarm, R.id.upper_alarm).mapNotNull { row.findViewById<TextInputLayout>(it) }
            .filter { it.visibility == View.VISIBLE }.map { "${it.hint}: ${it.editText!!.text}" }
    }
