/*
 * Builds the two navigation actions that leave the manual Bluetooth screen. Both wrap the same
 * four values in a ToDataActivity: the device, two password hashes and the serial. The two actions
 * differ only in their action id.
 */
package com.evberel.auditor.SearchModule.Ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.evberel.auditor.R;

public class ManualBleFragmentDirections {
  private ManualBleFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMacSelected(@NonNull BluetoothDevice device,
      int readPasswordHash, int writePasswordHash, long deviceSerial) {
    return new ToDataActivity(R.id.action_mac_selected, device, readPasswordHash, writePasswordHash, deviceSerial);
  }

  @NonNull
  public static NavDirections actionManualNfcReceived(@NonNull BluetoothDevice device,
      int readPasswordHash, int writePasswordHash, long deviceSerial) {
    return new ToDataActivity(R.id.action_manual_nfc_received, device, readPasswordHash, writePasswordHash, deviceSerial);
  }

  /**
   * Writes the four arguments as MainFragmentDirections.ActionNfcReceived does, for
   * DataActivityArgs.fromBundle.
   */
  private static class ToDataActivity implements NavDirections {
    private final int actionId;
    /**
     * Filled once in the constructor; its keys must match the names by which the destination reads
     * its arguments.
     */
    private final Bundle arguments = new Bundle();

    private ToDataActivity(int actionId, @NonNull BluetoothDevice device, int readPasswordHash,
        int writePasswordHash, long deviceSerial) {
      this.actionId = actionId;
      arguments.putParcelable("device", device);
      arguments.putInt("readPasswordHash", readPasswordHash);
      arguments.putInt("writePasswordHash", writePasswordHash);
      arguments.putLong("deviceSerial", deviceSerial);
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // Each call returns a new copy, so a caller that edits the bundle cannot change the stored
      // arguments or what a later call returns.
      return new Bundle(arguments);
    }

    @Override
    public int getActionId() {
      return actionId;
    }
  }
}
