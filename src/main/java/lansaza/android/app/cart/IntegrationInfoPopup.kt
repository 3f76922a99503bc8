package lansaza.android.app.cart

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.widget.TextView

/** A long integration text cut to a few lines; a tap shows it whole. */
class IntegrationInfoPopup(private val context: Context) {

    fun showViewMore(anchor: TextView, lines: Int, title: String, text: String?, maxLines: Int) {
        anchor.maxLines = minOf(lines, maxLines)
        anchor.ellipsize = TextUtils.TruncateAt.END
        anchor.setOnClickListener {
            // A null text gives the dialog an empty body.
            AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY)).show()
        }
    }
}
