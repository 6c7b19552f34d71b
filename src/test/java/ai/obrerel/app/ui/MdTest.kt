/*
 * Unit tests for Md.blocks, which turns markdown into blocks of styled text, each marked as code
 * or not. styled() pairs every span style of a one-block input with the text it covers.
 */
package ai.obrerel.app.ui

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Test

class MdTest {
    private fun styled(s: String) = Md.blocks(s).single().text.let { t -> t.spanStyles.map { t.text.substring(it.start, it.end) to it.item } }

    @Test
    fun fencesSplitBlocksAndKeepCode() {
        val b = Md.blocks("  before\n```\n  x = 1\n```\nafter ``` `y` ```")
        // Text outside fences is trimmed, while code keeps its leading spaces. A fence pair on one
        // line also makes a code block that keeps its inner spaces. Whitespace-only input gives no
        // blocks at all.
        assertEquals(listOf("before" to false, "  x = 1" to true, "after" to false, " `y` " to true), b.map { it.text.text to it.isCode })
        assertEquals(emptyList<Md.Block>(), Md.blocks(" \n "))
    }

    @Test
    fun headingsAndListsRewriteTheirLines() {
        val t = Md.blocks("## Title\n- one\n* two\n3. three\n# - x\nplain").single().text
        // Heading marks are dropped and the line is made bold; "-" and "*" become indented bullets
        // and numbered items keep their number. "# - x" stays a heading whose text is "- x".
        assertEquals("Title\n  •  one\n  •  two\n  3.  three\n- x\nplain", t.text)
        assertEquals(listOf("Title", "- x"), t.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { t.text.substring(it.start, it.end) })
    }

    @Test
    fun inlineBoldItalicCodeAndUnclosedMarks() {
        val s = styled("a **b** *c* `d` **e")
        assertEquals("a b c d **e", Md.blocks("a **b** *c* `d` **e").single().text.text)
        assertEquals(FontWeight.SemiBold, s.single { it.first == "b" }.second.fontWeight)
        assertEquals(FontStyle.Italic, s.single { it.first == "c" }.second.fontStyle)
        // The unclosed "**e" is left as typed, so only b, c and d carry spans: 3.
        assertEquals(3, s.size)
    }

    @Test
    fun linksCarryUrlAnnotationOnlyForHttp() {
        val t = Md.blocks("see [docs](https://x.io/a) or [f](ftp://x)").single().text
        // Only the https link is rewritten, and its url annotation spans "docs" at 4 to 8.
        assertEquals("see docs or [f](ftp://x)", t.text)
        val a = t.getStringAnnotations("url", 0, t.length).single()
        assertEquals(Triple("https://x.io/a", 4, 8), Triple(a.item, a.start, a.end))
    }
}
