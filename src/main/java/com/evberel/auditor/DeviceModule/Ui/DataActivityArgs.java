/*
 * Holds the four navigation arguments a screen receives (a BluetoothDevice, two int values and a
 * long serial) in one string-keyed map, and converts them between a Bundle, a SavedStateHandle and
 * this typed form. The fromBundle and fromSavedStateHandle factories start from an empty instance
 * and either fill every key or throw. The Builder's four-value constructor also sets every key, so
 * each instance built through these paths holds all four. The typed getters, equals, hashCode and
 * toString all read that map, and toBundle and toSavedStateHandle write it back out under the same
 * key names.
 */
package com.evberel.auditor.DeviceModule.Ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

public class DataActivityArgs implements NavArgs {
  /**
   * Keyed by argument name, with the device and boxed Integer and Long values that the getters
   * cast and unbox.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Only the factory methods use this, and they fill the map before returning the instance.
   */
  private DataActivityArgs() {
  }

  @SuppressWarnings("unchecked")
  private DataActivityArgs(HashMap argumentsMap) {
    // Copies the entries, so later setter calls on the Builder do not reach an instance it already
    // built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static DataActivityArgs fromBundle(@NonNull Bundle bundle) {
    DataActivityArgs __result = new DataActivityArgs();
    // Set before any value is read so the Bundle can unparcel the BluetoothDevice with this app's
    // class loader.
    bundle.setClassLoader(DataActivityArgs.class.getClassLoader());
    if (bundle.containsKey("device")) {
      // BluetoothDevice implements Parcelable, so this check passes and the value is read with a
      // plain cast.
      if (Parcelable.class.isAssignableFrom(BluetoothDevice.class) || Serializable.class.isAssignableFrom(BluetoothDevice.class)) {
        BluetoothDevice device = (BluetoothDevice) bundle.get("device");
        // A key that is present but holds null is rejected here rather than stored, which keeps
        // getDevice non-null.
        if (device == null) {
          throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("device", device);
      } else {
        throw new UnsupportedOperationException(BluetoothDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"device\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("readPasswordHash")) {
      int readPasswordHash;
      // getInt falls back to 0 when the stored value is not an int; presence was already checked,
      // so a missing key never gets here.
      readPasswordHash = bundle.getInt("readPasswordHash");
      __result.arguments.put("readPasswordHash", readPasswordHash);
    } else {
      throw new IllegalArgumentException("Required argument \"readPasswordHash\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("writePasswordHash")) {
      int writePasswordHash;
      writePasswordHash = bundle.getInt("writePasswordHash");
      __result.arguments.put("writePasswordHash", writePasswordHash);
    } else {
      throw new IllegalArgumentException("Required argument \"writePasswordHash\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("deviceSerial")) {
      long deviceSerial;
      deviceSerial = bundle.getLong("deviceSerial");
      __result.arguments.put("deviceSerial", deviceSerial);
    } else {
      throw new IllegalArgumentException("Required argument \"deviceSerial\" is missing and does not have an android:defaultValue");
    }
    // Reaching this point means all four keys were found; any missing one throws earlier, so no
    // partial instance is returned.
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static DataActivityArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    DataActivityArgs __result = new DataActivityArgs();
    // Uses the same key names and checks as fromBundle, but reads from the handle with no class
    // loader step.
    if (savedStateHandle.contains("device")) {
      BluetoothDevice device;
      device = savedStateHandle.get("device");
      if (device == null) {
        throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("device", device);
    } else {
      throw new IllegalArgumentException("Required argument \"device\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("readPasswordHash")) {
      int readPasswordHash;
      // The handle's generic get result is unboxed here, so a key holding null throws
      // NullPointerException instead of the IllegalArgumentException used for a missing key.
      readPasswordHash = savedStateHandle.get("readPasswordHash");
      __result.arguments.put("readPasswordHash", readPasswordHash);
    } else {
      throw new IllegalArgumentException("Required argument \"readPasswordHash\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("writePasswordHash")) {
      int writePasswordHash;
      writePasswordHash = savedStateHandle.get("writePasswordHash");
      __result.arguments.put("writePasswordHash", writePasswordHash);
    } else {
      throw new IllegalArgumentException("Required argument \"writePasswordHash\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("deviceSerial")) {
      long deviceSerial;
      deviceSerial = savedStateHandle.get("deviceSerial");
      __result.arguments.put("deviceSerial", deviceSerial);
    } else {
      throw new IllegalArgumentException("Required argument \"deviceSerial\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public BluetoothDevice getDevice() {
    // Casts without checking; the factories and the Builder keep this key holding a non-null
    // device.
    return (BluetoothDevice) arguments.get("device");
  }

  @SuppressWarnings("unchecked")
  public int getReadPasswordHash() {
    // Unboxes the stored Integer, which every factory-built instance has because the factories
    // require the key.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Each key is written only if present; since instances carry all four, the bundle normally
    // gets four entries.
    if (arguments.containsKey("device")) {
      BluetoothDevice device = (BluetoothDevice) arguments.get("device");
      // The null test also sends a null device to putParcelable, so a null never takes the
      // Serializable branch.
      if (Parcelable.class.isAssignableFrom(BluetoothDevice.class) || device == null) {
        __result.putParcelable("device", (Parcelable) Parcelable.class.cast(device));
      } else if (Serializable.class.isAssignableFrom(BluetoothDevice.class)) {
        __result.putSerializable("device", (Serializable) Serializable.class.cast(device));
      } else {
        throw new UnsupportedOperationException(BluetoothDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    // Written with putInt so that fromBundle's getInt reads it back under the same key and type.
    if (arguments.containsKey("readPasswordHash")) {
      int readPasswordHash = (int) arguments.get("readPasswordHash");
      __result.putInt("readPasswordHash", readPasswordHash);
    }
    if (arguments.containsKey("writePasswordHash")) {
      int writePasswordHash = (int) arguments.get("writePasswordHash");
      __result.putInt("writePasswordHash", writePasswordHash);
    }
    if (arguments.containsKey("deviceSerial")) {
      long deviceSerial = (long) arguments.get("deviceSerial");
      // Stored as a long; reading it back with getInt would give the 0 fallback instead.
      __result.putLong("deviceSerial", deviceSerial);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Each call builds a fresh handle, so later set calls on it leave this instance's map
    // unchanged.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("device")) {
      BluetoothDevice device = (BluetoothDevice) arguments.get("device");
      if (Parcelable.class.isAssignableFrom(BluetoothDevice.class) || device == null) {
        __result.set("device", (Parcelable) Parcelable.class.cast(device));
      } else if (Serializable.class.isAssignableFrom(BluetoothDevice.class)) {
        __result.set("device", (Serializable) Serializable.class.cast(device));
      } else {
        throw new UnsupportedOperationException(BluetoothDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("readPasswordHash")) {
      int readPasswordHash = (int) arguments.get("readPasswordHash");
      __result.set("readPasswordHash", readPasswordHash);
    }
    if (arguments.containsKey("writePasswordHash")) {
      int writePasswordHash = (int) arguments.get("writePasswordHash");
      __result.set("writePasswordHash", writePasswordHash);
    }
    if (arguments.containsKey("deviceSerial")) {
      long deviceSerial = (long) arguments.get("deviceSerial");
      __result.set("deviceSerial", deviceSerial);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Compares exact classes rather than using instanceof, so only another DataActivityArgs can be
    // equal.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    DataActivityArgs that = (DataActivityArgs) object;
    // For each key, presence is compared before value, so an instance lacking a key differs from
    // one that has it.
    if (arguments.containsKey("device") != that.arguments.containsKey("device")) {
      return false;
    }
    // Defers to BluetoothDevice.equals and counts two null devices as equal.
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
    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in the same order equals checks them, multiplying by 31 each step. For
    // example, with a device hash of 0, read 5, write 7 and serial 0: 31, then 966, then 29953,
    // then 928543.
    int result = 1;
    result = 31 * result + (getDevice() != null ? getDevice().hashCode() : 0);
    result = 31 * result + getReadPasswordHash();
    result = 31 * result + getWritePasswordHash();
    // Folds the long into an int by XOR-ing its high and low halves: 0x100000002 becomes
    // 0x100000003, which casts to 3.
    result = 31 * result + (int) (getDeviceSerial() ^ (getDeviceSerial() >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "DataActivityArgs{"
        + "device=" + getDevice()
        + ", readPasswordHash=" + getReadPasswordHash()
        + ", writePasswordHash=" + getWritePasswordHash()
        + ", deviceSerial=" + getDeviceSerial()
        + "}";
  }

  /**
   * Mutable helper for assembling or editing an argument set; build copies its current map into a
   * new instance.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * All four values are required up front, so every instance this Builder produces has every
     * key.
     */
    public Builder(@NonNull BluetoothDevice device, int readPasswordHash, int writePasswordHash,
        long deviceSerial) {
      // The @NonNull annotation is not enforced at runtime, so this check does the rejecting.
      if (device == null) {
        throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("device", device);
      this.arguments.put("readPasswordHash", readPasswordHash);
      this.arguments.put("writePasswordHash", writePasswordHash);
      this.arguments.put("deviceSerial", deviceSerial);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull DataActivityArgs original) {
      // Copies the entries, so setters on this Builder leave the original instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public DataActivityArgs build() {
      // Each call yields a separate instance with its own map, so one Builder can produce several
      // differing argument sets.
      DataActivityArgs result = new DataActivityArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setDevice(@NonNull BluetoothDevice device) {
      // Applies the same null rule as the constructor, so an edit cannot leave the device null.
      if (device == null) {
        throw new IllegalArgumentException("Argument \"device\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("device", device);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setReadPasswordHash(int readPasswordHash) {
      // Overwrites the value under the existing key; returning this lets setter calls be chained.
      this.arguments.put("readPasswordHash", readPasswordHash);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setWritePasswordHash(int writePasswordHash) {
      this.arguments.put("writePasswordHash", writePasswordHash);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setDeviceSerial(long deviceSerial) {
      this.arguments.put("deviceSerial", deviceSerial);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public BluetoothDevice getDevice() {
      // Reflects the Builder's current value, including any setter calls made so far.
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
  }
}
