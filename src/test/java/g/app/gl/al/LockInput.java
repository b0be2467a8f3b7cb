/*
 * Test helpers that drive the lock views through real touch and click events. draw lays the root
 * out at 1080x1920, finds the first MaterialLockView and sends one DOWN, a MOVE for each further
 * cell, then UP. type looks up each digit's Button by its text, clicks it, and then runs the main
 * looper so posted work settles.
 */
package g.app.gl.al;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import g.app.gl.al.pattern.MaterialLockView;
import org.robolectric.shadows.ShadowLooper;

/** A user's hand on the lock views: draws a pattern on the 3x3 grid, types a PIN on the keypad. */
public final class LockInput {
    private LockInput() {}

    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked before its children, and the first match in
        // child order wins; null when none matches.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the cells (1 to 9, row by row) as one stroke. */
    public static MaterialLockView draw(View root, String cells) {
        layout(root);
        MaterialLockView grid = find(root, MaterialLockView.class);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Cell '1' is index 0; for example '6' gives n 5, column 2 and row 1, so the touch
            // lands at the centre of the right cell in the middle row.
            int n = cells.charAt(i) - '1';
            float x = (n % 3 + 0.5f) * grid.getWidth() / 3f;
            float y = (n / 3 + 0.5f) * grid.getHeight() / 3f;
            // All events share one time, so the stroke takes no time; the first point is DOWN and
            // the rest are MOVE.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Ends the stroke; this UP event's own position is 0,0.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        return grid;
    }

    /** Presses the digit keys. */
    public static void type(View root, String digits) {
        // A digit with no key on screen makes key return null, and the click then throws.
        for (char c : digits.toCharArray()) key(root, String.valueOf(c)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Button key(View view, String digit) {
        if (view instanceof Button && digit.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), digit);
                if (found != null) return found;
            }
        }
        return null;
    }
}
