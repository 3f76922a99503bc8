package privaza.android.baselib.model

/**
 * One option of a product (Size, Color, ...) and its place among the options.
 */
class ProductOptions {
    /**
     * Position defaults to 0 and name to null until set; nothing here checks that positions are
     * unique.
     */
    var position: Int = 0
    var name: String? = null
}
