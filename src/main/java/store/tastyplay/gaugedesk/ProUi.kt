/*
 * Gates the PRO features. ProUi keeps one ProController per live activity. guard asks ProPurchase
 * at call time, then either runs the action or shows a toast and the offer dialog. A completed
 * purchase increments revision, a Compose int state, so composables that read it recompose. show
 * does nothing for an activity that was never installed or has been released.
 */
package store.tastyplay.gaugedesk

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import appstore.billing.StoreBilling
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val revisionState = mutableIntStateOf(0)
    /**
     * Keyed by activity instance, so each activity that calls install gets its own controller.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    fun install(activity: ComponentActivity) { if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity) }
    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }
    /**
     * No purchase state is cached here, so the store is asked again on every guarded call.
     */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}

/**
 * Whether PRO is bought, asked of the store on every call.
 */
class ProPurchase(private val activity: ComponentActivity) {
    fun active() = StoreBilling.purchased(activity, PRODUCT)

    companion object {
        // The same product id is used both to check and to buy.
        const val PRODUCT = "gauge_desk_pro"
    }
}

/**
 * The PRO offer; buying goes to the store, and the user is told how it ended.
 */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        AlertDialog.Builder(activity).setTitle("Мотки рядом PRO")
            .setMessage("PRO сохраняет до 80 отдельных карточек проектов и выводит печатную карточку PDF и ряды CSV. Расчёты и список рядов остаются бесплатными.")
            .setPositiveButton("Купить") { _, _ -> buy() }.setNegativeButton("Не сейчас", null).show()
    }

    private fun buy() {
        // Treated as a synchronous yes/no result, and any false is reported with the same
        // store-unavailable message.
        val bought = StoreBilling.purchase(activity, ProPurchase.PRODUCT)
        deskToast(activity, if (bought) "PRO подключён" else "Покупка не выполнена: магазин приложений недоступен")
        // Only a successful purchase bumps revision.
        if (bought) ProUi.revision++
    }
}
