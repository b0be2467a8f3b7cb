package g.app.gl.al.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/** The THEME list: its entry values are stored, and handed to the change listener, as an Int. */
class ThemePreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    override fun callChangeListener(newValue: Any?): Boolean =
        super.callChangeListener((newValue as String).toInt())

    override fun persistString(value: String?): Boolean = persistInt(value!!.toInt())

    override fun getPersistedString(defaultReturnValue: String?): String =
        getPersistedInt(defaultReturnValue?.toInt() ?: 0).toString()
}
