/*
 * Hosts the device-data screens: it sets up the action bar, drawer and navigation, then steps a
 * DataViewModel through connecting, protocol negotiation and data loading. On first setup it gives
 * the model the device plus the advertised password hashes and serial from the launch arguments.
 * Once connected, negotiation starts, and a version other than -1 marks it done and requests data
 * and configs. Losing the connection closes the activity.
 */
package com.evberel.auditor.ui.main.data

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.evberel.auditor.R
import com.evberel.auditor.Repo
import com.evberel.auditor.databinding.ActivityDataBinding
import timber.log.Timber

class DataActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDataBinding
    private lateinit var navController: NavController
    private val model: DataViewModel by viewModels<DataViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_data)

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_data) as NavHostFragment
        navController = navHost.navController
        NavigationUI.setupActionBarWithNavController(this, navController, binding.drawerLayout)
        NavigationUI.setupWithNavController(binding.navView, navController)
        supportActionBar?.setBackgroundDrawable(getDrawable(R.drawable.title_color))
        // False closes the screen; true starts negotiation only while protocolNegotiated is false,
        // so a later reconnect does not negotiate again.
        model.isConnected.observe(this) { isConnected ->

            if (!isConnected)
                finish()
            else if (!model.protocolNegotiated) {
                model.startProtocolNegotiation()
            }
        }

        // The view model outlives configuration changes, so after negotiation a recreated activity
        // does not re-seed it from the intent.
        if (!model.protocolNegotiated) {
            model.device = DataActivityArgs.fromBundle(intent.extras!!).device
            model.initFromAdvertisement(
                DataActivityArgs.fromBundle(intent.extras!!).readPasswordHash.toUByte(),
                DataActivityArgs.fromBundle(intent.extras!!).writePasswordHash.toUByte(),
                DataActivityArgs.fromBundle(intent.extras!!).deviceSerial.toULong()
            )
        }

        model.protocolVersion.observe(this) {
            // Only -1 is skipped; a null value still counts as negotiated.
            if (it != null && it.toShort() == (-1).toShort()) return@observe

            Timber.i("Protocol version negotiated as ${it}")
            model.protocolNegotiated = true
            model.requestAllData()
            model.getMissionConfigs()
            model.getNewDeviceConfigs()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // When preventBack is set, Up runs Repo.backCallback and returns false instead of
        // navigating.
        return if (Repo.preventBack) {
            Timber.e("Also back")
            Repo.backCallback?.invoke()

            false
        }
        else {
            NavigationUI.navigateUp(navController, binding.drawerLayout)
        }
    }

    override fun onDestroy() {
        model.onActivityStop()
        Repo.expert = false
        super.onDestroy()
    }
}
