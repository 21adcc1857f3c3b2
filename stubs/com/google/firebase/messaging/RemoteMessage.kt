// Stand-in for Firebase Cloud Messaging's message: built from a Bundle of the message's data, as
// the delivering side builds it.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
