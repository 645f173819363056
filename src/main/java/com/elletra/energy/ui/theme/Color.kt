/*
 * Declares the app's palette as ARGB colour constants. It also declares lowercase aliases that
 * read the same values, plus danger, which Theme.kt reuses as the error colour. Each alias needs
 * its own @get:JvmName, because a property named primary and one named Primary would both compile
 * to a JVM getter called getPrimary and clash.
 */
package com.elletra.energy.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF0E9F6E)
val PrimaryDark = Color(0xFF057A55)
val PrimarySoft = Color(0xFFE3F6EE)
val Accent = Color(0xFFF97316)
val AccentSoft = Color(0xFFFFF1E6)
val Blue = Color(0xFF2563EB)
val BlueSoft = Color(0xFFE8F0FE)
val Line = Color(0xFFE5E6EB)
val Surface = Color.White
val TextPrimary = Color(0xFF1F2329)
val TextSecondary = Color(0xFF5B6270)
val TextTertiary = Color(0xFF9AA1AD)

// Lowercase spellings used by the edit and stats screens: the same palette (JVM names kept apart).
@get:JvmName("primaryAlias")
val primary = Primary
@get:JvmName("primarySoftAlias")
val primarySoft = PrimarySoft
@get:JvmName("accentAlias")
val accent = Accent
@get:JvmName("accentSoftAlias")
val accentSoft = AccentSoft
@get:JvmName("surfaceAlias")
val surface = Surface
@get:JvmName("textPrimaryAlias")
val textPrimary = TextPrimary
@get:JvmName("textSecondaryAlias")
val textSecondary = TextSecondary
@get:JvmName("textTertiaryAlias")
val textTertiary = TextTertiary
/**
 * danger has no capitalised twin, so its getter needs no renaming.
 */
val danger = Color(0xFFE5484D)
