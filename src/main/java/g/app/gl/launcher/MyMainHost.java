/*
 * A FrameLayout that hands the same WindowInsets object to each child in turn and then returns it
 * unchanged, so one child's handling does not alter what later siblings receive.
 */
package g.app.gl.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public final class MyMainHost extends FrameLayout {

    public MyMainHost(Context context, AttributeSet attributeSet) {
        // Delegates with a default style attribute of 0.
        this(context, attributeSet, 0);
    }

    public MyMainHost(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        return super.fitSystemWindows(rect);
    }

    // Passes the same insets to every child instead of letting them be consumed
    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets windowInsets) {
        int childCount = getChildCount();
        int i = 0;
        while (i < childCount) {
            getChildAt(i).dispatchApplyWindowInsets(windowInsets);
            i++;
        }
        // The original insets are returned to the parent as received.
        return windowInsets;
    }
}
