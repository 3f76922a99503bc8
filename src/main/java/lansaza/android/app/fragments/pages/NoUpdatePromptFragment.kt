package lansaza.android.app.fragments.pages

import androidx.fragment.app.Fragment

/**
 * A screen over which no app-update prompt is shown.
 */
open class NoUpdatePromptFragment : Fragment()
