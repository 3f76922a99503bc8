/*
 * Gift card record whose property names match JSON keys directly, without SerializedName
 * annotations.
 */
package privaza.android.baselib.model

data class GiftCard(
    val amount_used: String,
    val balance: String,
    val id: String,
    val last_characters: String
)
