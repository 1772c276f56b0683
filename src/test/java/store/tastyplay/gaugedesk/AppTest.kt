package store.tastyplay.gaugedesk

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTitleAndTabs() {
        listOf("Мотки рядом", "Расчёт", "Прибавки", "Проекты", "Копия и помощь", "104 петель", "180 рядов").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
