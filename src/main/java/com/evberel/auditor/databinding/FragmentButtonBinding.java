/*
 * Inflates the fragment_button layout and holds its FrameLayout root and the MaterialButton inside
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
import com.google.android.material.button.MaterialButton;

/** View binding for layout fragment_button, written by hand as a Gradle build would generate it. */
public final class FragmentButtonBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;
  @NonNull public final MaterialButton textButton;

  private FragmentButtonBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.textButton = rootView.findViewById(R.id.textButton);
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets a non-null parent supply the root's layout
    // params. The root is then added by hand only when attachToParent is true, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_button, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a FrameLayout or this cast throws.
    return new FragmentButtonBinding((FrameLayout) root);
  }
}
