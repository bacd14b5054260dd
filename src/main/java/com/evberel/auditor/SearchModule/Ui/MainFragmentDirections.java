/*
 * Builds navigation directions from the main screen: one action with no arguments and one that
 * carries a Bluetooth device, two int values and a long serial. ActionNfcReceived keeps those
 * values in a name-keyed map and lets setters change them. Its getArguments turns them into a
 * Bundle under the same keys and types that DataActivityArgs.fromBundle reads. Its equals and
 * hashCode cover the four values plus the action id.
 */
package com.evberel.auditor.SearchModule.Ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.evberel.auditor.R;

import java.io.Serializable;
import java.util.HashMap;

public class MainFragmentDirections {
  private MainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionManualEnable() {
    // Carries only the action id, with no argument values.
    return new ActionOnlyNavDirections(R.id.action_manual_enable);
  }

  @NonNull
  public static ActionNfcReceived actionNfcReceived(@NonNull BluetoothDevice device,
      int readPasswordHash, int writePasswordHash, long deviceSerial) {
    // The constructor validates its input, so a null device throws IllegalArgumentException here
    // at the call site rather than later at navigation.
    return new ActionNfcReceived(device, readPasswordHash, writePasswordHash, deviceSerial);
  }

  /**
   * Unlike DataActivityArgs, this type can be changed through its setters, so changing a value
   * after using it as a hash key also changes its hashCode.
   */
  public static class ActionNfcReceived implements NavDirections {
    /**
     * Holds the device and boxed Integer and Long values, which the getters unbox.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Reached only through actionNfcReceived; it stores all four keys, so every instance carries a
     * full argument set.
     */
    private ActionNfcReceived(@NonNull BluetoothDevice device, int readPasswordHash,
        int writePasswordHash, long deviceSerial) {
      // @NonNull is not checked at runtime, so this explicit test keeps a null device out of the
      // map.
      if (device == null) {
        throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("device", device);
      this.arguments.put("readPasswordHash", readPasswordHash);
      this.arguments.put("writePasswordHash", writePasswordHash);
      this.arguments.put("deviceSerial", deviceSerial);
    }

    @NonNull
    public ActionNfcReceived setDevice(@NonNull BluetoothDevice device) {
      // Applies the same null rule as the constructor, so no setter can leave the device null.
      if (device == null) {
        throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("device", device);
      return this;
    }

    @NonNull
    public ActionNfcReceived setReadPasswordHash(int readPasswordHash) {
      // Overwrites the value under the existing key and returns this so calls can be chained.
      this.arguments.put("readPasswordHash", readPasswordHash);
      return this;
    }

    @NonNull
    public ActionNfcReceived setWritePasswordHash(int writePasswordHash) {
      this.arguments.put("writePasswordHash", writePasswordHash);
      return this;
    }

    @NonNull
    public ActionNfcReceived setDeviceSerial(long deviceSerial) {
      this.arguments.put("deviceSerial", deviceSerial);
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // A new Bundle is built on every call, so changes to a returned bundle do not feed back into
      // this action.
      Bundle __result = new Bundle();
      if (arguments.containsKey("device")) {
        BluetoothDevice device = (BluetoothDevice) arguments.get("device");
        // BluetoothDevice implements Parcelable, so the device is stored with putParcelable; the
        // null test also sends a null through this branch.
        if (Parcelable.class.isAssignableFrom(BluetoothDevice.class) || device == null) {
          __result.putParcelable("device", (Parcelable) Parcelable.class.cast(device));
        } else if (Serializable.class.isAssignableFrom(BluetoothDevice.class)) {
          __result.putSerializable("device", (Serializable) Serializable.class.cast(device));
        } else {
          throw new UnsupportedOperationException(BluetoothDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("readPasswordHash")) {
        int readPasswordHash = (int) arguments.get("readPasswordHash");
        // Uses putInt and putLong for the numeric values, matching the getInt and getLong reads in
        // DataActivityArgs.fromBundle.
        __result.putInt("readPasswordHash", readPasswordHash);
      }
      if (arguments.containsKey("writePasswordHash")) {
        int writePasswordHash = (int) arguments.get("writePasswordHash");
        __result.putInt("writePasswordHash", writePasswordHash);
      }
      if (arguments.containsKey("deviceSerial")) {
        long deviceSerial = (long) arguments.get("deviceSerial");
        __result.putLong("deviceSerial", deviceSerial);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // The only value not kept in the map; equals and hashCode still include it.
      return R.id.action_nfc_received;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public BluetoothDevice getDevice() {
      // Casts without checking; the constructor and setDevice keep a non-null device under this
      // key.
      return (BluetoothDevice) arguments.get("device");
    }

    @SuppressWarnings("unchecked")
    public int getReadPasswordHash() {
      return (int) arguments.get("readPasswordHash");
    }

    @SuppressWarnings("unchecked")
    public int getWritePasswordHash() {
      return (int) arguments.get("writePasswordHash");
    }

    @SuppressWarnings("unchecked")
    public long getDeviceSerial() {
      return (long) arguments.get("deviceSerial");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      // Compares exact classes, so only another ActionNfcReceived can be equal.
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionNfcReceived that = (ActionNfcReceived) object;
      // Checks each key's presence first and its value second, in the same order as
      // DataActivityArgs.equals.
      if (arguments.containsKey("device") != that.arguments.containsKey("device")) {
        return false;
      }
      if (getDevice() != null ? !getDevice().equals(that.getDevice()) : that.getDevice() != null) {
        return false;
      }
      if (arguments.containsKey("readPasswordHash") != that.arguments.containsKey("readPasswordHash")) {
        return false;
      }
      if (getReadPasswordHash() != that.getReadPasswordHash()) {
        return false;
      }
      if (arguments.containsKey("writePasswordHash") != that.arguments.containsKey("writePasswordHash")) {
        return false;
      }
      if (getWritePasswordHash() != that.getWritePasswordHash()) {
        return false;
      }
      if (arguments.containsKey("deviceSerial") != that.arguments.containsKey("deviceSerial")) {
        return false;
      }
      if (getDeviceSerial() != that.getDeviceSerial()) {
        return false;
      }
      // Adds the action id to the comparison, although getActionId always returns the same
      // constant here.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Uses the same 31-multiplier scheme as DataActivityArgs.hashCode, then mixes in the action
      // id last as 31 times the running result plus the id. The same argument set therefore hashes
      // differently here than in DataActivityArgs.
      int result = 1;
      result = 31 * result + (getDevice() != null ? getDevice().hashCode() : 0);
      result = 31 * result + getReadPasswordHash();
      result = 31 * result + getWritePasswordHash();
      // XORs the high and low halves of the serial: 0x100000002 folds to 3.
      result = 31 * result + (int) (getDeviceSerial() ^ (getDeviceSerial() >>> 32));
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionNfcReceived(actionId=" + getActionId() + "){"
          + "device=" + getDevice()
          + ", readPasswordHash=" + getReadPasswordHash()
          + ", writePasswordHash=" + getWritePasswordHash()
          + ", deviceSerial=" + getDeviceSerial()
          + "}";
    }
  }
}
