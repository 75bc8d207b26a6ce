/*
 * QR codes for sharing and scanning: QrDialog draws a link (a server's share link or a
 * subscription URL) as a QR code with a copy button, and decodeQr reads the text of a QR code from
 * an image file (the desktop's stand-in for a camera scan). Encoding and decoding use ZXing.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_close
import dev.rennelia.zedsecure.shared.resources.action_copy
import org.jetbrains.compose.resources.stringResource
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Shows [text] as a QR code titled [title]; Copy puts the text on the clipboard. */
@Composable
fun QrDialog(title: String, text: String, onCopy: () -> Unit, onDismiss: () -> Unit) {
    val matrix = remember(text) {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(Res.string.action_close)) } },
        dismissButton = { TextButton(onCopy) { Text(stringResource(Res.string.action_copy)) } },
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Canvas(Modifier.size(240.dp).background(Color.White).semantics { contentDescription = "QR" }) {
                    val cell = size.minDimension / matrix.width
                    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                        if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
                    }
                }
                Text(text, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.bodySmall,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        },
    )
}

/** The text of the QR code in an image file's [bytes]; null when there is none or it isn't an image. */
fun decodeQr(bytes: ByteArray): String? = runCatching {
    val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
    QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
}.getOrNull()
