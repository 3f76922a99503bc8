/*
 * Copies each edit of the input field into the integrations model's value, and removes any error
 * shown on the field's layout as soon as the text changes.
 */
package lansaza.android.app.cart

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.ui.bindings.InputFieldBinding

class FieldTextWatcher(private val binding: InputFieldBinding,
                       private val model: IntegrationsModel
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        // The error is only cleared when one is showing.
        if (!TextUtils.isEmpty(binding.inputLayout.error)) {
            binding.inputLayout.isErrorEnabled = false
            binding.inputLayout.error = null
        }

        model.value = charSequence.toString()
    }

    override fun afterTextChanged(editable: Editable) {
    }
}
