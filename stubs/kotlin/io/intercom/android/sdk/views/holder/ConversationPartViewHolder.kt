// Stand-in for io.intercom.android.sdk.views.holder.ConversationPartViewHolder of the Intercom Android SDK
// (the served intercom-sdk-base 17.4.7 has no such type); only the member its implementors override.
package io.intercom.android.sdk.views.holder

import android.view.ViewGroup
import io.intercom.android.sdk.models.Part

internal interface ConversationPartViewHolder {
    fun bind(part: Part, blocksLayout: ViewGroup)
}
