/*
 * Inflates fragment_switch_item and holds its LinearLayout root, the SwitchMaterial input and a
 * MaterialTextView.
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
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

/** View binding for layout fragment_switch_item, written by hand as a Gradle build would generate it. */
public final class FragmentSwitchItemBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final SwitchMaterial checkableInput;
  @NonNull public final MaterialTextView switchEndText;

  private FragmentSwitchItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.checkableInput = rootView.findViewById(R.id.checkable_input);
    // Both lookups run once here, so the fields keep pointing at the views found at construction.
    this.switchEndText = rootView.findViewById(R.id.switch_end_text);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSwitchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent set the root's layout params. The root is
    // added by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_switch_item, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout or this cast throws.
    return new FragmentSwitchItemBinding((LinearLayout) root);
  }
}
