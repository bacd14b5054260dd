/*
 * Supplies navigation directions for three actions, each a fresh NavDirections object that holds
 * only a resource action id and carries no arguments.
 */
package com.evberel.auditor.DeviceModule.Ui;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.evberel.auditor.R;

public class DataScreenFragmentDirections {
  /**
   * Private, so the class is used only through its static factories.
   */
  private DataScreenFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionLeaveDataActivity() {
    return new ActionOnlyNavDirections(R.id.action_leaveDataActivity);
  }

  @NonNull
  public static NavDirections actionDataScreenFragmentToSimpleFragment() {
    return new ActionOnlyNavDirections(R.id.action_dataScreenFragment_to_simpleFragment);
  }

  @NonNull
  public static NavDirections toNewMissionFragment() {
    return new ActionOnlyNavDirections(R.id.toNewMissionFragment);
  }
}
