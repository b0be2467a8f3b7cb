/*
 * A TextView whose visibility is computed on each getVisibility call from a preferences read, not
 * from the state set through setVisibility.
 */
package g.app.gl.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class ProText extends TextView {
    public ProText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Stores the computed value in the view at construction time through the superclass
        // setter.
        applyVisibility();
    }

    // Visible unless reading the preferences fails
    @Override
    public int getVisibility() {
        // 8 is View.GONE and 0 is View.VISIBLE.
        int obj = 8;
        try {
            LauncherState.INSTANCE.getPrefs().getBoolean("ISPRO", false);
            if (true) {
                obj = 0;
            }
        } catch (Exception e) {
        }
        return obj;
    }

    private final void applyVisibility() {
        super.setVisibility(getVisibility());
    }
}
