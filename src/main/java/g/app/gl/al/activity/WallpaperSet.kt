/*
 * Lets the user pick an image, fit it to the screen, then zoom, pan and rotate it before saving
 * what the view shows as the wallpaper, a private owner or guest image, or a custom shortcut icon.
 * The launch extras choose the mode, which fixes the layout and where the result goes. After a
 * one-time layout pass records the view size, a picker loads a downsampled bitmap into the shared
 * companion field, and updateMatrix fits it to cover the view. Touch input feeds the scale and pan
 * listeners, and onTouch clamps the result and rebuilds the matrix. The save button snapshots the
 * view's drawing cache on a worker thread, and Callback posts the outcome back to the UI thread.
 */
package g.app.gl.al.activity

import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import cache.CacheCleaner
import app.upgrade.AppDatabase
import g.app.gl.al.ConfirmDialog
import g.app.gl.launcher.DragDropIconCache
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import gesture.MoveDetector
import app.dock.ItemInfo
import java.io.IOException
import java.io.InputStream
import kotlin.math.max

class WallpaperSet : AppCompatActivity(), View.OnTouchListener {
    private var scaleDetector: ScaleGestureDetector? = null
    private var moveDetector: MoveDetector? = null
    /**
     * Degrees of clockwise rotation applied by the matrix, cycled by rotateImage through 0, 90,
     * 180 and 270.
     */
    private var rotation = 0f
    /**
     * Pan position of the image's top-left corner relative to the view. onTouch clamps it so it is
     * never positive and never far enough negative to uncover the view's edge.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Current zoom. onTouch keeps it between minScale and 10, and updateMatrix resets it to
     * minScale.
     */
    private var scale = 1.0f
    /**
     * Smallest zoom at which the image still covers the whole view for the current rotation. It is
     * computed in updateMatrix.
     */
    private var minScale = 0f
    private var matrix: Matrix? = Matrix()
    private var viewWidth = 0
    private var viewHeight = 0
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    /**
     * Scaled image extent along the view's vertical axis. It holds the bitmap height when
     * isRotated is false and the bitmap width when it is true, so onTouch compares it with
     * viewHeight. rotatedHeight is the matching horizontal extent, compared with viewWidth.
     */
    private var rotatedWidth = 0
    private var rotatedHeight = 0
    private var isRotated = false
    /**
     * Extra shift that moves a 90 or 270 degree rotated image back to the view's top-left. pivotX
     * is always the negation of pivotY.
     */
    private var pivotY = 0f
    private var pivotX = 0f
    private var translateX = 0f
    private var translateY = 0f
    private var currentDialog: ConfirmDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var imageView: ImageView? = null
    /**
     * Request code for the legacy ACTION_PICK gallery intent, matched in onActivityResult.
     */
    private val requestPick = 1
    /**
     * One of "wallpaper", "owner", "guest" or "DIY", set in setupLayout. saveWallpaper and the
     * success callback branch on it.
     */
    private var mode = ""
    private var preferences: SharedPreferences? = null
    /**
     * Only compared with LauncherState.homeKey. A match sends DIY icons to the drag-drop table
     * instead of the icon cache.
     */
    private var source: String? = ""
    private val shortcut = ItemInfo()
    /**
     * Label passed to CacheCleaner.setLabel for DIY icons. It is replaced by the "label" extra in
     * DIY mode.
     */
    private var label: String? = LauncherState.bracketMarker
    private var callback: Callback? = null

    /**
     * Photo-picker launcher, registered at construction as the activity result API requires. It is
     * used on API 33 and above.
     */
    private val pickImageLauncher =
        registerForActivityResult(PickVisualMedia()) { uri ->
            handlePickedUri(uri)
        }

    private val permissionRequestCode = 500

    /**
     * A null uri means the picker was dismissed. It is ignored here, so the screen stays open,
     * unlike the legacy path in onActivityResult.
     */
    private fun handlePickedUri(uri: Uri?) {
        if (uri != null) {
            loadBitmapFromUri(uri)
        }
    }

    /**
     * Sizes the decode to the image view, so it must run after layout, when the view has a real
     * width and height. On success the bitmap replaces the shared one and updateMatrix refits it
     * from rotation, view size and bitmap size.
     */
    private fun loadBitmapFromUri(uri: Uri?) {
        val targetWidth = imageView!!.width
        val targetHeight = imageView!!.height

        bitmap = decodeSampledBitmap(uri!!, targetWidth, targetHeight)

        if (bitmap == null) {
            showErrorDialog(R.string.custom_error_read)
            return
        }

        imageView!!.setImageBitmap(bitmap)
        updateMatrix()
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: an 8000x6000 image requested at 1000x1000 has halves 4000 and 3000. The loop
     * doubles to 2, then 4, and stops at 8 because 3000/8 is below 1000. The result is 4, which
     * decodes to 2000x1500. An image already within the request yields 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1
        val (height, width) = options.outHeight to options.outWidth

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, fills only outWidth and
     * outHeight without allocating pixels. The second pass decodes with the computed sample size.
     * The stream is reopened because the first decode consumes it.
     */
    private fun decodeSampledBitmap(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        var inputStream: InputStream? = contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false

        inputStream = contentResolver.openInputStream(uri)
        val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()

        return bitmap
    }

    /**
     * Must run only once storage is usable. It is reached from onCreate on API 33 and above or
     * when the permission is already held, and otherwise from onRequestPermissionsResult after a
     * grant. Owner, guest and DIY share one layout. DIY hides the guest button and copies the
     * target shortcut's identity from the extras. Any other or missing "which" value falls back to
     * wallpaper mode.
     */
    private fun setupLayout() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            showErrorDialog(R.string.custom_error_sdcard)
            return
        }

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            if (extras.getString("which") == "OWNER") {
                setContentView(R.layout.guestimageset)
                mode = "owner"
            } else if (extras.getString("which") == "GUEST") {
                setContentView(R.layout.guestimageset)
                mode = "guest"
            } else if (extras.getString("which") == "DIYicon") {
                setContentView(R.layout.guestimageset)
                findViewById<View>(R.id.guest_btn).visibility = View.GONE
                mode = "DIY"
                shortcut.packageName = extras.getString("packageName")
                shortcut.className = extras.getString("className")
                shortcut.label = extras.getString("currentLabel")
                source = extras.getString("from")
                label = extras.getString("label")
                shortcut.id = extras.getInt("id", 0)
            } else {
                setContentView(R.layout.set_wallpaper)
                mode = "wallpaper"
            }
        } else {
            setContentView(R.layout.set_wallpaper)
            mode = "wallpaper"
        }

        val controlsLayout = findViewById<View>(R.id.linLayout) as RelativeLayout
        val params = controlsLayout.layoutParams as RelativeLayout.LayoutParams
        // Pushes the controls below the status bar, because onCreate makes the status bar
        // translucent and content draws beneath it.
        params.setMargins(0, this@WallpaperSet.statusBarHeight + 5, 0, 0)
        controlsLayout.layoutParams = params

        imageView = findViewById<View>(R.id.guestimg_main_image) as ImageView

        // Runs once after the first layout, then unregisters itself, so the view size is recorded
        // before any image is fitted. LauncherState.getFreeSpaceState returns a string. Only
        // "true" opens the picker; "false" and any other value show an error dialog.
        imageView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect: Rect = this@WallpaperSet.computeVisibleRect(imageView!!)
                this@WallpaperSet.storeViewSize(rect.height(), rect.width())
                val spaceState = LauncherState.getFreeSpaceState(
                    this@WallpaperSet,
                    5 * 1024 * 1024
                )
                if (spaceState == "false") {
                    val message = R.string.custom_error_memory
                    this@WallpaperSet.showErrorDialog(message)
                } else if (spaceState == "true") {
                    onChangeImageButton(null)
                } else {
                    val message = R.string.custom_error_unknown
                    this@WallpaperSet.showErrorDialog(message)
                }
                imageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        imageView!!.setOnTouchListener(this)
        val context = applicationContext
        scaleDetector = ScaleGestureDetector(
            context,
            ScaleListener()
        )
        moveDetector = MoveDetector(
            context,
            PanListener()
        )
    }

    /**
     * Resets zoom and pan to the initial fit. minScale works out to max(viewWidth/rotatedHeight,
     * viewHeight/rotatedWidth), the cover scale. Example: a 1080x1920 view and an unrotated
     * 1000x1000 bitmap give 1.08 and 1.92, so scale is 1.92 and the image overflows horizontally.
     * The scaled bitmap rotates about its own centre. At 180 degrees its bounding box stays in
     * place, so no shift is needed.
     */
    private fun updateMatrix() {
        bitmapHeight = bitmap!!.height
        bitmapWidth = bitmap!!.width
        isRotated = rotation == 90f || rotation == 270f
        rotatedWidth = if (isRotated) bitmapWidth else bitmapHeight
        rotatedHeight = if (isRotated) bitmapHeight else bitmapWidth

        val scalePercent = rotatedHeight.toDouble() / 100.0
        val scaleRatioX = (viewWidth.toDouble() - rotatedHeight.toDouble()) / scalePercent / 100.0
        val widthPercent = rotatedWidth.toDouble() / 100.0
        val scaleRatioY = (viewHeight.toDouble() - rotatedWidth.toDouble()) / widthPercent / 100.0
        val scaleRatio = max(scaleRatioX, scaleRatioY)

        minScale = (scaleRatio + 1.0).toFloat()
        scale = minScale
        matrix!!.reset()
        matrix!!.postScale(scale, scale)

        val rotationPivotX = bitmapWidth.toFloat() * scale / 2.0f
        val rotationPivotY = bitmapHeight.toFloat() * scale / 2.0f
        matrix!!.postRotate(rotation, rotationPivotX, rotationPivotY)

        offsetY = 0.0f
        offsetX = offsetY
        // At 90 or 270 degrees the rotated box has its centre in place but swapped sides, so its
        // corner moves by half the side difference. Example: a 100x200 bitmap at scale 1 gives
        // pivotY 50 and pivotX -50, and the translate of (50, -50) puts the box back at the
        // origin.
        if (isRotated) {
            pivotY = (bitmapHeight.toFloat() * scale - bitmapWidth.toFloat() * scale) / 2.0f
            pivotX = -pivotY
            matrix!!.postTranslate(-pivotX, -pivotY)
        } else {
            matrix!!.postTranslate(0.0f, 0.0f)
        }

        imageView!!.imageMatrix = matrix
    }

    /**
     * Reads the platform's status_bar_height dimension and falls back to 0 when the resource id is
     * not found.
     */
    private val statusBarHeight: Int
        get() {
            var result = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

    /**
     * Takes height before width, matching the call in the layout listener.
     */
    private fun storeViewSize(height: Int, width: Int) {
        viewHeight = height
        viewWidth = width
    }

    /**
     * Runs on the worker thread started by onCropImageButton, with bitmap already replaced by the
     * view snapshot. Wallpaper and DIY modes return early. Owner and guest modes write a private
     * PNG file, then set their preference flag to true on the first save only. Every branch that
     * reaches the final line has assigned flag.
     */
    @Throws(IOException::class)
    private fun saveWallpaper() {
        var flag: String

        when (mode) {
            "wallpaper" -> {
                val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(applicationContext)
                wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight)
                wallpaperManager.setBitmap(bitmap)
                return
            }

            "owner" -> {
                saveImageToFile("ownerimg")
                flag = "OWNERIMG"
                if (this@WallpaperSet.preferences!!.getBoolean(flag, false)) {
                    return
                }
            }

            "guest" -> {
                saveImageToFile("guestimg")
                flag = "GUESTIMG"
                if (this@WallpaperSet.preferences!!.getBoolean(flag, false)) {
                    return
                }
            }

            "DIY" -> {
                saveDiyIcon()
                return
            }

            else -> return
        }
        this@WallpaperSet.preferences!!.edit().putBoolean(flag, true).apply()
    }

    /**
     * Badges the drawable for the shortcut's user profile, then stores its PNG bytes on shortcut
     * for the success callback to reuse. With no bitmap the bytes are still computed, but nothing
     * is persisted. Home-screen shortcuts update their drag_drop_table row by id; other sources go
     * through CacheCleaner with the label and icon.
     */
    private fun saveDiyIcon() {
        var icon = createIconDrawable()
        if (icon != null) {
            icon = packageManager.getUserBadgedIcon(
                icon,
                LauncherState.resolveUserHandle(shortcut.profileId)
            )
        }
        val array = ThemeHelper.drawableToPng(icon)
        shortcut.iconBytes = array

        if (icon == null) return

        if (checkFromSource()) {
            val cv = ContentValues()
            cv.put("current_icon", shortcut.iconBytes)

            AppDatabase.getDatabase().update(
                "drag_drop_table", cv, "id=?",
                arrayOf(shortcut.id.toString())
            )
        } else {
            CacheCleaner.setLabel(
                shortcut.packageName!!,
                shortcut.className!!,
                label
            )
            CacheCleaner.setIcon(shortcut.packageName!!, shortcut.className!!, icon)
        }
    }

    /**
     * Replaces any open dialog. On confirm, "wallpaper_permission" asks for storage access again,
     * and any other tag opens this app's system settings page. Declining calls onBackPressed. The
     * dialog cannot be cancelled, so the user must choose.
     */
    private fun showDialog(msg: String, posiBtn: String, which: String) {
        if (currentDialog != null) {
            (currentDialog as ConfirmDialog).dismiss()
        }
        val listener: ConfirmDialog.ResultListener = object : ConfirmDialog.ResultListener {
            override fun onResult(dialog: ConfirmDialog?, yes: Boolean, whichone: String?) {
                if (yes) {
                    if (whichone == "wallpaper_permission") {
                        requestStoragePermission()
                    } else {
                        val appName: String = packageName
                        val pkg = Uri.parse("package:$appName")
                        startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", pkg))
                    }
                } else {
                    onBackPressed()
                }
            }
        }
        var builder = ConfirmDialog(this@WallpaperSet, listener, msg, posiBtn, which)
        currentDialog = builder
        builder.setCancelable(false)
        builder.show()
    }

    // save to file
    @Throws(IOException::class)
    private fun saveImageToFile(name: String) {
        // MODE_PRIVATE replaces any earlier file of the same name in the app's internal storage.
        // PNG is lossless, so the quality argument of 100 has no effect.
        val fos = openFileOutput(name, MODE_PRIVATE)
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
    }

    /**
     * Read failures are tagged "wallpaper_not_exit", so confirming leaves the screen open. Every
     * other message is tagged "wallpaper_exit", and confirming it finishes the activity.
     */
    private fun showErrorDialog(msg: Int) {
        val text = getString(msg)
        val which: String =
            if (msg == R.string.custom_error_read) "wallpaper_not_exit" else "wallpaper_exit"

        if (currentDialog != null) {
            (currentDialog as ConfirmDialog).dismiss()
        }

        val listener: ConfirmDialog.ResultListener = object : ConfirmDialog.ResultListener {
            override fun onResult(dialog: ConfirmDialog?, yes: Boolean, whichone: String?) {
                if (yes) {
                    if (whichone == "wallpaper_exit") {
                        this@WallpaperSet.finish()
                    }
                }
            }
        }

        val posiBtn = getString(R.string.ok)
        currentDialog = ConfirmDialog(this@WallpaperSet, listener, text, posiBtn, which)

        (currentDialog as ConfirmDialog).show()
    }

    /**
     * Returns the part of the view visible on screen, in global coordinates. That is the area the
     * wallpaper is fitted to.
     */
    private fun computeVisibleRect(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    private fun createIconDrawable(): Drawable? {
        if (bitmap == null) return null
        return ThemeHelper.bitmapToDrawable(this@WallpaperSet, bitmap!!)
    }

    private fun hideActionBar() {
        val bar = supportActionBar
        if (bar != null) bar.hide()
    }

    /**
     * Handles only the legacy gallery intent. Any result other than RESULT_OK, including a
     * cancelled pick, finishes the activity whatever the request code. Decode failures are logged
     * and shown instead of crashing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == requestPick) {
                try {
                    loadBitmapFromUri(data!!.data)
                } catch (e: Throwable) {
                    ErrorLogger.log(e)
                    showErrorDialog(R.string.custom_error_pick)
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Chooses the system photo picker on API 33 and above, and ACTION_PICK below that. If no
     * gallery app can handle the intent, the exception becomes a short toast.
     */
    fun onChangeImageButton(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickImageLauncher.launch(
                PickVisualMediaRequest.Builder()
                    .setMediaType(PickVisualMedia.ImageOnly)
                    .build()
            )
        } else {
            try {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                startActivityForResult(intent, requestPick)
            } catch (e: Exception) {
                Toast.makeText(this@WallpaperSet, R.string.custom_error_gallery_exit, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Translucent status and navigation flags let the image fill the screen behind the system
     * bars. Below API 33 the activity stops here without building its real layout until
     * WRITE_EXTERNAL_STORAGE is granted. It shows a rationale dialog when the user has declined
     * before, and requests the permission directly otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        this@WallpaperSet.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        this@WallpaperSet.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )

        setContentView(R.layout.main_wallpaper_set)

        preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)

        // check android permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this@WallpaperSet,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val isAlreadyRejected = ActivityCompat.shouldShowRequestPermissionRationale(
                    this@WallpaperSet,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                if (isAlreadyRejected) {
                    val text = String.format(
                        getString(R.string.custom_confirm_guest_message),
                        getString(R.string.custom_name_storage_access)
                    )
                    val button = getString(R.string.custom_confirm_delete_button)
                    val which = "wallpaper_permission"
                    showDialog(text, button, which)
                } else {
                    requestStoragePermission()
                }
                return
            }
        }

        setupLayout()
    }

    /**
     * Saves the current crop. The callbacks hop to the UI thread because saveInBackground calls
     * them from a worker thread. On success a DIY icon whose className equals folderPackage is
     * first removed from the drag-drop or folder icon cache, chosen by source. Then the new bytes
     * go to the launcher host as an icon update or a new shortcut. Owner and guest saves call back
     * on the host.
     */
    fun onCropImageButton(v: View) {
        callback = object : Callback {
            override fun onError() {
                this@WallpaperSet.runOnUiThread {
                    progressDialog!!.dismiss()
                    showErrorDialog(R.string.custom_error_save)
                }
            }

            override fun onSuccess() {
                this@WallpaperSet.runOnUiThread {
                    progressDialog!!.dismiss()

                    if (mode == "DIY") {
                        // remove from drawable list
                        if (this@WallpaperSet.checkCurrentPackage()) {
                            if (this@WallpaperSet.checkFromSource()) {
                                val cache = DragDropIconCache()
                                cache.removeFromList(shortcut.packageName!!)
                            } else {
                                val folderCache: FolderIconCache = FolderIconCache()
                                folderCache.removeFromList(shortcut.packageName!!)
                            }
                        }

                        if (this@WallpaperSet.checkFromSource()) {
                            LauncherState.host!!.setIconBytes(
                                shortcut.id,
                                shortcut.iconBytes,
                                shortcut.label!!,
                                true
                            )
                        } else {
                            val selectedIcon = ThemeHelper.bytesToDrawable(
                                this@WallpaperSet,
                                shortcut.iconBytes
                            )

                            LauncherState.host!!.addShortcut(
                                shortcut.packageName!!,
                                shortcut.className!!,
                                selectedIcon,
                                shortcut.label!!,
                                true
                            )
                        }
                    } else if (mode == "owner" || mode == "guest") {
                        LauncherState.host!!.onBackPressed()
                    }

                    this@WallpaperSet.finish()
                }
            }
        }

        progressDialog = ProgressDialog(v.context).apply {
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(getString(R.string.custom_processing))
        }

        // The progress dialog must exist before the thread starts, since both callbacks dismiss
        // it.
        progressDialog!!.show()

        // The drawing cache is enabled on the UI thread so the worker can read a snapshot of the
        // view as displayed. That snapshot, with the matrix applied, is what gets saved, so the
        // saved image is exactly the visible crop.
        imageView!!.buildDrawingCache(true)
        imageView!!.isDrawingCacheEnabled = true

        Thread { this@WallpaperSet.saveInBackground() }.start()
    }

    private fun checkCurrentPackage(): Boolean {
        return this@WallpaperSet.shortcut.className == LauncherState.folderPackage
    }

    private fun checkFromSource(): Boolean {
        return this@WallpaperSet.source == LauncherState.homeKey
    }

    /**
     * The snapshot overwrites the shared bitmap, so the originally decoded image is gone after a
     * save. The cache is disabled and the bitmap cleared only on success. Any exception, including
     * a failed write, goes to onError.
     */
    private fun saveInBackground() {
        try {
            bitmap = imageView!!.getDrawingCache(true)
            this@WallpaperSet.saveWallpaper()

            imageView!!.isDrawingCacheEnabled = false
            bitmap = null

            this@WallpaperSet.callback!!.onSuccess()
        } catch (e: Exception) {
            ErrorLogger.log(e)
            callback!!.onError()
        }
    }

    /**
     * bitmap lives in the companion object, so it would outlive this activity unless cleared here.
     */
    override fun onDestroy() {
        bitmap = null
        scaleDetector = null
        moveDetector = null
        matrix = null
        super.onDestroy()
    }

    /**
     * Later calls to getIntent see the newest extras. setupLayout reads them only when called from
     * onCreate or after a permission grant.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            this@WallpaperSet,
            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            permissionRequestCode
        )
    }

    /**
     * A grant builds the layout that onCreate deferred. A denial or empty result shows a dialog
     * tagged "wallpaper_permission_allow", whose confirm button opens app settings.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                this@WallpaperSet.setupLayout()
            } else {
                val text = getString(R.string.custom_confirm_restore_message)
                val posiBtn = getString(R.string.setting)
                val which = "wallpaper_permission_allow"
                showDialog(text, posiBtn, which)
            }
        }
    }

    /**
     * Gesture listeners update scale and offsets synchronously inside the two onTouchEvent calls.
     * This method then clamps and rebuilds the matrix in the same order as updateMatrix. Each
     * offset is kept in [min(view - scaled extent, 0), 0]. Example: viewWidth 1080 and a
     * horizontal extent of 1500 give a range of [-420, 0], so -500 becomes -420 and 30 becomes 0.
     * An image smaller than the view stays pinned at 0.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        scaleDetector!!.onTouchEvent(event)
        moveDetector!!.onTouchEvent(event)

        // The upper bound is applied first, so if minScale exceeds 10, minScale wins.
        if (scale > 10f) {
            scale = 10f
        }

        scale = max(minScale, scale)
        val effectiveWidth = (rotatedWidth * scale).toInt()
        val maxOffsetY = viewHeight - effectiveWidth

        val effectiveHeight = (rotatedHeight * scale).toInt()
        val maxOffsetX = viewWidth - effectiveHeight

        // X-axis limits
        val minOffsetX = maxOffsetX.coerceAtMost(0)

        // Y-axis limits
        val minOffsetY = maxOffsetY.coerceAtMost(0)

        // Clamp X offset
        val clampedOffsetX = if (offsetX < minOffsetX) {
            minOffsetX.toFloat()
        } else if (offsetX > 0) {
            0f
        } else {
            offsetX
        }
        offsetX = clampedOffsetX

        // Clamp Y offset
        val clampedOffsetY = if (offsetY < minOffsetY) {
            minOffsetY.toFloat()
        } else if (offsetY > 0) {
            0f
        } else {
            offsetY
        }
        offsetY = clampedOffsetY

        // Recomputes the 90 or 270 degree corner shift for the new scale and adds it to the
        // clamped pan offsets.
        if (isRotated) {
            pivotY = ((bitmapHeight.toDouble() * scale.toString().toDouble()
                    - bitmapWidth.toDouble() * scale.toString().toDouble()) / 2.0).toFloat()
            pivotX = -pivotY
            translateX = offsetX - pivotX
            translateY = offsetY - pivotY
        } else {
            translateX = offsetX
            translateY = offsetY
        }

        val currentScale = scale

        matrix!!.apply {
            reset()
            postScale(currentScale, currentScale)
            postRotate(
                rotation,
                (bitmapWidth.toFloat() * currentScale) / 2f,
                (bitmapHeight.toFloat() * currentScale) / 2f
            )
            postTranslate(translateX, translateY)
        }

        imageView!!.imageMatrix = matrix

        return true
    }

    private inner class ScaleListener :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Multiplies rather than sets, so successive pinch steps compound. Clamping happens
         * afterwards in onTouch.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            return true
        }
    }

    private inner class PanListener : MoveDetector.MoveListener() {
        /**
         * Adds the finger movement since the last event. Bounds are applied in onTouch.
         */
        override fun onMove(detector: MoveDetector): Boolean {
            val delta = detector.getFocusDelta()
            offsetX += delta.x
            offsetY += delta.y
            return true
        }
    }

    /**
     * Advances a quarter turn and wraps 360 to 0. updateMatrix resets zoom and pan to the new
     * cover fit, so earlier adjustments are lost.
     */
    fun rotateImage(view: View) {
        if (bitmap == null) {
            return
        }
        rotation += 90.0f
        rotation = if (rotation >= 360.0f) 0.0f else rotation
        updateMatrix()
    }

    /**
     * Reports the outcome of a background save. It is implemented in onCropImageButton and called
     * from the worker thread.
     */
    interface Callback {
        fun onError()
        fun onSuccess()
    }

    companion object {
        /**
         * Holds the loaded image, then the saved snapshot. Being static, it is shared by every
         * instance of this activity until onDestroy or a successful save clears it.
         */
        private var bitmap: Bitmap? = null
    }
}
