/*
 * Inflates fragment_device_config and holds its RecyclerView root and the device_config_list
 * RecyclerView.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout fragment_device_config, written by hand as a Gradle build would generate it. */
public final class FragmentDeviceConfigBinding implements ViewBinding {
  @NonNull private final RecyclerView rootView;
  @NonNull public final RecyclerView deviceConfigList;

  private FragmentDeviceConfigBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
    // findViewById also tests the root itself, so deviceConfigList is rootView whenever the root
    // carries this id.
    this.deviceConfigList = rootView.findViewById(R.id.device_config_list);
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set the root's layout params. The view is added
    // by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_device_config, parent, false);
    if (attachToParent) parent.addView(root);
    return new FragmentDeviceConfigBinding((RecyclerView) root);
  }
}
