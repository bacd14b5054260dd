/*
 * Inflates widget_line, whose root is a plain View with no children looked up.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout widget_line, written by hand as a Gradle build would generate it. */
public final class WidgetLineBinding implements ViewBinding {
  @NonNull private final View rootView;

  private WidgetLineBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets a non-null parent set layout params. The view is added by hand only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_line, parent, false);
    if (attachToParent) parent.addView(root);
    // The cast to View always holds, so any root this layout defines is accepted.
    return new WidgetLineBinding((View) root);
  }
}
