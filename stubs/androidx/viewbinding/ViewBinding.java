// Stand-in for androidx.databinding:viewbinding, which no registry here serves: PermissionX's
// classes name this interface, so it must exist for them to load.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
