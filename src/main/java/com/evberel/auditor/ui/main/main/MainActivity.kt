/*
 * Hosts the navigation graph and turns NFC tag reads into Bluetooth connection requests on
 * MainBleViewModel. On creation it shows the splash screen, binds the action bar to the
 * NavController and starts a permission chain that onRequestPermissionsResult continues.
 * onNewIntent pulls a MAC string from an NDEF message and passes it to the model at once if
 * Bluetooth is on; otherwise it stores it in mac and asks the user to enable Bluetooth, and the
 * result callback then forwards the stored value.
 */
package com.evberel.auditor.ui.main.main

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import com.evberel.auditor.R
import com.evberel.auditor.SearchModule.MainBleViewModel
import timber.log.Timber

@SuppressLint("InlinedApi")
class MainActivity : AppCompatActivity(R.layout.activity_main) {

    /**
     * Obtained through viewModels(), so the same model instance outlives configuration changes of
     * this activity.
     */
    private val model : MainBleViewModel by viewModels()
    private lateinit var navController: NavController
    /**
     * Written by onNewIntent and read by the startBluetooth callback, which has no other way to
     * learn which tag triggered the enable request.
     */
    private var mac : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Handle the splash screen transition.
        installSplashScreen()

        // installSplashScreen has to run before super.onCreate; the splash-screen library requires
        // that order.
        super.onCreate(savedInstanceState)

        // The layout passed to the constructor is inflated inside super.onCreate, so the nav host
        // fragment can be found only after that call.
        val nav = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = nav.navController
        // Links the title and Up button to the current destination; onSupportNavigateUp relies on
        // this NavController being set.
        setupActionBarWithNavController(navController)
        supportActionBar?.setBackgroundDrawable(
             getDrawable(R.drawable.title_color)
        )

        // Permissions are requested in a chain. On API 31+, CONNECT is requested (code 1) and SCAN
        // follows once it is granted (code 2), or at once when CONNECT already is. Below 31, fine
        // location is requested (code 3).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this,  Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),1)
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN), 2)
            }
        } else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 3)
                }
        }
    }


    /**
     * Only NDEF_DISCOVERED intents are parsed; every intent, matching or not, still reaches the
     * superclass call at the end.
     */
    override fun onNewIntent(intent: Intent) {
        if (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            // API 33 adds a typed overload; older releases need the untyped call.
            val rawMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
            } else {
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            }
            // Only the first message is used; a missing array or an element that is not an
            // NdefMessage gives null.
            val msg = rawMessages?.firstOrNull() as? NdefMessage
            val rec = msg?.records
              //TODO check sign of a message
            val tagMac = rec?.getOrNull(2)?.payload?.let { String(it).split(" ").getOrNull(1) }

            if (tagMac != null) {
                mac = tagMac

                // mac is set first so that the enable-Bluetooth callback below can forward the
                // same value.
                if (isBluetoothAvailable()) {
                    model.onNfcReceive(mac)
                }
                else {
                    val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startBluetooth.launch(enableBTIntent)
                }
            }
            else {
                Timber.w("Unexpected NDEF message format")
            }

        }
        super.onNewIntent(intent)
    }

    /**
     * Registered as a property initializer so that registration happens while the activity is
     * being created; the Activity Result API rejects registering after the activity has started.
     */
    private val startBluetooth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                model.onNfcReceive(mac)
            }
            else {
                //TODO better text and actions
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ble_user_forbid))
                    .create()
                    .show()
            }
        }

    private fun isBluetoothAvailable() : Boolean {
        val bluetoothManager: BluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // False when the device has no adapter, Bluetooth is off, or the adapter is still in a
        // transitional state such as turning on.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled && bluetoothAdapter.state == BluetoothAdapter.STATE_ON
    }

    // Check for call backs
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, which an interrupted request can return, is handled as a denial
        // for codes 1, 2 and 3.
        when (requestCode) {
            1 -> {
                // Granting CONNECT continues the chain by asking for SCAN only if it is still
                // missing, so code 2 follows code 1.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //TODO connect awaiting tag
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN), 2)
                        }
                }
                else {
                    Timber.e("Permission denied 1")
                    // Dismissing the dialog finishes the activity, so a refused permission ends
                    // the app's main screen.
                    AlertDialog.Builder(this).setTitle(getString(R.string.no_ble_permission)).setOnDismissListener { finish() }.create().show()
                }
                return
            }
            2 -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //TODO connect awaiting tag
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 3)
                        }
                }
                else {
                    Timber.e("Permission denied 2 ${grantResults.firstOrNull()}")
                    AlertDialog.Builder(this).setTitle(getString(R.string.no_ble_permission)).setOnDismissListener { finish() }.create().show()
                }
                return
            }
            3 -> {
                // For fine location only refusal is handled; a grant needs no further step.
                if ((grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Timber.e("Permission denied 3")
                    AlertDialog.Builder(this).setTitle(getString(R.string.no_ble_permission)).setOnDismissListener { finish() }.create().show()
                }
            }
            else -> {
                // Codes other than 1, 2 and 3 are only logged.
                Timber.w("Unknown request code $requestCode")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns whether the NavController could move up; false leaves the event unhandled by
        // navigation.
        return navController.navigateUp()
    }

}
