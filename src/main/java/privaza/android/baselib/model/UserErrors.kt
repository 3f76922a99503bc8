/*
 * Holds one cart error with a Storefront cart error code, a message and a list of field names.
 * Equality compares all three.
 */
package privaza.android.baselib.model

import com.shopify.buy3.Storefront

data class UserErrors(
		val code: Storefront.CartErrorCode,
		val message: String,
		val field: List<String>
		) {

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is UserErrors) return false

		if (code != other.code) return false
		if (message != other.message) return false
		if (field != other.field) return false

		return true
	}

	override fun hashCode(): Int {
		// Uses the 31-multiplier scheme, so the hash depends on the order code, message, field,
		// and the field list hashes by its elements.
		var result = code.hashCode()
		result = 31 * result + message.hashCode()
		result = 31 * result + field.hashCode()
		return result
	}
}
