package g.app.gl.fingerprint

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.util.AttributeSet
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity

/**
 * The fingerprint icon of the lock views. While it listens, Android's FingerprintManager reads the
 * sensor and the outcome goes to the listener. Without a sensor, an enrolled finger or the
 * permission, the icon is hidden and nothing listens.
 */
class FingerPrintView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    interface FingerPrintListener {
        fun showFingerprintError()
        fun animateFingerprintIcon()
        fun onFingerprintSucceeded()
        fun showFingerprintHint(code: Int, message: String?)

        companion object {
            /** The code given with showFingerprintHint when a finger was read but not recognised. */
            fun authFailedCode(): Int = -1

            fun lockedErrorCode(): Int = FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
        }
    }

    private var cancellation: CancellationSignal? = null

    fun startListening(activity: FragmentActivity?, listener: FingerPrintListener, color: Int) {
        stopListening()
        val manager = context.getSystemService(FingerprintManager::class.java)
        if (manager == null || context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
            || !manager.isHardwareDetected || !manager.hasEnrolledFingerprints()
        ) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val signal = CancellationSignal()
        cancellation = signal
        manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                listener.onFingerprintSucceeded()
            }

            override fun onAuthenticationFailed() {
                listener.showFingerprintError()
                listener.animateFingerprintIcon()
                listener.showFingerprintHint(FingerPrintListener.authFailedCode(), null)
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                listener.showFingerprintHint(helpCode, helpString?.toString())
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                if (signal.isCanceled) return
                listener.showFingerprintError()
                listener.showFingerprintHint(errorCode, errString?.toString())
            }
        }, null)
    }

    fun stopListening() {
        cancellation?.cancel()
        cancellation = null
    }
}
