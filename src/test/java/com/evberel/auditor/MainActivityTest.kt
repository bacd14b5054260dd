/*
 * A Robolectric test that starting MainActivity lands on the main search destination and shows the
 * search label beside the start button.
 */
package com.evberel.auditor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.evberel.auditor.ui.main.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheSearchScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.mainFragment, host.navController.currentDestination?.id)
        // The label is taken as the first child of the button's parent, so moving either view in
        // the layout breaks this lookup.
        val label = (activity.requireViewById<View>(R.id.button).parent as ViewGroup).getChildAt(0) as TextView
        assertEquals(activity.getString(R.string.label_search_for_registrator), label.text.toString())
        // This also pins the string's resource name, so renaming the resource fails here.
        assertEquals("com.evberel.auditor:string/label_search_for_registrator",
            activity.resources.getResourceName(R.string.label_search_for_registrator))
    }
}
