/*
 * Gson-mapped settings holding an optional global section read from the JSON key "global".
 * Equality, hash and text all depend only on that section.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class Settings(@SerializedName("global")
                      val global: Global? = null) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Settings) return false

    if (global != other.global) return false

    return true
  }

  override fun hashCode(): Int {
    // A missing global section hashes to 0.
    return global?.hashCode() ?: 0
  }

  override fun toString(): String {
    return "Settings(global=$global)"
  }

}
