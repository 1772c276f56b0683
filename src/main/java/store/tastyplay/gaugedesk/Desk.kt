/*
 * Keeps the app's single JSON book in its own storage and provides helpers that the screens share:
 * number parsing and formatting, PDF and CSV building, export through the system save dialog, and
 * small Compose building blocks. rememberDeskBook creates one DeskBook per composition. Its
 * document is Compose state, so screens recompose after each successful save. rememberDeskExporter
 * keeps the chosen output in state while the save dialog is open. The result callback then writes
 * those bytes, and PRO exports go through ProUi.guard first.
 */
package store.tastyplay.gaugedesk

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONObject

/**
 * The whole book in one JSON file of the app's own storage, the seed written on first start. A file
 * that is not a schema-1 book locks the book: saves are refused and the file stays as it was.
 */
class DeskBook(val file: File, seed: () -> JSONObject) {
    /**
     * Only init and a successful save replace this value. Edit a copy() and save it; changing the
     * object in place neither persists nor recomposes.
     */
    var document by mutableStateOf(JSONObject())
        private set
    /**
     * An empty value means unlocked. Only init sets it, and nothing clears it, so a locked book
     * stays locked for the object's whole life.
     */
    var error = ""
        private set
    val locked get() = error.isNotEmpty()

    init {
        // The seed is assigned before it is saved, so it shows even if the first write fails. For
        // an existing file, bad JSON (such as "{broken"), a missing "schema" key or a schema other
        // than 1 all fail. The document then stays an empty object, and the file is left
        // untouched.
        if (!file.exists()) save(seed().also { document = it }) else runCatching { JSONObject(file.readText()).also { require(it.getInt("schema") == 1) } }
            .onSuccess { document = it }
            .onFailure { error = "Сохранённые данные не прочитаны и не будут изменены; сохраните копию на вкладке «Копия и помощь»" }
    }

    /**
     * Round-tripping through text gives a deep copy, so edits don't reach document until save is
     * called.
     */
    fun copy() = JSONObject(document.toString())

    /**
     * A locked book short-circuits before any write and returns false. document is replaced only
     * after writeText succeeds, so a failed write keeps the previous state.
     */
    fun save(value: JSONObject) = !locked && runCatching { file.writeText(value.toString()) }.isSuccess.also { if (it) document = value }
}

@Composable fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    val context = LocalContext.current
    // remember has no keys, so the file is read, and the seed built, only once for this
    // composition.
    return remember { DeskBook(File(context.filesDir, "gauge-book.json"), seed) }
}

class DeskOutput(val name: String, val mime: String, val bytes: ByteArray)

/**
 * Returns export(output, pro): PRO outputs pass ProUi.guard first; then the system's save dialog
 * asks where to write the bytes.
 */
@Composable fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    /**
     * The cast throws ClassCastException if the composable is hosted by anything other than a
     * ComponentActivity.
     */
    val activity = LocalContext.current as ComponentActivity
    /**
     * This holds the output between launcher.launch and the result callback.
     */
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val contract = remember { object : ActivityResultContracts.CreateDocument("*/*") {
        /**
         * The save lambda sets pending before it launches, so the intent's MIME type is the
         * output's own type, for example "application/json" for the data copy.
         */
        override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType(pending.value?.mime)
    } }
    val launcher = rememberLauncherForActivityResult(contract) { uri ->
        val output = pending.value
        // pending is cleared first, so a cancelled dialog (null uri) just discards the output,
        // with no write and no toast.
        pending.value = null
        // A null stream from openOutputStream trips !!, which runCatching turns into the failure
        // toast like any write error.
        if (uri != null && output != null) runCatching { activity.contentResolver.openOutputStream(uri)!!.use { it.write(output.bytes) } }.onFailure { deskToast(activity, "Не удалось сохранить файл") }
    }
    return { output, pro ->
        val save = { pending.value = output; launcher.launch(output.name) }
        if (pro) ProUi.guard(activity, "Вывод PDF и CSV", save) else save()
    }
}

/**
 * An A4 card: the title, then the lines wrapped at word breaks, on as many pages as they need.
 */
fun deskPdf(title: String, lines: List<String>): ByteArray {
    // The wrap width of 515 is the 595-point A4 width minus the 40-point margin on each side.
    val paint = Paint().apply { textSize = 11f }
    val wrapped = mutableListOf<String>()
    lines.forEach { line ->
        var row = ""
        // A break happens only when the row already has a word, so a single word wider than 515
        // stays whole on its own row.
        line.split(' ').forEach { word -> if (row.isNotEmpty() && paint.measureText("$row $word") > 515) { wrapped += row; row = word } else row = if (row.isEmpty()) word else "$row $word" }
        // An empty input line still adds one empty row, so blank lines are kept.
        wrapped += row
    }
    val document = PdfDocument()
    try {
        // 48 rows per page fit because the last baseline is 80 + 15 × 47 = 785, below the
        // 842-point height. With no rows, one page is still made, carrying only the title.
        wrapped.chunked(48).ifEmpty { listOf(emptyList()) }.forEachIndexed { i, part ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            // Only the first page gets the title; later pages still start their rows at y = 80.
            if (i == 0) page.canvas.drawText(title, 40f, 50f, Paint().apply { textSize = 16f; isFakeBoldText = true })
            part.forEachIndexed { n, text -> page.canvas.drawText(text, 40f, 80f + 15 * n, paint) }
            document.finishPage(page)
        }
        // The bytes are written out before the finally block closes the document, which also
        // closes it if drawing throws.
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
    } finally {
        document.close()
    }
}

/**
 * Each row ends with CRLF. Fields containing a comma, quote, CR or LF are quoted with inner quotes
 * doubled, so He said "hi" becomes "He said ""hi""". An empty row list gives zero bytes.
 */
fun deskCsv(rows: List<List<String>>) = rows.joinToString("") { row ->
    row.joinToString(",", postfix = "\r\n") { if (it.any { c -> c in ",\"\r\n" }) "\"${it.replace("\"", "\"\"")}\"" else it }
}.toByteArray()

fun deskId() = UUID.randomUUID().toString()

/**
 * Only outer whitespace goes: " Шарф " becomes "Шарф", and inner spaces stay.
 */
fun deskName(text: String) = text.trim()

/**
 * The number typed, with a decimal comma or point; null when it is not a number, is negative, or,
 * with positive, is zero.
 */
fun deskNumber(text: String, positive: Boolean = false): BigDecimal? =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.takeIf { it.signum() > 0 || !positive && it.signum() == 0 }

/**
 * stripTrailingZeros alone would turn 100 into 1E+2; toPlainString prints "100", and "10.0" prints
 * as "10".
 */
fun deskDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

fun deskToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

@Composable fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) = MaterialTheme {
    Surface(Modifier.fillMaxSize()) {
        // The column has no scroll of its own, so long content has to supply one.
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

@Composable fun DeskNotice(text: String) = Text(text, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodyMedium)

@Composable fun DeskAction(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp), enabled) { Text(text) }

/**
 * A dialog that stays open after confirm; the caller closes it.
 */
@Composable fun DeskForm(title: String, close: () -> Unit, confirm: () -> Unit, fields: @Composable ColumnScope.() -> Unit) = AlertDialog(
    close, { TextButton(confirm) { Text("Сохранить") } }, dismissButton = { TextButton(close) { Text("Отмена") } },
    title = { Text(title) }, text = { Column(Modifier.verticalScroll(rememberScrollState()), content = fields) },
)

/**
 * numeric only switches the keyboard; the field still accepts any text, so callers must check it,
 * for example with deskNumber.
 */
@Composable fun DeskField(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
)

@Composable fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    DeskNotice("Петли: ширина детали × петли образца ÷ ширина образца, округлено до ближайшего раппорта (не меньше одного). Ряды: высота детали × ряды образца ÷ высота образца, не меньше одного.")
    DeskNotice("Пряжа: масса образца × площадь детали ÷ площадь образца, плюс запас. Прибавки и убавки распределены по рядам равномерно, их сумма точно равна разнице петель.")
    DeskNotice("Данные хранятся только на этом устройстве. Копия бесплатна и сохраняет их как есть, даже если они не прочитаны.")
    // The raw file bytes are read rather than document, so the copy works even on a locked book
    // and reproduces an unreadable file byte for byte. Passing false skips the PRO guard.
    DeskAction("Сохранить копию данных") { export(DeskOutput("gauge-desk-copy.json", "application/json", book.file.readBytes()), false) }
}
