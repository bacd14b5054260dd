/*
 * Hosts a drawer-based screen for one device's data. It links a navigation host to the action bar
 * and drawer, and on first creation it sets up the view model's password manager and starts the
 * model with the device from the launch arguments. It then watches three message streams: a
 * disconnect reason that closes the activity, and load and read errors that appear as dialogs.
 * System back and action-bar up both go through one handler, which gives the simple-mode fragment
 * the first chance to consume the event.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.R
import com.evberel.auditor.databinding.ActivityDataBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DataActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDataBinding
    private val model: DataViewModel by viewModels()
    private lateinit var navHostFragment: NavHostFragment
    private lateinit var passwordHandler: PasswordHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_data)

        // Locking the drawer closed stops a swipe gesture from opening it.
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_data) as NavHostFragment
        val navController = navHostFragment.navController
        setupActionBarWithNavController(navController, binding.drawerLayout)
        NavigationUI.setupWithNavController(binding.navView, navHostFragment.navController)

        supportActionBar?.setBackgroundDrawable(
            getDrawable(R.drawable.title_color))

        passwordHandler = PasswordHandler(this, model.pswManager, this)

        // The view model outlives activity recreation, so this guard keeps a rotation from
        // reconfiguring the password manager or starting the model a second time.
        // `intent.extras!!` throws if the activity was launched without arguments.
        if (!model.isStarted()) {
            model.pswManager.configure(
                DataActivityArgs.fromBundle(intent.extras!!).readPasswordHash.toByte(),
                DataActivityArgs.fromBundle(intent.extras!!).writePasswordHash.toByte(),
                DataActivityArgs.fromBundle(intent.extras!!).deviceSerial.toULong())

            val device = DataActivityArgs.fromBundle(intent.extras!!).device

            model.start(device)
        }

        //
        // setup logger data observation
        //
        model.messages.disconnectReason.observe(this) { msg ->
            if (msg == null) { return@observe }

            // An empty reason closes the screen silently. A non-empty reason shows an error
            // dialog, and either its button or a cancel then finishes the activity.
            if (msg.isEmpty()) {
                finish()
                return@observe
            }

            val diag =
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.title_error)
                    .setMessage(msg)
                    .setNegativeButton(R.string.button_close) { _, _ -> finish() }
            diag.setOnCancelListener { finish() }
                .show()
        }

        model.messages.loadReport.observe(this) { msg ->
            if (msg == null) { return@observe }

            // Posting null clears the message, so a re-attached observer does not show the dialog
            // again. The null arrives later and is skipped by the check above.
            model.messages.loadReport.postValue(null)

            if (msg.isEmpty()) { return@observe }

            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_error)
                .setMessage(msg)
                .setNegativeButton(R.string.button_ok) { _, _ -> }
                .show()
        }

        model.messages.readDevice.observe(this) { msg ->
            if (msg == null) { return@observe }

            model.messages.readDevice.postValue(null)

            if (msg.isEmpty()) { return@observe }

            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_error)
                .setMessage(msg)
                .setNegativeButton(R.string.button_ok) { _, _ -> }
                .setOnCancelListener {
                    // Cancelling a read error leaves the screen only while the logger load is
                    // still not done. Once it is done, the user stays on the data.
                    if (!model.flags.loggerLoadDone) { finish() }
                }
                .show()
        }

        //
        // configure back button behavior
        //
        onBackPressedDispatcher.addCallback(this) {
            // The system back press goes through the same handler, with the action-bar path turned
            // off.
            backActionHandler(false)
        }
    }

    override fun onSupportNavigateUp(): Boolean = backActionHandler(true)

    override fun onDestroy() {
        passwordHandler.destroy()
        model.destroy()
        super.onDestroy()
    }

    /**
     * On the simple fragment, the first child fragment may consume the event, which returns false
     * and does not finish. Otherwise the activity finishes. Elsewhere, action-bar up navigates
     * with the drawer. System back pops the stack, and when nothing pops it opens the simple
     * fragment instead of leaving.
     */
    private fun backActionHandler(isActionBar: Boolean): Boolean {
        if (navHostFragment.navController.currentDestination?.id == R.id.simpleFragment) {
            val fragments = navHostFragment.childFragmentManager.fragments

            if (fragments.size > 0) {
                val fragment = fragments[0]

                if (fragment is SimpleModeFragment) {
                    if (fragment.performBackEvent()) { return false }
                }
            }

            finish()
            return true
        }
        else if (isActionBar) {
            return navHostFragment.navController.navigateUp(binding.drawerLayout)
        }
        else {
            if (navHostFragment.navController.navigateUp()) { return true }

            // This action is defined on the data-screen fragment, so it assumes the current
            // destination is that fragment.
            navHostFragment.navController.navigate(
                DataScreenFragmentDirections
                    .actionDataScreenFragmentToSimpleFragment())

            return true
        }
    }
}
