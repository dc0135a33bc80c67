// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves:
// the interface the binding classes implement, with the one member they override.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
