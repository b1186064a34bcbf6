package q6

/**
 * The current locale, under the name the screen reads it by.
 */
typealias LocaleInfo = i18n.Localization
