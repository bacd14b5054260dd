/*
 * Supplies one navigation direction, a fresh ActionOnlyNavDirections that holds a single resource
 * action id and carries no arguments.
 */
package com.evberel.auditor.DeviceModule.Ui;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.evberel.auditor.R;

public class NewMissionFragmentDirections {
  private NewMissionFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMissionStarted() {
    return new ActionOnlyNavDirections(R.id.action_missionStarted);
  }
}
