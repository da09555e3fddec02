/*
 * One app row: package name, label, system flag, and icon as bitmap and Base64.
 */
package selrero.cauto.help

import android.graphics.Bitmap

data class AppListItem(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val iconBitmap: Bitmap?,
    val iconBase64: String,
)
