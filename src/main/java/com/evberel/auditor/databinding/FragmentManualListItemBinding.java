/*
 * Inflates one fragment_manual_list_item row and holds its LinearLayout root and the mac and label
 * text views.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout fragment_manual_list_item, written by hand as a Gradle build would generate it. */
public final class FragmentManualListItemBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextView mac;
  @NonNull public final TextView label;

  private FragmentManualListItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.mac = rootView.findViewById(R.id.mac);
    this.label = rootView.findViewById(R.id.label);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManualListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent set the row's layout params. The row is
    // added by hand only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_manual_list_item, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout or this cast throws.
    return new FragmentManualListItemBinding((LinearLayout) root);
  }
}
