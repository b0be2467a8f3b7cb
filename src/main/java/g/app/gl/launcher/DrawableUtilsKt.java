package g.app.gl.launcher;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.drawable.Drawable;

public abstract class DrawableUtilsKt {
    /**
     * Returns a separate instance through the constant state, so later bounds or tint changes
     * leave the source alone. Falls back to mutating the source when no copy can be made.
     */
    public static final Drawable copyDrawable(Drawable drawable) {
        Intrinsics.checkNotNullParameter(drawable, "<this>");
        try {
            Drawable.ConstantState constantState = drawable.getConstantState();
            Drawable mutate;
            if (constantState == null || (mutate = constantState.newDrawable()) == null || (mutate = mutate.mutate()) == null) {
                mutate = drawable.mutate();
            }
            Intrinsics.checkNotNull(mutate);
            return mutate;
        } catch (Exception e) {
            Drawable mutate2 = drawable.mutate();
            Intrinsics.checkNotNull(mutate2);
            return mutate2;
        }
    }
}
