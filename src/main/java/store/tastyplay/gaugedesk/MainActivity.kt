/*
 * Hosts the gauge calculator's single Compose screen. On each recomposition, GaugeApp reads the
 * stored book and rebuilds the current Gauge and the saved projects through Gauge.read. It then
 * shows one of four tabs, chosen by a state string. The two editor dialogs build a candidate Gauge
 * and check it with a JSON round trip through Gauge.read. The candidate goes to GaugeApp's local
 * save, and the dialog closes only when that save returns true. Saving a project goes through
 * ProUi.guard; the PDF and CSV exports are labelled PRO.
 */
package store.tastyplay.gaugedesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * install runs before setContent so that ProUi.guard and show can find this activity's
     * controller; a second install for the same activity is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        setContent { GaugeApp() }
    }

    override fun onDestroy() {
        // Drops the activity from ProUi's controller map so the map holds no destroyed activity.
        ProUi.release(this)
        super.onDestroy()
    }
}

/**
 * Passed as a function reference, so it is built only when rememberDeskBook calls it. With these
 * values the screen shows 104 stitches, 180 rows, 265.0 g of yarn and +1 on every even row.
 */
internal fun gaugeSeed() = Gauge(deskId(), "Учебный образец", 22, 30, "10", "10", "48", "60", 4, "8", "15", 80, 104, 48).run {
    JSONObject().put("schema", 1).put("current", json()).put("projects", JSONArray())
}

@Composable internal fun GaugeApp() {
    val context = LocalContext.current
    val book = rememberDeskBook(::gaugeSeed)
    val export = rememberDeskExporter()
    // The tab holds the button label itself, and the when below compares against the same
    // literals, so a renamed label must change in both places.
    var tab by remember { mutableStateOf("Расчёт") }
    var editGauge by remember { mutableStateOf(false) }
    var editShape by remember { mutableStateOf(false) }
    // runCatching turns a missing or invalid current record into a failure value instead of an
    // exception during composition. A null gauge leaves only the copy-and-help tab with content.
    val gaugeResult = runCatching { Gauge.read(book.document.getJSONObject("current")) }
    val gauge = gaugeResult.getOrNull()
    // One unreadable entry, or more than 80 entries, makes the whole list empty rather than
    // skipping just the bad entries.
    val projects = runCatching { book.document.getJSONArray("projects").let { require(it.length() <= 80); List(it.length()) { i -> Gauge.read(it.getJSONObject(i)) } } }.getOrDefault(emptyList())
    // Stores the gauge as the current one, only when the book was readable and is not locked.
    fun save(value: Gauge) = gaugeResult.isSuccess && !book.locked && book.save(book.copy().put("current", value.json()))
    DeskLayout("Мотки рядом", "Плотность, размеры и ряды прибавок") {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("Расчёт", "Прибавки", "Проекты", "Копия и помощь").forEach { TextButton({ tab = it }) { Text(it) } }
        }
        // book.error takes priority; the fallback text appears only when there is no error but the
        // current record failed to read.
        if (book.error.isNotBlank() || gaugeResult.isFailure) DeskNotice(book.error.ifBlank { "Исходные данные не прочитаны; сохраните копию" })
        // Branch order matters. The help tab needs no gauge, the next two need a gauge and a
        // matching label, and the last branch catches "Расчёт" and any other tab value.
        when {
            tab == "Копия и помощь" -> DeskAbout(book, export)
            gauge != null && tab == "Проекты" -> {
                // The body runs only when ProPurchase reports an active purchase. The stored array
                // is rebuilt from the parsed projects plus a copy of the current gauge. The copy
                // gets a new id from deskId, and the list below keys its items by id.
                fun saveProject() = ProUi.guard(context as ComponentActivity, "Сохранённые проекты вязания") {
                    val old = JSONArray().also { out -> projects.forEach { out.put(it.json()) } }
                    book.save(book.copy().put("projects", old.put(gauge.copy(id = deskId()).json())))
                }
                // The 80 limit mirrors the cap applied when the projects are read.
                DeskAction("Сохранить текущий проект · PRO", projects.size < 80 && !book.locked, ::saveProject)
                DeskNotice("Расчёты и список рядов доступны бесплатно. PRO сохраняет до 80 отдельных карточек и выводит PDF/CSV.")
                // Tapping a card copies that project into current through save, and switches to
                // the calculation tab only if the save returned true.
                LazyColumn(Modifier.weight(1f)) { items(projects.size, { projects[it].id }) { i ->
                    Card(modifier = Modifier.padding(vertical = 4.dp), onClick = { if (save(projects[i])) tab = "Расчёт" }) { Text(projects[i].name, Modifier.padding(14.dp)) }
                } }
            }
            gauge != null && tab == "Прибавки" -> {
                Text("${gauge.start} → ${gauge.end} петель за ${gauge.shapingRows} рядов", style = MaterialTheme.typography.titleLarge)
                DeskAction("Изменить план прибавок / убавок") { editShape = true }
                DeskNotice("Изменения распределены равномерно. Столбец показывает общее изменение числа петель за ряд; место и способ вязания выбираете сами.")
                // Only positive changes get a "+"; negatives carry their own "-", and zero shows
                // bare.
                LazyColumn(Modifier.weight(1f)) { val rows = gauge.schedule(); items(rows.size) { i -> Text("Ряд ${rows[i].first}: ${if(rows[i].second>0)"+" else ""}${rows[i].second} петель", Modifier.padding(vertical = 4.dp)) } }
            }
            gauge != null -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text(gauge.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
                DeskNotice("Образец: ${gauge.sampleStitches} п. × ${gauge.sampleRows} р. на ${gauge.sampleWidth} × ${gauge.sampleHeight} см\nДеталь: ${gauge.targetWidth} × ${gauge.targetHeight} см")
                // stitches(), rows() and grams() are recomputed on every composition of this
                // column.
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { Column(Modifier.padding(18.dp)) { Text("${gauge.stitches()} петель", style = MaterialTheme.typography.headlineMedium); Text("${gauge.rows()} рядов", style = MaterialTheme.typography.headlineMedium); Text("Кратность раппорта: ${gauge.repeat}. Кромочные включите в итог сами.") } }
                DeskNotice("Пряжа ориентировочно: ${deskDecimal(gauge.grams())} г, включая ${gauge.reserve}% запаса. Оценка по массе образца и площади; узор и посадка меняют расход.")
                DeskAction("Измерения и размер детали") { editGauge = true }
                // The PDF lines repeat the on-screen figures, followed by the full schedule. A
                // failure from deskPdf or export inside runCatching becomes a toast.
                DeskAction("Печатная карточка PDF · PRO") { val lines = listOf(gauge.name, "Образец: ${gauge.sampleStitches} петель и ${gauge.sampleRows} рядов на ${gauge.sampleWidth} × ${gauge.sampleHeight} см", "Размер детали: ${gauge.targetWidth} × ${gauge.targetHeight} см", "Расчёт: ${gauge.stitches()} петель, ${gauge.rows()} рядов, раппорт ${gauge.repeat}", "Пряжа: примерно ${deskDecimal(gauge.grams())} г с запасом ${gauge.reserve}%", "", "План: ${gauge.start} → ${gauge.end} петель за ${gauge.shapingRows} рядов") + gauge.schedule().map { "Ряд ${it.first}: ${if(it.second>0)"+" else ""}${it.second} петель" } + listOf("", "Округление до ближайшего раппорта; минимум один раппорт. Кромочные, узор, место и способ прибавок выбирает автор изделия."); runCatching { export(DeskOutput("knit-project.pdf", "application/pdf", deskPdf("Карточка вязания", lines)), true) }.onFailure { deskToast(context, "Не удалось создать документ") } }
                // A header row, then one row per schedule entry, with signed numbers and no "+"
                // prefix.
                DeskAction("Ряды CSV · PRO") { val rows = listOf(listOf("Ряд", "Изменение петель")) + gauge.schedule().map { listOf(it.first.toString(), it.second.toString()) }; export(DeskOutput("knit-rows.csv", "text/csv", deskCsv(rows)), true) }
            }
        }
    }
    // The dialogs sit outside DeskLayout. Each closes on success only, so a save refused because
    // the book is locked or unreadable leaves it open.
    if (gauge != null && editGauge) GaugeEditor(gauge, { editGauge = false }) { if (save(it)) editGauge = false }
    if (gauge != null && editShape) ShapingEditor(gauge, { editShape = false }) { if (save(it)) editShape = false }
}

/**
 * The fields are remembered as strings from the gauge given on first composition, and are
 * converted only on submit.
 */
@Composable private fun GaugeEditor(gauge: Gauge, close: () -> Unit, save: (Gauge) -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf(gauge.name) }
    var sampleStitches by remember { mutableStateOf(gauge.sampleStitches.toString()) }
    var sampleRows by remember { mutableStateOf(gauge.sampleRows.toString()) }
    var sampleWidth by remember { mutableStateOf(gauge.sampleWidth) }
    var sampleHeight by remember { mutableStateOf(gauge.sampleHeight) }
    var targetWidth by remember { mutableStateOf(gauge.targetWidth) }
    var targetHeight by remember { mutableStateOf(gauge.targetHeight) }
    var repeat by remember { mutableStateOf(gauge.repeat.toString()) }
    var grams by remember { mutableStateOf(gauge.sampleGrams) }
    var reserve by remember { mutableStateOf(gauge.reserve) }
    // toInt and the !! on deskNumber throw on bad input inside runCatching; decimals are stored in
    // their toPlainString form. Gauge.read on the JSON re-runs every check, including the stitch
    // and row cap. Any failure yields null and a toast. id and the shaping fields carry over
    // unchanged through copy.
    DeskForm("Плотность и деталь", close, { runCatching { val value = gauge.copy(name = deskName(name), sampleStitches = sampleStitches.toInt(), sampleRows = sampleRows.toInt(), sampleWidth = deskNumber(sampleWidth, true)!!.toPlainString(), sampleHeight = deskNumber(sampleHeight, true)!!.toPlainString(), targetWidth = deskNumber(targetWidth, true)!!.toPlainString(), targetHeight = deskNumber(targetHeight, true)!!.toPlainString(), repeat = repeat.toInt(), sampleGrams = deskNumber(grams)!!.toPlainString(), reserve = deskNumber(reserve)!!.toPlainString()); Gauge.read(value.json()); value }.getOrNull()?.let(save) ?: deskToast(context, "Укажите положительные размеры, целое число петель/рядов и раппорт 1–100. Запас — 0–100%.") }) {
        DeskField("Название проекта", name, { name = it })
        DeskField("Петель в образце", sampleStitches, { sampleStitches = it }, true)
        DeskField("Рядов в образце", sampleRows, { sampleRows = it }, true)
        DeskField("Ширина образца, см", sampleWidth, { sampleWidth = it }, true)
        DeskField("Высота образца, см", sampleHeight, { sampleHeight = it }, true)
        DeskField("Ширина детали, см", targetWidth, { targetWidth = it }, true)
        DeskField("Высота детали, см", targetHeight, { targetHeight = it }, true)
        DeskField("Кратность раппорта", repeat, { repeat = it }, true)
        DeskField("Масса образца, г (0 — не оценивать)", grams, { grams = it }, true)
        DeskField("Запас пряжи, %", reserve, { reserve = it }, true)
    }
}

/**
 * Edits only start, end and shapingRows, and checks them through the same JSON round trip as
 * GaugeEditor.
 */
@Composable private fun ShapingEditor(gauge: Gauge, close: () -> Unit, save: (Gauge) -> Unit) {
    val context = LocalContext.current
    var start by remember { mutableStateOf(gauge.start.toString()) }; var end by remember { mutableStateOf(gauge.end.toString()) }; var rows by remember { mutableStateOf(gauge.shapingRows.toString()) }
    // Gauge.read rechecks every field, but the toast names only the shaping ranges.
    DeskForm("Прибавки и убавки", close, { runCatching { val value = gauge.copy(start = start.toInt(), end = end.toInt(), shapingRows = rows.toInt()); Gauge.read(value.json()); value }.onSuccess(save).onFailure { deskToast(context, "Петель: 1–20000; рядов: 1–1000") } }) {
        DeskField("Петель в начале", start, { start = it }, true); DeskField("Петель в конце", end, { end = it }, true); DeskField("Рядов для изменения", rows, { rows = it }, true)
        // The exact-sum claim holds because schedule's per-row differences telescope to end −
        // start.
        DeskNotice("Можно несколько прибавок в одном ряду. Сумма всех изменений точно равна разнице начального и конечного количества.")
    }
}
