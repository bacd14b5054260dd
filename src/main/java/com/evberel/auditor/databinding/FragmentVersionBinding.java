/*
 * Inflates fragment_version and holds its FrameLayout root and the version TextInputLayout inside
 * it.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;
import com.google.android.material.textfield.TextInputLayout;

/** View binding for layout fragment_version, written by hand as a Gradle build would generate it. */
public final class FragmentVersionBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;
  @NonNull public final TextInputLayout version;

  private FragmentVersionBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.version = rootView.findViewById(R.id.version);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent set the root's layout params. The root is
    // added by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_version, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a FrameLayout or this cast throws.
    return new FragmentVersionBinding((FrameLayout) root);
  }
}
