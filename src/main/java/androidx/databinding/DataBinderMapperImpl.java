/*
 * Resolves a layout id to its data binding object: only activity_data, inflated from a single root
 * view, produces one, while every other lookup here returns null or 0.
 */
package androidx.databinding;

import android.view.View;
import com.evberel.auditor.R;
import com.evberel.auditor.databinding.ActivityDataBinding;

/** Generated in a Gradle build: DataBindingUtil asks it for the binding of a layout. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_data) return new ActivityDataBinding(component, view);
        // Null tells the caller that this mapper has no binding for the layout id.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override public int getLayoutId(String tag) { return 0; }
    @Override public String convertBrIdToString(int localId) { return null; }
}
