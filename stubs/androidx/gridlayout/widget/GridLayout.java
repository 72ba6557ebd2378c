// Stand-in for androidx.gridlayout's GridLayout: the platform GridLayout.
package androidx.gridlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the platform GridLayout; androidx's extends ViewGroup directly.
 */
public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
