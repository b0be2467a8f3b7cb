/*
 * Lets the user manage two stored secrets, each a pattern or a PIN: the lock password in the
 * password table and the hidden password in passwordhide. Each table holds at most one row,
 * written as a mode flag (1 for pattern, 0 for PIN) and the secret. When passwordhide has a row,
 * onCreate first shows a lock view, and the settings screen from setupContent appears only after
 * onUnlocked or a confirmed recovery dialog. New passwords go from the type choice dialog to
 * PatternHelper, then onPatternMatched and savePassword. Deletions go from ActionDialog to
 * onResult. The hiddenMode flag, set by the four click handlers, decides which table these flows
 * write to.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import app.upgrade.AppDatabase
import app.upgrade.CursorUtils
import g.app.gl.launcher.ActionDialog
import g.app.gl.launcher.HideDialog
import g.app.gl.launcher.InfoPopup
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.ListDialog
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import g.app.gl.al.PatternHelper
import g.app.gl.locker.Passwordservice
import app.keypad.LockListener
import app.keypad.LockPanelView
import app.keypad.PinKeypadView

class PasswordActivity : AppCompatActivity(), ActionDialog.ResultListener, LockListener, PatternHelper.PatternCallback {

    /**
     * Goes through messenger, which setupContent assigns, so this works only once the settings
     * screen has been built.
     */
    fun showMessage(msg: String) {
        messenger.showText(msg)
    }

    /**
     * Builds the settings screen, loads each checkbox from prefs and wires its handler. Called
     * from onCreate, onUnlocked or a confirmed recovery dialog, after any lock view has been
     * shown.
     */
    private fun setupContent() {
        setContentView(R.layout.act_password)
        val root = findViewById<RelativeLayout>(R.id.root)
        val cursor = AppDatabase.getPasswordDb().rawQuery("SELECT * FROM password", null)
        // noPassword is true exactly when the password table has no rows. It feeds the third
        // action's enabled state in updateCheckBoxes.
        this.noPassword = cursor.count == 0
        cursor.close()


        // passwordHidden is true when passwordhide is empty, so the second action is dimmed until
        // a hidden password exists.
        setSecondActionEnabled(!passwordHidden)
        messenger = InfoPopup(this, root, layoutInflater.inflate(R.layout.pop_up_message, null, false) as ViewGroup)
        vibratePattern = LauncherState.prefs.getBoolean("VIBRATEPATTERN", false)
        useSamePassword = LauncherState.prefs.getBoolean("USESAMEPASS", false)
        useSame = findViewById(R.id.same_password)
        val hidePattern = findViewById<CheckBox>(R.id.hide_pattern)
        val vibrateCheckbox = findViewById<CheckBox>(R.id.vibrate_pattern)
        // The fingerprint row is shown and wired only when FINGER_SENSOR_AVAILABLE is true, which
        // is also the default. Otherwise the row keeps its layout visibility and has no listener.
        if (LauncherState.prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) {
            findViewById<View>(R.id.finger_lock_item).visibility = View.VISIBLE
            val fingerLockCheckbox = findViewById<CheckBox>(R.id.finger_lock_check)
            fingerLockCheckbox.isChecked = LauncherState.prefs.getBoolean("FINGER_LOCK", true)
            fingerLockCheckbox.setOnCheckedChangeListener { button, isChecked -> this@PasswordActivity.onFingerLockChanged(button, isChecked) }
        }

        val ownOnly = findViewById<CheckBox>(R.id.for_own_only)
        ownOnly.isChecked = LauncherState.prefs.getBoolean("FOR_OWNER_ONLY", false)
        ownOnly.setOnCheckedChangeListener { button, isChecked -> this@PasswordActivity.onOwnerOnlyChanged(button, isChecked) }
        hidePattern.isChecked = LauncherState.prefs.getBoolean("HIDEPATTERN", false)
        vibrateCheckbox.isChecked = vibratePattern
        // Runs before the listeners below are attached, so setting useSame.isChecked here does not
        // fire onSamePasswordChanged and rerun the migration.
        updateCheckBoxes()
        useSame!!.setOnCheckedChangeListener { button, isChecked -> this@PasswordActivity.onSamePasswordChanged(button, isChecked) }
        hidePattern.setOnCheckedChangeListener { buttonView, isChecked -> this@PasswordActivity.onHidePatternChanged(buttonView, isChecked) }
        vibrateCheckbox.setOnCheckedChangeListener { buttonView, isChecked -> this@PasswordActivity.onVibrateChanged(buttonView, isChecked) }
        // On a first visit the recovery question dialog is forced open. It cannot be dismissed by
        // an outside touch, and closing it without saving finishes the activity. The dialog!!
        // calls rely on forgotPattern having just assigned dialog.
        if (!LauncherState.prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            forgotPattern(null)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setOnDismissListener { dialogInterface ->
                if (!LauncherState.prefs.getBoolean("PASSWORDINITIALIZED", false)) {
                    finish()
                }
            }
        }
        LauncherState.prefs.edit().putBoolean("PASSWORDVISITED", true).apply()
    }

    /**
     * A disabled action is also drawn at half alpha. The second and third helpers below follow the
     * same rule.
     */
    private fun setFirstActionEnabled(enabled: Boolean) {
        findViewById<View>(R.id.first_action).isEnabled = enabled
        findViewById<View>(R.id.first_action).alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setSecondActionEnabled(enabled: Boolean) {
        findViewById<View>(R.id.second_action).isEnabled = enabled
        findViewById<View>(R.id.second_action).alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Replaces the whole content with the lock layout and adds a LockPanelView. Fingerprint is
     * always passed as false when fromService is set, and otherwise follows FINGER_LOCK.
     */
    private fun showPatternView() {
        setContentView(R.layout.act_pattern_new_android)
        val lockPanel = LockPanelView(this)
        // stopFingerprint finds the lock view again by this id.
        lockPanel.setId(R.id.lock_view)
        lockPanel.setup(
            this,
            savedPassword,
            LauncherState.prefs.getInt("THEME", 0),
            LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
            LauncherState.prefs.getBoolean("HIDEPATTERN", false),
            if (fromService) false else LauncherState.prefs.getBoolean("FINGER_LOCK", true),
            LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        // Margins are 0 and 10dp, converted through dpToPx.
        lockPanel.setupWithActivityAndMargins(this, 0, dpToPx(10))
        // -1 is MATCH_PARENT, so the panel fills the container in both dimensions.
        findViewById<LinearLayout>(R.id.pattern_draw_container).addView(lockPanel, LinearLayout.LayoutParams(-1, -1))
        lockPanel.attachParentClickListener()
    }

    /**
     * Builds the same layout as showPatternView but with a PinKeypadView. The hide-pattern
     * argument is always false here, whatever HIDEPATTERN holds.
     */
    private fun showPinView() {
        setContentView(R.layout.act_pattern_new_android)
        val pinKeypad = PinKeypadView(this);
        pinKeypad.setId(R.id.lock_view)
        pinKeypad.setup(
            this,
            savedPassword,
            LauncherState.prefs.getInt("THEME", 0),
            LauncherState.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            if (fromService) false else LauncherState.prefs.getBoolean("FINGER_LOCK", true),
            LauncherState.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        );
        pinKeypad.initializeWithMargins(this, 0, dpToPx(10));
        findViewById<LinearLayout>(R.id.pattern_draw_container).addView(pinKeypad, LinearLayout.LayoutParams(-1, -1));
        pinKeypad.setParentClickListener()
    }

    /**
     * patternMode was loaded from the passwordhide row in onCreate, so the view matches the stored
     * secret's type.
     */
    private fun showLockView() {
        if (this.patternMode) {
            showPatternView()
        } else {
            showPinView()
        }
    }


    /**
     * hiddenMode was set by the click handler that started the flow: hided_* handlers pick
     * passwordhide, locker_* handlers pick password.
     */
    private fun savePassword() {
        if (hiddenMode) {
            saveHiddenPassword()
        } else {
            saveLockPassword()
        }
    }

    /**
     * Deleting before inserting keeps a single row. pendingPassword must already be set, which
     * onPatternMatched does before calling savePassword.
     */
    private fun saveLockPassword() {
        AppDatabase.getPasswordDb().execSQL("DELETE FROM password")
        AppDatabase.getPasswordDb().execSQL(
            if (this.patternMode) "INSERT INTO password VALUES(1,?)" else "INSERT INTO password VALUES(0,?)",
            arrayOf(pendingPassword)
        )

        noPassword = false
        // The service is restarted so it picks up the new row.
        restartLockService()
        setThirdActionEnabled(true)
        if (patternHelper != null) patternHelper!!.dismiss()
        showMessage(getString(R.string.password_saved_msg))
    }

    /**
     * Same single-row layout as saveLockPassword, but in passwordhide. passwordHidden becomes
     * false, so the same-password box and second action turn on.
     */
    private fun saveHiddenPassword() {
        AppDatabase.getPasswordDb().execSQL("DELETE FROM passwordhide")
        AppDatabase.getPasswordDb().execSQL(if (this.patternMode) "INSERT INTO passwordhide VALUES(1,?)" else "INSERT INTO passwordhide VALUES(0,?)", arrayOf(pendingPassword))

        // VALID_PASSWORD is set true here and set false again when the hidden password is deleted
        // in onResult.
        LauncherState.prefs.edit().putBoolean("VALID_PASSWORD", true).apply()
        passwordHidden = false
        // When same-password is on, this also copies the new hidden secret into the password
        // table. passwordHidden must be false before updateCheckBoxes so the checkbox becomes
        // enabled.
        migrateHiddenPassword()
        updateCheckBoxes()
        setSecondActionEnabled(true)
        if (patternHelper != null) patternHelper!!.dismiss()
        showMessage(getString(R.string.password_saved_msg))
    }

    /**
     * Example: with useSamePassword true, the first and third actions are dimmed because the lock
     * secret mirrors the hidden one. With passwordHidden true, the box is shown unchecked and
     * disabled whatever USESAMEPASS holds.
     */
    private fun updateCheckBoxes() {
        setThirdActionEnabled(!useSamePassword && !this.noPassword)
        setFirstActionEnabled(!useSamePassword)
        this.useSame!!.isChecked = !passwordHidden && useSamePassword
        this.useSame!!.isEnabled = !passwordHidden
        this.useSame!!.alpha = if (passwordHidden) 0.5f else 1.0f
    }


    /**
     * Finds the lock view by its lock_view id inside the container and casts it by the current
     * patternMode, so patternMode must still match the view that was added.
     */
    private fun stopFingerprint() {
        if (this.patternMode) {
            val lockPanel = this.findViewById<ViewGroup>(R.id.pattern_draw_container)
                .findViewById<View>(R.id.lock_view) as LockPanelView
            lockPanel.stopFingerprintListening()
        } else {
            val pinKeypad = this.findViewById<ViewGroup>(R.id.pattern_draw_container)
                .findViewById<View>(R.id.lock_view) as PinKeypadView
            pinKeypad.stopFingerprint()
        }
    }

    /**
     * Set only when the launch extra forgotted is "fromService". It turns fingerprint off in the
     * lock views and makes a cancelled recovery dialog finish the activity.
     */
    private var fromService = false
    /**
     * Mode of the secret being shown or created: true means pattern, stored as 1.
     */
    private var patternMode = false
    /**
     * Chooses which table savePassword and onResult act on.
     */
    private var hiddenMode = false
    private var choiceDialog: ListDialog? = null
    private lateinit var messenger: InfoPopup
    private var deleteDialog: ActionDialog? = null
    private var vibratePattern = false
    private var useSamePassword = false
    private var useSame: CheckBox? = null
    /**
     * True when passwordhide holds no row.
     */
    private var passwordHidden = false
    /**
     * True when the password table holds no row.
     */
    private var noPassword = false
    private var dialog: AlertDialog? = null
    private var questionSpinner: Spinner? = null
    private var answerInput: EditText? = null
    private var customQuestionInput: EditText? = null
    private var patternHelper: PatternHelper? = null
    private lateinit var hideDialog: HideDialog
    /**
     * Assigned only in onPatternMatched, before savePassword reads it.
     */
    private lateinit var pendingPassword: String
    /**
     * The hidden secret passed to the lock views for checking. migrateHiddenPassword reloads it.
     */
    private var savedPassword = ""

    /**
     * Does anything only while same-password is on. It replaces the password table with a copy of
     * the passwordhide row and leaves it empty when passwordhide is empty. It overwrites
     * patternMode and savedPassword as a side effect. Any exception is swallowed, so a failure can
     * leave the table already cleared.
     */
    private fun migrateHiddenPassword() {
        try {
            if (useSamePassword) {
                savedPassword = ""
                val hiddenCursor = AppDatabase.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
                if (hiddenCursor.moveToNext()) {
                    this.patternMode = hiddenCursor.getInt(0) == 1
                    savedPassword = hiddenCursor.getString(1)
                }
                hiddenCursor.close()
                AppDatabase.getPasswordDb().execSQL("DELETE FROM password")
                if (savedPassword.length > 0) {
                    noPassword = false
                    AppDatabase.getPasswordDb().execSQL(if (this.patternMode) "INSERT INTO password VALUES(1,?)" else "INSERT INTO password VALUES(0,?)", arrayOf(savedPassword))
                }
                // Restarts the service even when nothing was copied, so it also sees the now empty
                // table.
                restartLockService()
            }
        } catch (ignored: Exception) {
        }
    }


    /**
     * The helper reports back through onPatternMatched, because this activity is its callback.
     * Theme 0 picks Color.BLACK and 0xfff9f9f9, and any other theme picks Color.WHITE and the
     * second constant.
     */
    private fun showPatternDialog() {
        patternHelper = PatternHelper()
        patternHelper!!.show(
            this,
            this,
            this.patternMode,
            if (LauncherState.prefs.getInt(
                    "THEME",
                    0
                ) == 0
            ) Color.BLACK else Color.WHITE,
            if (LauncherState.prefs.getInt(
                    "THEME",
                    0
                ) == 0
            ) 0xfff9f9f9.toInt() else  -13224394,
            dpToPx(10)
        )
    }

    /**
     * Closes the recovery dialog and any earlier delete dialog first, so at most one is open. The
     * answer comes back to onResult, because this activity is the ActionDialog.ResultListener.
     */
    private fun showDeleteDialog() {
        if (dialog != null) dialog!!.cancel()
        if (deleteDialog != null) deleteDialog!!.dismiss()
        deleteDialog = ActionDialog(
            this,
            this,
            "Delete ?",
            "Remove Password ?",
            "delete_password",
            LauncherState.prefs
        )
        deleteDialog!!.show()
    }

    /**
     * Called from onStop. Fingerprint listening is stopped only when the current layout has the
     * lock container, meaning a lock view is showing.
     */
    private fun dismissDialogs() {
        if (dialog != null) dialog!!.cancel()
        if (deleteDialog != null) deleteDialog!!.dismiss()
        if (patternHelper != null) patternHelper!!.dismiss()
        if (choiceDialog != null) choiceDialog!!.dismiss()
        if (findViewById<View?>(R.id.pattern_draw_container) != null) this.stopFingerprint()
    }

    /**
     * Item 0 is pattern and item 1 is PIN, so patternMode = choice == 0. Cancelling leaves every
     * state untouched.
     */
    private fun showNewPasswordDialog() {
        val dialogItems = arrayOf(getString(R.string.password_type_pattern_opt), getString(R.string.password_type_pin_opt))
        if (choiceDialog != null) choiceDialog!!.dismiss()
        choiceDialog = ListDialog(
            this,
            object : ListDialog.ChoiceListener {
                override fun onItemSelected(dialog: ListDialog, choice: Int, whichone: String) {
                    patternMode = choice == 0
                    showPatternDialog()
                }

                override fun onCancel(dialog: ListDialog) {
                }
            },
            null,
            false,
            0,
            dialogItems,
            null,
            "password"
        )
        choiceDialog!!.show()
    }

    /**
     * Multiplies by the display density and truncates. Example: 10dp at density 2.75 gives 27.5,
     * which becomes 27px.
     */
    private fun dpToPx(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    private fun setThirdActionEnabled(enabled: Boolean) {
        findViewById<View>(R.id.third_action).isEnabled = enabled
        findViewById<View>(R.id.third_action).alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Builds and shows the recovery question dialog, which stores the question in the forgot table
     * and the answer in forgotans. setupContent calls it with null.
     */
    fun forgotPattern(view: View?) {
        val dialogTheme = if (LauncherState.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        val builder = AlertDialog.Builder(this, dialogTheme)
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_forgot_password, null, false)
        questionSpinner = dialogView.findViewById<Spinner>(R.id.question_spinner)
        answerInput = dialogView.findViewById<EditText>(R.id.answer_input)
        customQuestionInput = dialogView.findViewById<EditText>(R.id.custom_question_input)
        dialogView.findViewById<View>(R.id.cancel_button).setOnClickListener { view1 ->
            dialog!!.cancel()
        }
        // The trimmed answer must be 4 to 20 characters, or the click does nothing. Example: "abc"
        // (3) and a 21-character answer are rejected, while "abcd" and 20 characters pass.
        dialogView.findViewById<View>(R.id.save_button).setOnClickListener { view1 ->
            if (answerInput!!.getText().toString().trim { it <= ' ' } == ""
                || answerInput!!.getText().toString().trim { it <= ' ' }.length <= 3 || answerInput!!.getText().toString()
                    .trim { it <= ' ' }.length >= 21
            ) {
                return@setOnClickListener
            }
            // Position 4 is the fifth entry of forgotQuestions, the custom option, and it needs
            // its own question text.
            if (questionSpinner!!.getSelectedItemPosition() == 4) {
                val customQuestion = customQuestionInput!!.getText().toString().trim { it <= ' ' }
                if (customQuestion == "") {
                    return@setOnClickListener
                }
                // The custom question must be 10 to 50 characters after trimming. Outside that
                // range the click silently does nothing and the dialog stays open.
                if (customQuestionInput!!.getText().toString().trim { it <= ' ' }.length > 9
                    && customQuestionInput!!.getText().toString().trim { it <= ' ' }.length < 51
                ) {
                    // The forgot row stores the spinner index and the custom text. Together with
                    // the forgotans row it is replaced as a whole on every save.
                    AppDatabase.getForgotDb().execSQL("DELETE FROM forgot")
                    AppDatabase.getForgotDb().execSQL(
                        "INSERT INTO forgot VALUES(" + questionSpinner!!.getSelectedItemPosition() + ",?)",
                        arrayOf(customQuestionInput!!.getText().toString().trim { it <= ' ' })
                    )
                    AppDatabase.getForgotDb().execSQL("DELETE FROM forgotans")
                    AppDatabase.getForgotDb().execSQL(
                        "INSERT INTO forgotans VALUES(?)",
                        arrayOf(answerInput!!.getText().toString().trim { it <= ' ' })
                    )

                    val editor = LauncherState.prefs.edit()
                    // Written before dialog.cancel, so the dismiss listener from setupContent
                    // reads true and does not finish the activity.
                    editor.putBoolean("PASSWORDINITIALIZED", true).commit()
                    dialog!!.cancel()
                }
            } else {
                // Preset questions store only their index, with empty text.
                AppDatabase.getForgotDb().execSQL("DELETE FROM forgot")
                AppDatabase.getForgotDb().execSQL("INSERT INTO forgot VALUES(" + questionSpinner!!.getSelectedItemPosition() + ",'')")
                AppDatabase.getForgotDb().execSQL("DELETE FROM forgotans")
                AppDatabase.getForgotDb().execSQL(
                    "INSERT INTO forgotans VALUES(?)",
                    arrayOf(answerInput!!.getText().toString().trim { it <= ' ' })
                )

                val editor2 = LauncherState.prefs.edit()
                editor2.putBoolean("PASSWORDINITIALIZED", true).commit()
                dialog!!.cancel()
            }
        }
        val forgotQuestions = arrayOf(
            getString(R.string.question_quo1),
            getString(R.string.question_quo2),
            getString(R.string.question_quo3),
            getString(R.string.question_quo6),
            getString(R.string.custom)
        )


        val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_spinner_dropdown_item, forgotQuestions)
        questionSpinner!!.setAdapter(adapter)
        // Prefills the answer field from the stored forgotans row, if there is one.
        val savedAnswer = AppDatabase.getForgotDb().rawQuery("SELECT * FROM forgotans", null)
        if (CursorUtils.hasRows(savedAnswer) && savedAnswer.moveToNext()) {
            answerInput!!.setText(savedAnswer.getString(0))
        }
        savedAnswer.close()
        // Shows the custom question field only for position 4, refilled from the stored forgot
        // row. Any other position hides it.
        questionSpinner!!.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 4) {
                    dialogView.findViewById<View>(R.id.custom_question_container).visibility = View.VISIBLE
                    val savedCustom = AppDatabase.getForgotDb().rawQuery("SELECT * FROM forgot", null)
                    if (CursorUtils.hasRows(savedCustom) && savedCustom.moveToNext()) {
                        customQuestionInput!!.setText(savedCustom.getString(1))
                    }
                    savedCustom.close()
                } else {
                    dialogView.findViewById<View>(R.id.custom_question_container).visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })


        // Restores the last saved question index, or 0 when forgot is empty. It is set after the
        // listener is attached so the custom field's visibility follows the restored index.
        val lastQuestion = AppDatabase.getForgotDb().rawQuery("SELECT * FROM forgot", null)
        val selectIndex = if (CursorUtils.hasRows(lastQuestion) && lastQuestion.moveToNext()) lastQuestion.getInt(
            0
        ) else 0
        questionSpinner!!.setSelection(selectIndex)
        lastQuestion.close()
        builder.setView(dialogView)
        // Any earlier dialog is cancelled before dialog is reassigned, so only the newest one is
        // tracked.
        if (dialog != null) dialog!!.cancel()
        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * Targets the password table in the new-password flow.
     */
    fun locker_new_password(v: View) {
        hiddenMode = false
        showNewPasswordDialog()
    }

    fun locker_delete_password(v: View) {
        hiddenMode = false
        showDeleteDialog()
    }

    /**
     * Targets passwordhide in the new-password flow.
     */
    fun hided_new_password(v: View) {
        hiddenMode = true
        showNewPasswordDialog()
    }

    fun hided_delete_password(v: View) {
        hiddenMode = true
        showDeleteDialog()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Prefs and the theme are set before super.onCreate so the theme applies to this activity. The
     * database is set up and migrated before anything reads from it.
     */
    override fun onCreate(savedState: Bundle?) {
        LauncherState.initPrefs(this)
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedState)
        ThemeHelper.setupActionBar(this)

        // Setup database
        AppDatabase.setupDatabase(this)
        AppDatabase.migrateDatabase(this)

        val hiddenCursor =
            AppDatabase.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
        // No hidden password means no lock, so the settings screen is built directly at the end.
        if (CursorUtils.isEmpty(hiddenCursor)) {
            this.passwordHidden = true
            hiddenCursor.close()
        } else {
            // Reads only the first row, taking the mode flag from column 0 and the secret from
            // column 1.
            if (hiddenCursor.moveToNext()) {
                this.passwordHidden = false
                this.patternMode = hiddenCursor.getInt(0) == 1
                this.savedPassword = hiddenCursor.getString(1)
            }
            hiddenCursor.close()
            val extras = intent.extras
            // Without extras, the lock view comes first and setupContent runs only after
            // onUnlocked. "opened" skips the lock. "fromService" shows the lock with
            // fingerprint turned off in the view.
            if (extras == null) {
                this.fromService = false
                this.showLockView()
            } else if (extras.getString("forgotted") == "opened") {
                this.fromService = false
                setupContent()
            } else if (extras.getString("forgotted") == "fromService") {
                this.fromService = true
                this.showLockView()
                // The recovery dialog appears on top of the lock view. Confirming it skips
                // unlocking.
                showRecoveryDialog()
            }
            return
        }
        setupContent()
    }



    /**
     * Both database handles are closed when the activity is destroyed.
     */
    override fun onDestroy() {
        AppDatabase.closePasswordDb()
        AppDatabase.closeForgotDb()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Leaving the screen always ends the activity, so the next entry goes through onCreate, and
     * the lock, again.
     */
    override fun onStop() {
        super.onStop()
        this.dismissDialogs()
        finish()
    }

    /**
     * Acts only when confirmed is true. If same-password is on, removing the hidden password also
     * turns the option off and clears the mirrored lock password. Both branches then reset
     * locked.no to 0 and restart the service.
     */
    override fun onResult(dialog: ActionDialog, confirmed: Boolean, whichone: String) {
        if (confirmed) {
            if (hiddenMode) {
                this.passwordHidden = true
                setSecondActionEnabled(!passwordHidden)
                LauncherState.prefs.edit().putBoolean("VALID_PASSWORD", false).apply()
                if (useSamePassword) {
                    useSamePassword = false
                    val editor = LauncherState.prefs.edit()
                    editor.putBoolean("USESAMEPASS", useSamePassword)
                    editor.apply()
                    AppDatabase.getPasswordDb().execSQL("DELETE FROM password")
                    noPassword = true
                }
                updateCheckBoxes()
                AppDatabase.getPasswordDb().execSQL("DELETE FROM passwordhide")
            } else {
                this.noPassword = true
                setThirdActionEnabled(!noPassword)
                AppDatabase.getPasswordDb().execSQL("DELETE FROM password")
            }


            AppDatabase.getForgotDb().execSQL("UPDATE locked SET no=0")
            showMessage(getString(R.string.password_removed_msg))
            restartLockService()
        }
    }

    /**
     * Called by PatternHelper with the confirmed secret. The secret is stored in pendingPassword
     * before savePassword reads it.
     */
    override fun onPatternMatched(newPassword: String) {
        pendingPassword = newPassword
        this.savePassword()
    }

    /**
     * Stops and restarts the service so it rereads the tables and flags. On API 26 and up it
     * starts as a foreground service; older versions use startService.
     */
    private fun restartLockService() {
        this.stopService(Intent(this, Passwordservice::class.java))
        if (Build.VERSION.SDK_INT >= 26) {
            this.startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            this.startService(Intent(this, Passwordservice::class.java))
        }
    }

    /**
     * Confirming clears fromService and builds the settings screen. Cancelling finishes the
     * activity only in the fromService launch.
     */
    private fun showRecoveryDialog() {
        hideDialog = HideDialog(this, object : HideDialog.HideDialogListener {
            override fun onCancel() {
                if (fromService) {
                    finish()
                }
            }

            override fun onConfirm() {
                fromService = false
                setupContent()
            }
        }
        )
    }

    /**
     * Fingerprint is stopped first because setupContent replaces the layout, after which
     * stopFingerprint could no longer find the lock view.
     */
    override fun onUnlocked() {
        this.stopFingerprint()
        this.setupContent()
    }

    /**
     * The lock view's forgot action opens the same recovery dialog as the fromService launch.
     */
    override fun onForgot() {
        this.showRecoveryDialog()
    }

    /**
     * Mirrors the choice into the augutils row named finger as 'true' or 'false', then restarts
     * the service so it applies.
     */
    private fun onFingerLockChanged(button: CompoundButton, checked: Boolean) {
        val editor = LauncherState.prefs.edit()
        editor.putBoolean("FINGER_LOCK", checked)
        editor.apply()
        AppDatabase.getPasswordDb().execSQL("UPDATE augutils SET value=" + (if (checked) "'true'" else "'false'") + " WHERE name='finger'")
        this.restartLockService()
    }

    /**
     * Only the pref changes. The service is not restarted here.
     */
    private fun onOwnerOnlyChanged(button: CompoundButton, checked: Boolean) {
        LauncherState.prefs.edit().putBoolean("FOR_OWNER_ONLY", checked).apply()
    }

    /**
     * Turning this on copies the hidden secret into the password table through
     * migrateHiddenPassword. Turning it off leaves the password table as it is and only re-enables
     * the actions.
     */
    private fun onSamePasswordChanged(button: CompoundButton, checked: Boolean) {
        useSamePassword = checked
        val editor = LauncherState.prefs.edit()
        editor.putBoolean("USESAMEPASS", useSamePassword)
        editor.apply()
        migrateHiddenPassword()
        updateCheckBoxes()
    }

    /**
     * Updates hidep on every passwordpattern row to 1 or 0, then restarts the service so it
     * applies.
     */
    private fun onHidePatternChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val editor: SharedPreferences.Editor = LauncherState.prefs.edit()
        editor.putBoolean("HIDEPATTERN", isChecked)
        AppDatabase.getPasswordDb().execSQL("UPDATE passwordpattern SET hidep=" + (if (isChecked) 1 else 0))
        editor.apply()
        restartLockService()
    }

    /**
     * Updates vibra on every passwordpattern row to 1 or 0, keeps vibratePattern in step, and
     * restarts the service.
     */
    private fun onVibrateChanged(buttonView: CompoundButton, isChecked: Boolean) {
        vibratePattern = isChecked
        val editor: SharedPreferences.Editor = LauncherState.prefs.edit()
        editor.putBoolean("VIBRATEPATTERN", vibratePattern)
        editor.apply()
        AppDatabase.getPasswordDb().execSQL("UPDATE passwordpattern SET vibra=" + (if (vibratePattern) 1 else 0))
        restartLockService()
    }
}
