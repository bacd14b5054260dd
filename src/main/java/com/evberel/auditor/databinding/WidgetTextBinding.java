/*
 * Inflates widget_text and holds its LinearLayout root with the left and right text views.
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

/** View binding for layout widget_text, written by hand as a Gradle build would generate it. */
public final class WidgetTextBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final TextView leftText;
  @NonNull public final TextView rightText;

  private WidgetTextBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.leftText = rootView.findViewById(R.id.leftText);
    this.rightText = rootView.findViewById(R.id.rightText);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set the root's layout params. The root is added
    // by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_text, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout, otherwise this cast throws.
    return new WidgetTextBinding((LinearLayout) root);
  }
}
