/*
 * Inflates fragment_reports and holds every view used from it. These are the pdf, csv and trl
 * buttons, the generate button, a progress bar, a check image, the open and save buttons and an
 * image share button. The constructor looks each one up once by id from the LinearLayout root, so
 * the fields stay fixed for the life of the binding.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout fragment_reports, written by hand as a Gradle build would generate it. */
public final class FragmentReportsBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final Button pdfButton;
  @NonNull public final Button csvButton;
  @NonNull public final Button trlButton;
  @NonNull public final Button generateReportButton;
  @NonNull public final ProgressBar reportsProgressIndicator;
  @NonNull public final ImageView greenCheck;
  @NonNull public final Button openButton;
  @NonNull public final Button saveButton;
  @NonNull public final ImageButton shareButton;

  private FragmentReportsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.pdfButton = rootView.findViewById(R.id.pdf_button);
    this.csvButton = rootView.findViewById(R.id.csv_button);
    this.trlButton = rootView.findViewById(R.id.trl_button);
    this.generateReportButton = rootView.findViewById(R.id.generate_report_button);
    this.reportsProgressIndicator = rootView.findViewById(R.id.reports_progress_indicator);
    this.greenCheck = rootView.findViewById(R.id.green_check);
    this.openButton = rootView.findViewById(R.id.open_button);
    this.saveButton = rootView.findViewById(R.id.save_button);
    // Unlike the other controls, the share control is an ImageButton rather than a Button.
    this.shareButton = rootView.findViewById(R.id.share_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets a non-null parent supply the root's layout params. The root
    // is added by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_reports, parent, false);
    if (attachToParent) parent.addView(root);
    // The layout root must be a LinearLayout, otherwise this cast throws.
    return new FragmentReportsBinding((LinearLayout) root);
  }
}
