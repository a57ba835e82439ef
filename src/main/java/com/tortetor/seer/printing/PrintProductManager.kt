/*
 * Keeps the print catalogue as a process-wide singleton that loads once from the server and
 * reports its load state. loadProducts moves to INITIALISING, requests the products endpoint and,
 * on the answer, replaces the product list and sets READY, UNAVAILABLE for an empty catalogue, or
 * SERVER_ERROR; every setState call notifies the current listener. Variants carry mutable
 * print-file positions that the print screens edit on these shared objects, which is why a READY
 * catalogue is never fetched again.
 */
package com.tortetor.seer.printing

import com.tortetor.utils.HttpRequest
import com.tortetor.utils.TorteTor
import org.json.JSONObject

/**
 * The print catalogue (products and their variants) shared by the print screens, with the print-file
 * positions the design screen stores on the variants. One listener hears of load-state changes, on the
 * main thread (HttpRequest answers there).
 */
class PrintProductManager private constructor() {

    interface StateListener {
        fun onStateChanged()
    }

    enum class ProductLoadState { STATE_INITIALISING, STATE_READY, STATE_UNAVAILABLE, STATE_SERVER_ERROR }

    class PrintFilePosition(
        var areaWidth: Double,
        var areaHeight: Double,
        var imageWidth: Double,
        var imageHeight: Double,
        var top: Double,
        var left: Double,
        val canRotate: Boolean
    ) {
        /**
         * Builds a separate object with the same values, so edits to one position never change the
         * other.
         */
        fun copy() = PrintFilePosition(areaWidth, areaHeight, imageWidth, imageHeight, top, left, canRotate)
    }

    class PrintVariant(
        val variantId: String,
        val sku: String,
        val shopifyVariantId: String,
        val color: String?,
        val colorCode: String?,
        val size: String?,
        var widthInches: Double?,
        var heightInches: Double?,
        val safeAreaMarginInches: Double?
    ) {
        var printFilePlacement: String? = null
        var printFilePosition: PrintFilePosition? = null

        /** Kept as its own copy: the current position is edited in place, the default stays as it came. */
        var defaultFilePosition: PrintFilePosition? = null
            get() = field?.copy()
            set(value) {
                // Both the setter and the getter copy, so a caller changing a returned default
                // cannot alter the stored one; null passes through as null.
                field = value?.copy()
            }
    }

    class PrintProduct(
        val productId: String,
        val title: String,
        val shopifyProductId: String,
        val allowsBulkPurchases: Boolean,
        val variants: List<PrintVariant>
    )

    var listener: StateListener? = null
    val products: MutableList<PrintProduct> = ArrayList()
    var state = ProductLoadState.STATE_INITIALISING
        private set

    /**
     * Fetches the catalogue once; later calls only report the state, so products and variants already
     * carrying print-file positions stay the same objects.
     */
    fun loadProducts() {
        if (state == ProductLoadState.STATE_READY) {
            // The listener is still notified, so a screen that registered after the load learns
            // the state at once.
            listener?.onStateChanged()
            return
        }
        // Any state other than READY, including an earlier error, starts a new request, and the
        // listener first hears INITIALISING.
        setState(ProductLoadState.STATE_INITIALISING)
        TorteTor.getJsonRequest("/printful/products", JSONObject(), false, TorteTor.getApp(),
            HttpRequest.JsonResponseListener { error, status, response ->
                if (error != null || status != 200 || response == null) {
                    // A transport error, a status other than 200 and a missing body all end here,
                    // leaving the product list as it was.
                    setState(ProductLoadState.STATE_SERVER_ERROR)
                    return@JsonResponseListener
                }
                try {
                    // Clearing before adding keeps a repeated load from appending a second copy of
                    // the catalogue.
                    products.clear()
                    products.addAll(parseProducts(response))
                    setState(if (products.isEmpty()) ProductLoadState.STATE_UNAVAILABLE else ProductLoadState.STATE_READY)
                } catch (e: Exception) {
                    // parseProducts throws before addAll runs, so clearing here leaves the error
                    // state paired with an empty list.
                    products.clear()
                    setState(ProductLoadState.STATE_SERVER_ERROR)
                }
            })
    }

    private fun setState(newState: ProductLoadState) {
        state = newState
        listener?.onStateChanged()
    }

    companion object {
        private var instance: PrintProductManager? = null

        fun getInstance(): PrintProductManager {
            // The instance is created on the first call and reused afterwards.
            return instance ?: PrintProductManager().also { instance = it }
        }

        /**
         * isNull is true both for an absent key and for a JSON null, so either case gives a Kotlin
         * null.
         */
        private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
        private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

        /** `{"products":[{productId, title, shopifyProductId, allowsBulkPurchases, variants:[...]}]}`, in server order. */
        private fun parseProducts(json: JSONObject): List<PrintProduct> {
            val list = ArrayList<PrintProduct>()
            val productsJson = json.getJSONArray("products")
            for (i in 0 until productsJson.length()) {
                val p = productsJson.getJSONObject(i)
                val variantsJson = p.getJSONArray("variants")
                val variants = ArrayList<PrintVariant>()
                for (n in 0 until variantsJson.length()) {
                    val v = variantsJson.getJSONObject(n)
                    variants.add(PrintVariant(v.getString("variantId"), v.getString("sku"), v.getString("shopifyVariantId"),
                        v.stringOrNull("color"), v.stringOrNull("colorCode"), v.stringOrNull("size"),
                        v.doubleOrNull("widthInches"), v.doubleOrNull("heightInches"), v.doubleOrNull("safeAreaMarginInches")))
                }
                // The ids and title are required, since getString throws on a missing key and
                // loadProducts turns that into a server error, while allowsBulkPurchases defaults
                // to false.
                list.add(PrintProduct(p.getString("productId"), p.getString("title"), p.getString("shopifyProductId"),
                    p.optBoolean("allowsBulkPurchases", false), variants))
            }
            return list
        }
    }
}
