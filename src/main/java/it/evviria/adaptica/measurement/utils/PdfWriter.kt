package it.evviria.adaptica.measurement.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * Writes the plainest PDF 1.4 a reader opens: A4 pages of text lines in Helvetica, a new page every
 * LINES_PER_PAGE lines. Characters outside Latin-1 are written as '?'.
 */
object PdfWriter {

    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 50
    private const val FONT_SIZE = 11
    private const val LEADING = 14
    private const val LINES_PER_PAGE = (PAGE_HEIGHT - 2 * MARGIN) / LEADING

    fun write(file: File, lines: List<String>) {
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        // Object 1 is the catalog, 2 the page tree, 3 the font; each page then takes two objects,
        // the page and its content stream.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        )
        pages.forEachIndexed { index, pageLines ->
            val content = pageLines.joinToString("\n", "BT /F1 $FONT_SIZE Tf $LEADING TL $MARGIN ${PAGE_HEIGHT - MARGIN} Td\n", "\nET") {
                "(${escape(it)}) '"
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PAGE_WIDTH $PAGE_HEIGHT] " +
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }

        val out = ByteArrayOutputStream()
        fun put(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body -> out.size().also { put("${index + 1} 0 obj\n$body\nendobj\n") } }
        val xrefOffset = out.size()
        // Every cross-reference entry is exactly 20 bytes.
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { put(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        file.writeBytes(out.toByteArray())
    }

    private fun escape(line: String): String = buildString {
        line.forEach { char ->
            when {
                char == '\\' || char == '(' || char == ')' -> append('\\').append(char)
                char < ' ' || char.code > 0xFF -> append('?')
                else -> append(char)
            }
        }
    }
}
