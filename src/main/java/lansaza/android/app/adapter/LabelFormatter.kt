package lansaza.android.app.adapter

import android.text.Html

/**
 * Button labels from the shop configuration, which may carry HTML (entities, bold).
 */
object LabelFormatter {

    /**
     * Entities and tags become styled text; for example, "&amp;" shows as "&".
     */
    @JvmStatic
    fun format(label: String): CharSequence = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY)
}
