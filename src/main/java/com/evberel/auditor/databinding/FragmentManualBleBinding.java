/*
 * Inflates fragment_manual_ble and holds its RecyclerView root and the macList RecyclerView.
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

/** View binding for layout fragment_manual_ble, written by hand as a Gradle build would generate it. */
public final class FragmentManualBleBinding implements ViewBinding {
  @NonNull private final RecyclerView rootView;
  @NonNull public final RecyclerView macList;

  private FragmentManualBleBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
    // findViewById also tests the root itself, so macList is rootView whenever the root carries
    // this id.
    this.macList = rootView.findViewById(R.id.macList);
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManualBleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set layout params. The view is added by hand only
    // when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_manual_ble, parent, false);
    if (attachToParent) parent.addView(root);
    return new FragmentManualBleBinding((RecyclerView) root);
  }
}
