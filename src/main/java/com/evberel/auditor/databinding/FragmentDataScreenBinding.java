/*
 * Inflates fragment_data_screen and exposes its swipe-to-refresh container and the RecyclerView
 * inside it.
 */
package com.evberel.auditor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.evberel.auditor.R;

/** View binding for layout fragment_data_screen, written by hand as a Gradle build would generate it. */
public final class FragmentDataScreenBinding implements ViewBinding {
  @NonNull private final SwipeRefreshLayout rootView;
  @NonNull public final SwipeRefreshLayout refresh;
  @NonNull public final RecyclerView charList;

  private FragmentDataScreenBinding(@NonNull SwipeRefreshLayout rootView) {
    this.rootView = rootView;
    // findViewById also tests the root view itself, so refresh is the root whenever the root
    // carries this id.
    this.refresh = rootView.findViewById(R.id.refresh);
    this.charList = rootView.findViewById(R.id.charList);
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDataScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent set the root's layout params. The view is added
    // by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_data_screen, parent, false);
    if (attachToParent) parent.addView(root);
    return new FragmentDataScreenBinding((SwipeRefreshLayout) root);
  }
}
