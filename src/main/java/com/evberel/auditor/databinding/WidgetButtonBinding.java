/*
 * Inflates widget_button, whose root is itself the Button, so the binding has no child fields and
 * getRoot returns that button.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout widget_button, written by hand as a Gradle build would generate it. */
public final class WidgetButtonBinding implements ViewBinding {
  @NonNull private final Button rootView;

  private WidgetButtonBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set layout params. The button is added by hand
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_button, parent, false);
    if (attachToParent) parent.addView(root);
    return new WidgetButtonBinding((Button) root);
  }
}
