/*
 * Holds the Remote Config key names that get a default at application start and are read by the
 * splash screen.
 */
package com.webapp

object FirebaseUtils {
    var CONFIG_APP_URL = "app_link"
    var CONFIG_SHOULD_SHOW_URL = "should_show_url"
}
