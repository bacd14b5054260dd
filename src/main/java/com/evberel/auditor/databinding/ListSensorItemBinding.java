/*
 * Inflates one list_sensor_item row and holds its LinearLayout root and three TextInputLayouts:
 * serial, upper alarm and lower alarm.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;
import com.google.android.material.textfield.TextInputLayout;

/** View binding for layout list_sensor_item, written by hand as a Gradle build would generate it. */
public final class ListSensorItemBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextInputLayout serial;
  @NonNull public final TextInputLayout upperAlarm;
  @NonNull public final TextInputLayout lowerAlarm;

  private ListSensorItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.serial = rootView.findViewById(R.id.serial);
    this.upperAlarm = rootView.findViewById(R.id.upper_alarm);
    this.lowerAlarm = rootView.findViewById(R.id.lower_alarm);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListSensorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent set the row's layout params. The row is
    // added by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.list_sensor_item, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout, otherwise this cast throws.
    return new ListSensorItemBinding((LinearLayout) root);
  }
}
