package store.tastyplay.gaugedesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before setContent so UI calls to show find a controller.
        ProUi.install(this)
        setContent { GaugeApp() }
    }
}
