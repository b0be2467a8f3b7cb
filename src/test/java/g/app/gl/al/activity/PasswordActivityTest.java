/*
 * Robolectric test of the lock settings screen on first use: the recovery-question dialog shown at
 * start, then a pattern and a PIN set through dialogs, then one of them deleted. Helpers read a
 * whole table as comma-joined strings, fetch and prepare the latest dialog, pick a list-dialog
 * entry, and fill and save the question form. Each step checks the tables forgot, forgotans,
 * password and passwordhide.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.upgrade.AppDatabase;
import g.app.gl.al.LockInput;
import g.app.gl.al.TestApps;
import g.app.gl.launcher.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    @Before
    public void newProcess() {
        // Runs before the test so it starts from fresh app state and an empty database.
        TestApps.newProcess();
    }

    static List<String> rows(String table) {
        List<String> out = new ArrayList<>();
        // Each row becomes its columns' string values joined by commas, e.g. (1, "1235") becomes
        // "1,1235"; try-with-resources closes the cursor.
        try (android.database.Cursor c = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) row.append(',').append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    static View latestDialog() {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The decor view goes through LockInput.layout before it is returned, so every caller gets
        // it after that call.
        LockInput.layout(root);
        return root;
    }

    /** Picks an entry of the ListDialog on screen. */
    static void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    static void answer(View question, String custom, String answer) {
        ((EditText) question.findViewById(R.id.custom_question_input)).setText(custom);
        ((EditText) question.findViewById(R.id.answer_input)).setText(answer);
        // Fills both fields and clicks save; the dialog itself decides whether to accept the
        // entry.
        question.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void firstUseAsksTheRecoveryQuestionThenSetsAPatternTwiceAndAPinAndDeletesOne() {
        // setup runs the activity to resumed; the question dialog is already the latest dialog at
        // that point.
        PasswordActivity settings = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        AlertDialog questionDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View question = latestDialog();
        ((Spinner) question.findViewById(R.id.question_spinner)).setSelection(4);
        answer(question, "My car?", "Blue");
        // A second answer that differs from the first keeps the dialog open and writes nothing to
        // forgotans.
        answer(question, "My first car's colour?", "Blu");
        assertTrue(questionDialog.isShowing());
        assertEquals(List.of(), rows("forgotans"));
        // Repeating "Blue" closes the dialog; forgot stores the spinner position 4 with the
        // question text of this last entry.
        answer(question, "My first car's colour?", "Blue");
        assertFalse(questionDialog.isShowing());
        assertEquals(List.of("4,My first car's colour?"), rows("forgot"));
        assertEquals(List.of("Blue"), rows("forgotans"));
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.first_action).performClick();
        // Entry 0 of the list dialog leads to a box driven by LockInput.draw; entry 1 leads to one
        // driven by LockInput.type.
        choose(0);
        View box = latestDialog();
        LockInput.draw(box, "1235");
        LockInput.draw(box, "1236");
        // A second pattern that differs shows the wrong message and stores nothing; the next draw
        // of "1235" stores row "1,1235".
        assertEquals(settings.getString(R.string.wrong), ((TextView) box.findViewById(R.id.pattern_lock_message)).getText().toString());
        assertEquals(List.of(), rows("password"));
        LockInput.draw(box, "1235");
        assertEquals(List.of("1,1235"), rows("password"));

        settings.findViewById(R.id.hided_new).performClick();
        choose(1);
        box = latestDialog();
        LockInput.type(box, "2580");
        LockInput.type(box, "2580");
        // Two equal PIN entries store row "0,2580" in passwordhide.
        assertEquals(List.of("0,2580"), rows("passwordhide"));

        settings.findViewById(R.id.third_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), rows("password"));
        assertEquals(List.of("0,2580"), rows("passwordhide"));
    }
}
