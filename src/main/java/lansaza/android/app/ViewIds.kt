package lansaza.android.app

/**
 * Views the code finds by their role; each is the R id of its view.
 */
object ViewIds {
    object Ids {
        /** The filter sheet's apply and clear-all buttons. */
        const val applyButton = R.id.tvApply
        /**
         * Named cancel, but bound to the clear-all view.
         */
        const val cancelButton = R.id.tvClearAll
    }
}
