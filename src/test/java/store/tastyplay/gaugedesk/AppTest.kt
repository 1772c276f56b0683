/*
 * Robolectric Compose tests drive MainActivity through its visible Russian texts. After each
 * action they check the stored book file, and they recreate the activity to prove that state
 * reloads from disk. restart plants a book before the activity reads it, and saveAs answers the
 * pending save dialog with a file in the cache directory. The PaidStore and PdfNatives shadows are
 * switched on per test. Without PaidStore, the stub store owns no purchase, so PRO actions stay
 * closed.
 */
package store.tastyplay.gaugedesk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import appstore.billing.StoreBilling
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Both getters reread the file on every access, so each assertion sees what was last saved.
     */
    private val file get() = File(rule.activity.filesDir, "gauge-book.json")
    private val book get() = JSONObject(file.readText())

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The field is found by its label, and its whole text is replaced rather than appended to.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun restart(stored: String) {
        file.writeText(stored)
        // The file must be written before recreate, because the book reads its file only when it
        // is first created.
        rule.activityRule.scenario.recreate()
    }

    /** Answers the save dialog that the last action started with a file, and returns that file. */
    private fun saveAs(name: String): File {
        // This takes the pending intent off the queue, so each call consumes one save dialog.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(name, started.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(rule.activity.cacheDir, name)
        // Answering with a file Uri makes the exporter's openOutputStream write into out, which
        // the caller then reads.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        return out
    }

    @Test fun startShowsTitleTabsAndSeedFigures() {
        // The seed written on first start should give schema 1, a current gauge and no projects.
        shows("Мотки рядом", "Плотность, размеры и ряды прибавок", "Расчёт", "Прибавки", "Проекты", "Копия и помощь", "Учебный образец", "104 петель", "180 рядов")
        rule.onNodeWithText("Пряжа ориентировочно: 265 г,", substring = true).assertExists()
        assertEquals(1, book.getInt("schema"))
        assertEquals("Учебный образец", book.getJSONObject("current").getString("name"))
        assertEquals(0, book.getJSONArray("projects").length())
    }

    @Test fun gaugeEditorSavesGoodValuesAndKeepsBadOnes() {
        click("Измерения и размер детали")
        type("Ширина образца, см", "0")
        click("Сохранить")
        // The bad width is refused with a toast, and the dialog stays open with the typed "0"
        // still in it.
        assertTrue(toast().startsWith("Укажите положительные размеры"))
        rule.onNode(hasText("Ширина образца, см") and hasText("0")).assertExists()
        // A decimal comma is accepted, and the padded name should show trimmed as "Шарф".
        type("Ширина образца, см", "10,0")
        type("Название проекта", " Шарф ")
        type("Ширина детали, см", "50")
        click("Сохранить")
        rule.onNodeWithText("Плотность и деталь").assertDoesNotExist()
        shows("Шарф", "112 петель")
        // Recreating from the saved file shows the edit was persisted, not only held in memory.
        restart(file.readText())
        shows("Шарф", "112 петель")
    }

    @Test fun shapingTabListsRowsAndEditorChecksCounts() {
        click("Прибавки")
        // The seed spreads 24 increases over 48 rows, which makes row 1 zero and row 2 +1.
        shows("80 → 104 петель за 48 рядов", "Ряд 1: 0 петель", "Ряд 2: +1 петель")
        click("Изменить план прибавок / убавок")
        type("Рядов для изменения", "1001")
        click("Сохранить")
        // 1001 rows is over the 1–1000 limit, so nothing is saved.
        assertEquals("Петель: 1–20000; рядов: 1–1000", toast())
        type("Петель в начале", "10")
        type("Петель в конце", "3")
        type("Рядов для изменения", "3")
        click("Сохранить")
        // The change of −7 over 3 rows splits as −2, −2, −3, with the largest step last.
        shows("10 → 3 петель за 3 рядов", "Ряд 1: -2 петель", "Ряд 3: -3 петель")
        assertEquals(3, book.getJSONObject("current").getInt("end"))
    }

    @Test fun savingProjectNeedsProAndBuyingIsRefused() {
        click("Проекты")
        click("Сохранить текущий проект · PRO")
        assertEquals("Сохранённые проекты вязания — функция PRO", toast())
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(offer.isShowing)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the purchase answer that was posted after the button press.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Покупка не выполнена: магазин приложений недоступен", toast())
        click("Сохранить текущий проект · PRO")
        assertEquals("Сохранённые проекты вязания — функция PRO", toast())
        assertEquals(0, book.getJSONArray("projects").length())
        val destroyed = rule.activity
        rule.activityRule.scenario.recreate()
        ShadowAlertDialog.reset()
        // After recreation, showing the offer on the destroyed activity must create no dialog;
        // reset clears the older one so null proves it.
        ProUi.show(destroyed)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun projectCardOpensAsCurrentGauge() {
        val card = Gauge.read(book.getJSONObject("current")).copy(id = "card", name = "Варежки", targetWidth = "20")
        // The card comes from the current gauge under a new id and name and is planted in the book
        // before restart.
        restart(book.put("projects", JSONArray().put(card.json())).toString())
        click("Проекты")
        click("Варежки")
        shows("Варежки", "44 петель")
        assertEquals("Варежки", book.getJSONObject("current").getString("name"))
    }

    @Test @Config(shadows = [PdfNatives::class])
    fun pdfAndCsvNeedPro() {
        click("Печатная карточка PDF · PRO")
        assertEquals("Вывод PDF и CSV — функция PRO", toast())
        // Resetting makes the second assertion prove that the second click made its own toast,
        // since both texts are the same.
        ShadowToast.reset()
        click("Ряды CSV · PRO")
        assertEquals("Вывод PDF и CSV — функция PRO", toast())
        // With no purchase, neither export reaches the save dialog.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }

    /**
     * instrumentedPackages lets Robolectric apply the PaidStore shadow to the appstore.billing
     * classes.
     */
    @Test @Config(shadows = [PaidStore::class], instrumentedPackages = ["appstore.billing"])
    fun paidSavesProjectCardAndRowsCsv() {
        click("Проекты")
        click("Сохранить текущий проект · PRO")
        val saved = book.getJSONArray("projects")
        assertEquals(1, saved.length())
        // The saved project gets a fresh id rather than the current gauge's id.
        assertNotEquals(book.getJSONObject("current").getString("id"), saved.getJSONObject(0).getString("id"))
        shows("Учебный образец")
        click("Расчёт")
        click("Ряды CSV · PRO")
        val csv = saveAs("knit-rows.csv").readText()
        assertTrue(csv.startsWith("Ряд,Изменение петель\r\n1,0\r\n2,1\r\n"))
        // lines() splits on CRLF and leaves one empty tail after the final row: the header plus 48
        // rows plus the tail gives 50, and minus one gives 49.
        assertEquals(49, csv.lines().size - 1)
    }

    @Test fun unreadableBookShowsNoticeKeepsFileAndCopiesIt() {
        restart("{broken")
        rule.onNodeWithText("Сохранённые данные не прочитаны", substring = true).assertExists()
        // A locked book hides the measurement editor and the PRO save but still offers the free
        // copy.
        rule.onNodeWithText("Измерения и размер детали").assertDoesNotExist()
        click("Проекты")
        rule.onNodeWithText("Сохранить текущий проект · PRO").assertDoesNotExist()
        click("Копия и помощь")
        click("Сохранить копию данных")
        assertEquals("{broken", saveAs("gauge-desk-copy.json").readText())
        assertEquals("{broken", file.readText())
    }
}

/** A paid store, for tests alone. */
@Implements(StoreBilling::class)
class PaidStore {
    /**
     * Every product reads as bought, so guarded actions run at once.
     */
    @Implementation fun purchased(context: Context, product: String) = true
}

/** Robolectric has no PdfDocument natives; these let deskPdf run its own code. */
@Implements(PdfDocument::class)
class PdfNatives {
    /**
     * A non-zero handle stands in for a native document so that construction succeeds.
     */
    @Implementation fun nativeCreateDocument() = 1L

    companion object {
        /**
         * Returning a real Canvas's native wrapper lets drawText on the page run.
         */
        @JvmStatic @Implementation fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) = Canvas().nativeCanvasWrapper
    }
}
