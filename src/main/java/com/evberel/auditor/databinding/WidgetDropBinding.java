/*
 * Inflates widget_drop, whose root is a TextInputLayout with no child views looked up; getRoot
 * returns it.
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

/** View binding for layout widget_drop, written by hand as a Gradle build would generate it. */
public final class WidgetDropBinding implements ViewBinding {
  @NonNull private final TextInputLayout rootView;

  private WidgetDropBinding(@NonNull TextInputLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetDropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set layout params. The root is added by hand only
    // when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_drop, parent, false);
    if (attachToParent) parent.addView(root);
    // The root must be a TextInputLayout or this cast throws.
    return new WidgetDropBinding((TextInputLayout) root);
  }
}
