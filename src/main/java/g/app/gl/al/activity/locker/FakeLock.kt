/*
 * Shows a full-screen PIN or pattern lock panel for one package, configured entirely from intent
 * extras. onCreate first asks Passwordservice whether to skip, then publishes a LockCallback in a
 * static slot, reads the extras and leaves early when the password is empty or the package name is
 * missing. Otherwise it adds one panel into the container under a shared view id. onStart and
 * onStop find that panel by id to start and stop fingerprint listening. Unlocking reports to
 * Passwordservice's unlock handler, back sends the user home, and forgot goes home and opens
 * PasswordActivity before finishing.
 */
package g.app.gl.al.activity.locker

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.R
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.locker.Passwordservice
import app.keypad.LockListener
import app.keypad.LockPanelView
import app.keypad.PinKeypadView
import lock.LockCallback

class FakeLock : AppCompatActivity(), LockListener {

    /**
     * Both panel kinds get this same id, so onStart and stopFingerprint can look the panel up and
     * use usePattern to pick the cast.
     */
    private val viewId = R.id.lock_panel_view

    private var topMargin = 0
    private var bottomMargin = 0
    private var adaptive = false
    private var theme = 0

    private var defaultBackgroundColor = 0
    private var usePattern = false
    private var useFingerprint = false
    private var hidePattern = false

    private var vibrate = false
    private var password: String? = null
    private var packageName: String? = null
    private var ownListener: LockCallback? = null


    /**
     * The icon lookup has three steps. It first tries the drawable named by the package's
     * applicationInfo.icon resource, and any exception there leaves icon null. It then tries
     * getApplicationIcon and finally the default activity icon.
     */
    private fun addPatternView() {

        var icon: Drawable? = null

        val pm = packageManager
        try {
            icon = pm.getDrawable(packageName!!, pm.getPackageInfo(packageName!!, 0).applicationInfo!!.icon, null)
        } catch (ignored: Exception) {
        }
        // Fall back to the application icon, then to the default activity icon
        if (icon == null) {
            icon = try {
                pm.getApplicationIcon(packageName!!)
            } catch (ignored1: Exception) {
                pm.defaultActivityIcon
            }
        }

        val view = LockPanelView(this)
        view.id = viewId
        view.setup(this, password!!, theme, vibrate, hidePattern, useFingerprint, defaultBackgroundColor)
        view.setupWithIconDrawable(this, adaptive, topMargin, bottomMargin, icon!!)
        mainView.addView(view, LayoutParams(MATCH_PARENT, MATCH_PARENT))

        view.attachParentClickListener()


    }

    private fun addPinView() {

        var icon: Drawable? = null

        val pm = packageManager
        try {
            icon = pm.getDrawable(packageName!!, pm.getPackageInfo(packageName!!, 0).applicationInfo!!.icon, null)
        } catch (ignored: Exception) {
        }
        // Fall back to the application icon, then to the default activity icon
        if (icon == null) {
            icon = try {
                pm.getApplicationIcon(packageName!!)
            } catch (ignored1: Exception) {
                pm.defaultActivityIcon
            }
        }

        val view = PinKeypadView(this)
        view.id = viewId
        // The PIN view always receives false where the pattern view receives hidePattern.
        view.setup(this, password!!, theme, vibrate, false, useFingerprint, defaultBackgroundColor)
        view.initializeWithIcon(this, adaptive, topMargin, bottomMargin, icon!!)
        mainView.addView(view, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view.setParentClickListener()


    }

    /**
     * usePattern defaults to true when the extra is absent, so the pattern panel is shown unless
     * the sender passes false.
     */
    private fun showLockView() {
        if (usePattern) addPatternView() else addPinView()
    }

    /**
     * This returns quietly when the container is absent. When the container exists but no panel
     * was added, the cast of the null lookup throws, and the exception is logged instead of ending
     * onStop or onDestroy.
     */
    private fun stopFingerprint() {
        try {
            val host = findViewById<LinearLayout>(R.id.container) ?: return
            if (usePattern) (host.findViewById(viewId) as LockPanelView).stopFingerprintListening()
            else (host.findViewById(viewId) as PinKeypadView).stopFingerprint()

        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * The service's unlock handler is told of success before the activity closes.
     */
    override fun onUnlocked() {
        Passwordservice.getUnlockHandler().onUnlock(true)
        finish()
    }

    /**
     * The container is looked up on every access, so it resolves only after setContentView has
     * run.
     */
    private val mainView: LinearLayout
        get() {
            return findViewById(R.id.container)
        }

    /**
     * Back does not reveal the locked app: home is launched first, then this screen closes.
     */
    override fun onBackPressed() {
        goHome()
        finish()
    }

    private fun goHome() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
    }

    private fun openPasswordScreen() {
        val i = Intent(this, PasswordActivity::class.java)
        val b = Bundle()
        b.putString("forgotted", "fromService")
        i.putExtras(b)
        i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Zero for both animation resources turns off the open transition.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        // This check runs first, so a skipped lock neither publishes a listener nor inflates the
        // layout.
        if (Passwordservice.shouldSkipLock()) {
            finish()
            return
        }

        // Static hook read through getListener. It is cleared in onDestroy, unless a newer lock
        // screen has set its own, so this activity is not kept alive after it finishes.
        ownListener = object : LockCallback {
            override fun onLockStart(activity: FragmentActivity, preLock: Boolean) {

            }

            override fun onLockFinished() {
                showLockView()
            }

            override fun onLockClose(preLock: Boolean) {
                finish()
            }

            override fun onLockHide(hideIt: Boolean) {

            }

        }
        // The companion slot is shared by all instances, so the most recently created lock
        // screen's callback is the one other code sees.
        listener = ownListener



        // On R and above the window draws edge to edge and both system bars take the
        // backgroundColor resource; older versions use the inset-decor flag instead.
        if (SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)
            val color = resources.getColor(R.color.backgroundColor, null)
            window.navigationBarColor = color
            window.statusBarColor = color
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        // Short-edges mode lets the layout extend into a display cutout on P and above.
        if(SDK_INT >= Build.VERSION_CODES.P){
            val params = window.attributes
            params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        setContentView(R.layout.activity_lock)
        val intent = intent
        // Missing extras fall back to these defaults: adaptive on, hidden pattern off, theme 0,
        // pattern mode on, fingerprint off, vibration off and both margins 0.
        adaptive = intent.getBooleanExtra("Adaptive", true)
        hidePattern = intent.getBooleanExtra("Hipdep", false)
        theme = intent.getIntExtra("theme", 0)
        password = intent.getStringExtra("password")
        usePattern = intent.getBooleanExtra("pattern", true)
        useFingerprint = intent.getBooleanExtra("useFinger", false)
        defaultBackgroundColor = intent.getIntExtra("defBkClr", -32768)
        packageName = intent.getStringExtra("pname")

        vibrate = intent.getBooleanExtra("vibrate", false)
        bottomMargin = intent.getIntExtra("bottomM", 0)
        topMargin = intent.getIntExtra("topM", 0)

        // These exits come after the listener was published, so onDestroy still clears it.
        if (password.isNullOrEmpty()){
            finish()
            return
        }

        if (packageName == null){
            finish()
            return
        }

        showLockView()


    }

    /**
     * The listener is cleared only when it is still this instance's, which keeps a newer lock
     * screen's callback in place.
     */
    override fun onDestroy() {
        stopFingerprint()
        if (listener === ownListener) listener = null
        super.onDestroy()
    }

    /**
     * Fingerprint listening runs only while the activity is started and is stopped again in
     * onStop. A missing panel makes the cast throw, and the exception is logged.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (usePattern) (findViewById<LinearLayout>(R.id.container).findViewById(viewId) as LockPanelView).startFingerprintListening(
                this
            )
            else (findViewById<LinearLayout>(R.id.container).findViewById(viewId) as PinKeypadView).startFingerprint(this)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun onStop() {
        stopFingerprint()
        super.onStop()
    }

    /**
     * Home is opened first and PasswordActivity is started on top of it, so this lock screen
     * closes without showing the locked app.
     */
    override fun onForgot() {
        goHome()
        openPasswordScreen()
        finish()
    }

    companion object {

        /**
         * This slot outlives any single activity instance and is read from outside only through
         * getListener.
         */
        private var listener: LockCallback? = null

        fun getListener(): LockCallback?{
            return listener
        }
    }

}
