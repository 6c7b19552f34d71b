package ai.obrerel.app.ui.theme

import androidx.compose.ui.graphics.Color

object ThemeColors {
    // ===== Surfaces and text
    val ground = Color(0xFF060607)
    /**
     * Theme uses Panel for both surface and surfaceVariant.
     */
    val panel = Color(0xFF0B1210)
    val ink = Color(0xFFE8F5F1)           // primary text
    val dim = Color(0xFF8FA8A1)           // secondary text
    val faint = Color(0xFF5C716B)         // tertiary / hint text

    // ===== Accent
    val accent = Color(0xFFE8E4D8)
    /**
     * Content color drawn on Accent; Theme maps it to onPrimary.
     */
    val accentInk = Color(0xFF05211C)

    // Borders — the accent color at low alpha.
    val line = Color(0x22E8E4D8)
    /**
     * Same color as Line at lower alpha: 0x12 (about 7%) versus 0x22 (about 13%).
     */
    val lineSoft = Color(0x12E8E4D8)

    // Semantic state colors.
    val red = Color(0xFFF87171)
    val amber = Color(0xFFFBBF24)
    /**
     * Mint and Sky hold the same values as the "mint" and "sky" entries in botColors.
     */
    val mint = Color(0xFF6EE7B7)
    val sky = Color(0xFF7DD3FC)

    // Named per-bot colors.
    val botColors: Map<String, Color> = mapOf(
        "sea" to Color(0xFFE8E4D8),
        "mint" to Color(0xFF6EE7B7), "sky" to Color(0xFF7DD3FC),
        "blue" to Color(0xFF8FB3FF), "violet" to Color(0xFFC4B5FD),
        "pink" to Color(0xFFF4A9E0), "rose" to Color(0xFFFDA4AF),
        "amber" to Color(0xFFFBCF5A), "orange" to Color(0xFFFDBA74),
        "lime" to Color(0xFFC3EC6A), "slate" to Color(0xFFC3CCD8),
        "ember" to Color(0xFFFF6A3D), "azure" to Color(0xFF7CC0F8),
        "snow" to Color(0xFFF6F4EE),
    )
}
