/*
 * Holds the app section's "dependency_json" object for Gson mapping; it is null when not given.
 */
package privaza.android.baselib.model

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("dependency_json")
    val dependencyJSON: DependencyJSON? = null
)
