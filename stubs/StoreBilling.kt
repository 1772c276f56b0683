// Stand-in for the app store's billing service, which can't be had here. It owns no purchases, so
// nothing is ever bought, and a purchase asked of it fails: the store is unavailable.
package appstore.billing

import android.app.Activity
import android.content.Context

object StoreBilling {
    fun purchased(context: Context, product: String) = false

    fun purchase(activity: Activity, product: String) = false
}
