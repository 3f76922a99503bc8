package lansaza.android.app.fragments

import androidx.fragment.app.DialogFragment

/** The native checkout's dialog. */
class CheckoutDialogFragment : DialogFragment()
