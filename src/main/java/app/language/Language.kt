package app.language

import java.util.Locale

/**
 * One language of the language list: its code, localized display name, flag icon and locale.
 * isSupported and isFree are set by LanguageAdapter.setupLanguages.
 */
class Language(val code: String, val name: String, val iconRes: Int, val locale: Locale) {
    var isSupported = false
    var isFree = false
    val flagIcon: Int get() = iconRes
}
