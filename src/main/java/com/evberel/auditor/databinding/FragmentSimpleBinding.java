/*
 * Inflates fragment_simple and holds its views. These are the generate, restart and to-advanced
 * buttons, the open and save buttons, and an image share button with its FrameLayout container and
 * label. They also include a progress bar, a check image and the buttons_container layout. All
 * lookups run once in the constructor against the LinearLayout root, so the fields stay fixed for
 * the life of this binding.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout fragment_simple, written by hand as a Gradle build would generate it. */
public final class FragmentSimpleBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final Button simpleGenerateButton;
  @NonNull public final Button simpleRestartButton;
  @NonNull public final Button simpleToAdvancedButton;
  @NonNull public final Button openButton;
  @NonNull public final Button saveButton;
  @NonNull public final ImageButton shareButton;
  @NonNull public final ProgressBar reportsProgressIndicator;
  @NonNull public final ImageView greenCheck;
  @NonNull public final LinearLayout buttonsContainer;
  @NonNull public final FrameLayout shareButtonContainer;
  @NonNull public final TextView shareLabel;

  private FragmentSimpleBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.simpleGenerateButton = rootView.findViewById(R.id.simple_generate_button);
    this.simpleRestartButton = rootView.findViewById(R.id.simple_restart_button);
    this.simpleToAdvancedButton = rootView.findViewById(R.id.simple_to_advanced_button);
    // The open, save and share buttons, the progress indicator and the check image use the same
    // ids and field names as in FragmentReportsBinding.
    this.openButton = rootView.findViewById(R.id.open_button);
    this.saveButton = rootView.findViewById(R.id.save_button);
    this.shareButton = rootView.findViewById(R.id.share_button);
    this.reportsProgressIndicator = rootView.findViewById(R.id.reports_progress_indicator);
    this.greenCheck = rootView.findViewById(R.id.green_check);
    this.buttonsContainer = rootView.findViewById(R.id.buttons_container);
    this.shareButtonContainer = rootView.findViewById(R.id.share_button_container);
    this.shareLabel = rootView.findViewById(R.id.share_label);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent supply the root's layout params. The root
    // is added by hand only when attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_simple, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout, otherwise this cast throws.
    return new FragmentSimpleBinding((LinearLayout) root);
  }
}
