/*
 * Opens the private preferences file named "vinyl". Android returns the same SharedPreferences
 * object for a given name, so every load shares one store.
 */
package vinyl.storage

import android.content.Context
import android.content.SharedPreferences

class VinylPreferences(private val context: Context) {

    fun load(): SharedPreferences = context.getSharedPreferences("vinyl", Context.MODE_PRIVATE)
}
