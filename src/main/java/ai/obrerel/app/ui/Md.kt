/*
 * Turns a markdown-like string into a list of blocks, each either a plain code block or styled
 * rich text. blocks splits the trimmed input at fenced sections and passes the text between fences
 * to inline. inline rewrites heading, bullet and numbered prefixes one line at a time.
 * appendInline then scans each line left to right, matching a span only at the current position.
 * The theme colors are read at each call, so styles follow ThemeColors as it is at that moment.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.ui.theme.ThemeColors
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/** Minimal markdown -> styled [AnnotatedString] blocks.
 *  Handles ``` fences (-> code block), ATX headings, bullet and numbered lines, **bold**, *italic*,
 *  `code`, and [label](url) links. Links carry a "url" string annotation. */
object Md {

    /**
     * Non-greedy, and [\s\S] crosses newlines, so each ``` pairs with the next one; a final
     * unpaired ``` is left in the text as literal characters.
     */
    private val FENCE = Regex("```([\\s\\S]*?)```")
    private val HEADING_LINE = Regex("^\\s*#{1,6}\\s*(.+)$")
    private val BULLET_LINE  = Regex("^\\s*[-*•]\\s+(.+)$")
    private val NUM_LINE     = Regex("^\\s*(\\d+)\\.\\s+(.+)$")
    /**
     * Only http and https targets match. The ^ works because appendInline matches against the rest
     * of the line from its scan position.
     */
    private val LINK   = Regex("^\\[([^\\]\\n]+)\\]\\((https?://[^\\s)]+)\\)")
    private val BOLD   = Regex("^\\*\\*([^*\\n]+)\\*\\*")
    private val CODE   = Regex("^`([^`\\n]+)`")
    private val ITALIC = Regex("^\\*([^*\\n]+)\\*")

    data class Block(val text: AnnotatedString, val isCode: Boolean)

    /**
     * For example, "a```x```b" gives three blocks: styled "a", code "x", and styled "b".
     */
    fun blocks(raw: String): List<Block> {
        val s = raw.trim()
        if (s.isEmpty()) return emptyList()
        val out = mutableListOf<Block>()
        var i = 0
        FENCE.findAll(s).forEach { m ->
            val before = s.substring(i, m.range.first).trim()
            if (before.isNotEmpty()) out += Block(inline(before), false)
            // The fence body is kept unstyled, and only the newlines next to the backticks are
            // removed, so indentation survives.
            out += Block(AnnotatedString(m.groupValues[1].trim('\n')), isCode = true)
            i = m.range.last + 1
        }
        // At this point i is just past the last fence, or 0 when there were none.
        val tail = if (i < s.length) s.substring(i).trim() else ""
        if (tail.isNotEmpty()) out += Block(inline(tail), false)
        return out
    }

    private fun inline(input: String): AnnotatedString = buildAnnotatedString {
        input.split("\n").forEachIndexed { lineIdx, rawLine ->
            if (lineIdx > 0) append("\n")
            val heading = HEADING_LINE.find(rawLine)
            val bullet  = BULLET_LINE .find(rawLine)
            val numbered = NUM_LINE.find(rawLine)
            // A heading takes priority over bullet and numbered forms, so "1. x" becomes "  1.  x"
            // and "- x" becomes "  •  x".
            val (text, lineStyle) = when {
                heading != null -> heading.groupValues[1] to
                    SpanStyle(color = ThemeColors.ink, fontWeight = FontWeight.Bold)
                bullet != null -> ("  •  " + bullet.groupValues[1]) to null
                numbered != null -> ("  " + numbered.groupValues[1] + ".  " + numbered.groupValues[2]) to null
                else -> rawLine to null
            }
            val lineStart = length
            appendInline(text)
            // The line style is added over everything the line appended, including the inline
            // spans inside it.
            if (lineStyle != null) addStyle(lineStyle, lineStart, length)
        }
    }

    private fun AnnotatedString.Builder.appendInline(line: String) {
        var idx = 0
        // Each pass consumes either one whole match or exactly one character, so the loop always
        // ends.
        while (idx < line.length) {
            val rest = line.substring(idx)
            val link   = LINK.find(rest)
            val bold   = BOLD.find(rest)
            val code   = CODE.find(rest)
            val italic = ITALIC.find(rest)
            // Priority follows this order, so a link or bold match wins over code and italic at
            // the same position.
            when {
                link != null -> {
                    val start = length
                    append(link.groupValues[1])
                    addStyle(SpanStyle(color = ThemeColors.accent, textDecoration = TextDecoration.Underline), start, length)
                    addStringAnnotation("url", link.groupValues[2], start, length)
                    idx += link.value.length
                }
                bold != null -> {
                    val start = length
                    append(bold.groupValues[1])
                    addStyle(SpanStyle(color = ThemeColors.ink, fontWeight = FontWeight.SemiBold), start, length)
                    idx += bold.value.length
                }
                code != null -> {
                    val start = length
                    append(code.groupValues[1])
                    addStyle(SpanStyle(color = ThemeColors.mint, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace), start, length)
                    idx += code.value.length
                }
                // Italic is tried only where a single asterisk starts the rest, never at "**".
                line[idx] == '*' && !rest.startsWith("**") && italic != null -> {
                    val start = length
                    append(italic.groupValues[1])
                    addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, length)
                    idx += italic.value.length
                }
                else -> { append(line[idx]); idx += 1 }
            }
        }
    }
}
