package store.tastyplay.gaugedesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Held in Compose state, so composables reading revision recompose when it changes.
     */
    private val revisionState = mutableIntStateOf(0)
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    /**
     * Repeated installs for the same activity keep the first controller; entries stay until
     * release.
     */
    fun install(activity: ComponentActivity) { if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity) }
    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // Purchase state is checked on every call; without PRO a toast names the scope and the
        // controller is shown.
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
