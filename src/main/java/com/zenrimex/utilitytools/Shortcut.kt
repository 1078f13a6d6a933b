/*
 * Holds one saved shortcut (a file path, a display name, an icon path and a Type) and stores the
 * whole list in default shared preferences as a JSON array of strings under one key.
 * updateShortcuts turns each shortcut into a string with toString and writes the array.
 * getShortcuts reads it back on the IO dispatcher and rebuilds each entry with fromString. Because
 * of this, toString and fromString must keep the same field order and the same '*' escaping.
 */
package com.zenrimex.utilitytools

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class Shortcut(val filePath: String) {
    private var storedName = ""
    var name: String
        get() {
            // With no name set, the name comes from the text after the last backslash. For
            // example, "C:\Docs\a.txt" gives "a.txt". A path with no backslash gives the empty
            // stored name.
            if (storedName.isEmpty()) {
                val i = filePath.lastIndexOf("\\")
                return if (i == -1) {
                    storedName
                } else {
                    filePath.substring(i + 1)
                }
            } else {
                return storedName
            }
        }
        set(value) {
            storedName = value
        }
    var iconPath = ""
    var type = Type.FILE

    /**
     * The name default goes through the getter, so a derived name is copied as an explicitly set
     * name.
     */
    fun copy(
        filePath: String = this.filePath,
        name: String = this.name,
        iconPath: String = this.iconPath,
        type: Type = this.type
    ): Shortcut {
        val shortcut = Shortcut(filePath)
        shortcut.name = name
        shortcut.iconPath = iconPath
        shortcut.type = type
        return shortcut
    }

    // Serialized as filePath*name*iconPath*typeId, with '*' inside fields escaped as %2A
    override fun toString(): String {
        return escapeStar(filePath) +
                "*" +
                escapeStar(name) +
                "*" +
                escapeStar(iconPath) +
                "*" +
                type.id
    }

    companion object {
        private const val PREFERENCE_KEY_SHORT_CUT = "key_shortcuts"

        /**
         * Entries that are not strings, or that fromString rejects, are skipped. Any exception,
         * such as malformed JSON or an unknown type id, is only printed and ends the parsing. The
         * entries parsed before it are still returned.
         */
        suspend fun getShortcuts(context: Context): List<Shortcut> {
            val shortcutList = ArrayList<Shortcut>()

            withContext(Dispatchers.IO) {
                val shortcutSetStr = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREFERENCE_KEY_SHORT_CUT, null)

                try {
                    shortcutSetStr?.let {
                        val shortcutsJsonArray = JSONArray(shortcutSetStr)
                        for (i in 0 until shortcutsJsonArray.length()) {
                            val shortcutStr: String? = shortcutsJsonArray[i] as? String
                            shortcutStr?.let {
                                Shortcut.fromString(it)?.let { it1 -> shortcutList.add(it1) }
                            }
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            return shortcutList
        }


        private fun escapeStar(value: String): String {
            return value.replace("*", "%2A")
        }

        private fun unescapeStar(value: String): String {
            return value.replace("%2A", "*")
        }

        fun fromString(source: String): Shortcut? {
            // Trailing empty fields are dropped. "C:\a*b**4" gives four fields with an empty
            // iconPath, while "C:\a*b**" gives two. An empty source leaves no fields, so it
            // returns null.
            val safeArray = source.split(Regex("""\*"""))
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

            if (safeArray.isEmpty()) return null

            val shortcut = Shortcut(unescapeStar(safeArray[0]))

            if (safeArray.size > 1) shortcut.name = unescapeStar(safeArray[1])
            if (safeArray.size > 2) shortcut.iconPath = unescapeStar(safeArray[2])
            // A non-numeric type field is printed and ignored, so the type stays at its FILE
            // default.
            if (safeArray.size > 3)
                try {
                    shortcut.type = Type.fromInt(safeArray[3].toInt())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            return shortcut
        }


        fun updateShortcuts(context: Context, shortcutList: List<Shortcut>) {
            // Every call replaces the whole stored list, so callers pass the full list and not
            // just the changes.
            val shortcutsJsonArray = JSONArray(shortcutList.map { shortcut -> shortcut.toString() })

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.edit {
                putString(PREFERENCE_KEY_SHORT_CUT, shortcutsJsonArray.toString())
            }

        }
    }

    enum class Type(val id: Int) {
        HARD_DRIVE(0),
        CDROM(1),
        REMOVABLE(2),
        FOLDER(3),
        FILE(4);

        companion object {
            /**
             * An id with no matching entry makes first throw NoSuchElementException.
             */
            public fun fromInt(value: Int) = Type.entries.first { it.id == value }
        }
    }

}
