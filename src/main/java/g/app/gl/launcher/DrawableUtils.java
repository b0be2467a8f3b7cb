package g.app.gl.launcher;

import android.graphics.drawable.Drawable;

public abstract class DrawableUtils {
    /**
     * Returns a separate instance through the constant state, so later bounds or tint changes
     * leave the source alone. Falls back to mutating the source when no copy can be made.
     */
    public static final Drawable copyDrawable(Drawable drawable) {
        try {
            Drawable.ConstantState constantState = drawable.getConstantState();
            Drawable mutate;
            if (constantState == null || (mutate = constantState.newDrawable()) == null || (mutate = mutate.mutate()) == null) {
                mutate = drawable.mutate();
            }
            return mutate;
        } catch (Exception e) {
            Drawable mutate2 = drawable.mutate();
            return mutate2;
        }
    }
}
