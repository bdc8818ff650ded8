/*
 * Application that builds one ApiClient lazily, on first use by any component.
 */
package com.cyrodor.child

import android.app.Application
import com.cyrodor.child.api.ApiClient

class CyroDorApp : Application() {

    /** The one client of the parent's server, shared by the screens and the service. */
    val apiClient: ApiClient by lazy { ApiClient(this) }
}
