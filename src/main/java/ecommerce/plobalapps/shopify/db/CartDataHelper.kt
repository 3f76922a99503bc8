/*
 * Keeps the cart in one SQLite table behind a single shared helper. Rows are found by the triple
 * variant_id, selling_plan_id and attributes JSON (KEY). rowId resolves that triple for add,
 * setQuantity, delete and quantity. saveItem writes local, unsynced rows (is_sync 0), and saveLine
 * writes storefront lines as synced (is_sync 1) with their cart_line_id. Attributes are compared
 * as Gson text, so the same map in another key order counts as a different item.
 */
package ecommerce.plobalapps.shopify.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem

/**
 * The local cart database: one row per cart item (variant, selling plan and attributes, with the
 * number parts of the ids) holding its product as JSON, the quantity, whether it can be bought and
 * whether it is in the storefront cart (is_sync, cart_line_id).
 */
class CartDataHelper private constructor(context: Context) : SQLiteOpenHelper(context, "cart.db", null, 1) {

    /**
     * All attribute JSON goes through json() with this Gson, so stored strings compare equal to
     * the ones queried.
     */
    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        // Key columns are NOT NULL because SQL "= ?" never matches NULL. A missing plan is stored
        // as "" and missing attributes as "{}".
        db.execSQL(
            "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, variant_id TEXT NOT NULL, " +
                "selling_plan_id TEXT NOT NULL, attributes TEXT NOT NULL, product_json TEXT, quantity INTEGER NOT NULL, " +
                "available_for_sale INTEGER NOT NULL, is_sync INTEGER NOT NULL, cart_line_id TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every stored cart item.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /** Opens the database for the writes that follow, creating it on first use. */
    fun prepareWrite() {
        // Reading writableDatabase opens the file, creating or upgrading it; the result is not
        // needed.
        writableDatabase
    }

    /** Removes the items of the storefront cart; items kept only locally stay. */
    fun clearItems() {
        // saveItem rows have is_sync 0 and survive this.
        writableDatabase.delete(TABLE, "is_sync = 1", null)
    }

    /**
     * Returns true whether or not rows existed, and false only on an SQLiteException.
     */
    fun deleteAllCartItems(): Boolean = try {
        writableDatabase.delete(TABLE, null, null)
        true
    } catch (e: SQLiteException) {
        false
    }

    fun deleteItem(item: ShoppingCartItem) {
        delete(item)
    }

    /** Keeps an item out of the storefront cart with this product; a new item holds one. */
    fun saveItem(productId: String, variantId: String, productJson: String, availableForSale: Boolean, customAttributes: LinkedHashMap<String, String>?) {
        val values = ContentValues()
        values.put("product_id", productId)
        values.put("product_json", productJson)
        values.put("available_for_sale", availableForSale)
        values.put("is_sync", 0)
        val attributes = json(customAttributes)
        // The match ignores selling_plan_id, so every row of that variant and attributes is
        // updated whatever its plan. Quantity, plan and line id are kept, and is_sync goes back to
        // 0. For example, a row holding 3 stays at 3.
        if (writableDatabase.update(TABLE, values, "variant_id = ? AND attributes = ?", arrayOf(variantId, attributes)) == 0) {
            values.put("variant_id", variantId)
            values.put("selling_plan_id", "")
            values.put("attributes", attributes)
            values.put("quantity", 1)
            values.put("cart_line_id", "")
            writableDatabase.insert(TABLE, null, values)
        }
    }

    fun items(): ArrayList<ShoppingCartItem> {
        val items = ArrayList<ShoppingCartItem>()
        // Ordered by _id, which is insertion order. Rows updated in place keep their position.
        readableDatabase.query(TABLE, null, null, null, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                val item = ShoppingCartItem()
                item.product = gson.fromJson(c.text("product_json"), ProductModel::class.java)
                item.variant_id = c.text("variant_id")
                item.selling_plan_id = c.text("selling_plan_id")
                // "{}" parses to an empty map and is turned back into null. key() then rebuilds
                // "{}" from that null.
                item.customAttributes = gson.fromJson<LinkedHashMap<String, String>>(c.text("attributes"), ATTRIBUTES).takeIf { it.isNotEmpty() }
                item.quantity = c.getInt(c.getColumnIndexOrThrow("quantity"))
                item.isAvailableForSale = c.getInt(c.getColumnIndexOrThrow("available_for_sale")) != 0
                item.isSync = c.getInt(c.getColumnIndexOrThrow("is_sync"))
                item.cartLineItemId = c.text("cart_line_id")
                items.add(item)
            }
        }
        return items
    }

    fun add(item: ShoppingCartItem): String? {
        // The quantity is added, not replaced: a stored 2 plus an item quantity of 3 gives 5. Sync
        // state and line id are left as they were.
        rowId(item)?.let { id ->
            writableDatabase.execSQL("UPDATE $TABLE SET quantity = quantity + ? WHERE _id = ?", arrayOf<Any>(item.quantity, id))
            return id
        }
        val values = ContentValues()
        values.put("product_id", item.product?.product_id)
        values.put("variant_id", item.variant_id)
        values.put("selling_plan_id", item.selling_plan_id ?: "")
        values.put("attributes", json(item.customAttributes))
        values.put("product_json", gson.toJson(item.product))
        values.put("quantity", item.quantity)
        values.put("available_for_sale", item.isAvailableForSale)
        values.put("is_sync", item.isSync)
        values.put("cart_line_id", item.cartLineItemId ?: "")
        // insert returns -1 on failure, which becomes null. Otherwise the new _id is returned as
        // text.
        return writableDatabase.insert(TABLE, null, values).takeIf { it != -1L }?.toString()
    }

    fun quantity(item: ShoppingCartItem): Int? =
        readableDatabase.query(TABLE, arrayOf("quantity"), KEY, key(item), null, null, null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else null
        }

    fun setQuantity(item: ShoppingCartItem, quantity: Int, sellingPlanId: String?, storedQty: Int): String? {
        val id = rowId(item) ?: return null
        val values = ContentValues()
        values.put("quantity", quantity)
        values.put("selling_plan_id", sellingPlanId ?: "")
        // The write only happens if the row still holds storedQty. With storedQty 2 and a row now
        // at 3, nothing changes and null is returned. The new selling plan becomes part of the
        // row's key.
        return if (writableDatabase.update(TABLE, values, "_id = ? AND quantity = ?", arrayOf(id, storedQty.toString())) > 0) id else null
    }

    fun delete(item: ShoppingCartItem): String? {
        val id = rowId(item) ?: return null
        // Removes only the row rowId found, by its _id.
        writableDatabase.delete(TABLE, "_id = ?", arrayOf(id))
        return id
    }

    /** Stores a storefront cart line as synced, on its row (by line id when byLineId), the item's row or a new one. */
    fun saveLine(line: CartLineItem, quantity: Int, attributes: LinkedHashMap<String, String>, byLineId: Boolean) {
        val product = ProductModel()
        product.product_id = line.productId.substringAfterLast('/')
        product.title = line.title
        product.imageInfo = line.image
        // The values are in the same order as KEY's placeholders.
        val key = arrayOf(line.variantId.substringAfterLast('/'), line.sellingPlanId.substringAfterLast('/'), json(attributes))
        val values = ContentValues()
        values.put("product_id", product.product_id)
        values.put("variant_id", key[0])
        values.put("selling_plan_id", key[1])
        values.put("attributes", key[2])
        values.put("product_json", gson.toJson(product))
        values.put("quantity", quantity)
        values.put("available_for_sale", line.availableForSale)
        values.put("is_sync", 1)
        values.put("cart_line_id", line.id)
        val db = writableDatabase
        // When byLineId is set, the row holding that line id is overwritten whole. If none holds
        // it, the row with the key is used, and a new row is inserted when neither exists.
        if (byLineId && db.update(TABLE, values, "cart_line_id = ?", arrayOf(line.id)) > 0) return
        if (db.update(TABLE, values, KEY, key) == 0) db.insert(TABLE, null, values)
    }

    private fun rowId(item: ShoppingCartItem): String? =
        readableDatabase.query(TABLE, arrayOf("_id"), KEY, key(item), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * A null plan becomes "", as add stores it.
     */
    private fun key(item: ShoppingCartItem) = arrayOf(item.variant_id, item.selling_plan_id ?: "", json(item.customAttributes))

    private fun json(attributes: Map<String, String>?): String = gson.toJson(attributes ?: emptyMap<String, String>())

    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

    companion object {
        private const val TABLE = "cart_items"
        private const val KEY = "variant_id = ? AND selling_plan_id = ? AND attributes = ?"
        private val ATTRIBUTES = object : TypeToken<LinkedHashMap<String, String>>() {}.type

        @Volatile
        private var instance: CartDataHelper? = null

        @JvmStatic
        fun getInstance(context: Context?): CartDataHelper =
            instance ?: synchronized(this) { instance ?: CartDataHelper(context!!.applicationContext).also { instance = it } }
    }
}
