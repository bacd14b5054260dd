/*
 * Inflates fragment_datetime_item and holds its TextInputLayout root and the field_input input
 * layout.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;
import com.google.android.material.textfield.TextInputLayout;

/** View binding for layout fragment_datetime_item, written by hand as a Gradle build would generate it. */
public final class FragmentDatetimeItemBinding implements ViewBinding {
  @NonNull private final TextInputLayout rootView;
  @NonNull public final TextInputLayout fieldInput;

  private FragmentDatetimeItemBinding(@NonNull TextInputLayout rootView) {
    this.rootView = rootView;
    // findViewById also tests the root itself, so fieldInput is rootView whenever the root has
    // this id.
    this.fieldInput = rootView.findViewById(R.id.field_input);
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDatetimeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets a non-null parent still set layout params. The root is added by hand only
    // when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_datetime_item, parent, false);
    if (attachToParent) parent.addView(root);
    return new FragmentDatetimeItemBinding((TextInputLayout) root);
  }
}
