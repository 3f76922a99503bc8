// Stand-in for io.intercom.android.sdk.models.Part of the Intercom Android SDK (the served
// intercom-sdk-base 17.4.7 needs AndroidX/Compose versions that aapt v1 cannot build); only what callers read.
package io.intercom.android.sdk.models

/** A conversation part; [createdAt] is its time in seconds since the epoch, as the SDK's models carry it. */
class Part(val createdAt: Long)
