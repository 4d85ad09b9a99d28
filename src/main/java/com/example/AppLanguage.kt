/*
 * Defines the supported languages with their codes and text direction; a null or unknown code
 * looks up to null.
 */
package com.example

enum class AppLanguage(val code: String, val isRtl: Boolean) {
    AR("ar", true),
    EN("en", false);

    companion object {
        fun fromCode(code: String?): AppLanguage? {
            return entries.firstOrNull { it.code == code }
        }
    }
}
