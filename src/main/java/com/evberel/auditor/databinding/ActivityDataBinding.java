/*
 * Binding for the activity_data layout that exposes only its drawer root and navigation view. It
 * has no variables or observed fields, so every binding callback does nothing or reports nothing
 * to do.
 */
package com.evberel.auditor.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import com.evberel.auditor.R;
import com.google.android.material.navigation.NavigationView;

/** Data binding for layout activity_data, written by hand as a Gradle build would generate it. */
public class ActivityDataBinding extends ViewDataBinding {
    @NonNull public final DrawerLayout drawerLayout;
    @NonNull public final NavigationView navView;

    public ActivityDataBinding(DataBindingComponent component, View root) {
        // The 0 is the number of observed local fields, which is why onFieldChange can always
        // return false.
        super(component, root, 0);
        // The layout root must be a DrawerLayout; any other root makes this cast throw.
        drawerLayout = (DrawerLayout) root;
        navView = root.findViewById(R.id.navView);
        setRootTag(root);
    }

    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
