/*
 * A single Robolectric test that acts as the launcher of one activity. It builds a MAIN intent for
 * the named class in package g.app.gl.al, adds the extras as Strings, runs the activity through
 * setup and the main looper, then measures and lays out the decor view at 1080x1920 before
 * printing its texts and drawing it into a PNG.
 */
package g.app.gl.al;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host here: starts the activity named by -Dactivity (the HOME activity by default, as
 * the home key would), with -Dextras=key=value,..., runs the main looper, prints the texts shown
 * and saves target/screen.png. Run it with: mvn test -Dtest=Start [-Dactivity=...] [-Dextras=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "g.app.gl.al.activity.HomeActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("g.app.gl.al", name));
        // Only the default target gets CATEGORY_HOME; a named activity gets a plain MAIN intent.
        if (System.getProperty("activity") == null) intent.addCategory(Intent.CATEGORY_HOME);
        String extras = System.getProperty("extras", "");
        // An empty property splits into one empty pair, which eq > 0 skips, as it does a pair
        // without '=' or starting with it. For "a=b=c" the key is a and the value b=c.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets work posted during setup run before the screen is read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF303030); // the wallpaper Android draws behind a translucent window
        root.draw(canvas);
        // The path is relative to the working directory of the test run.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
