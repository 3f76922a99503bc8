package lansaza.android.app.cart

/**
 * A result the cart's view model hands its screen: its state, what it carries (the cart, the lines
 * or the error) and a message.
 */
class Resource<T>(val status: ResourceStatus, val data: T?, val message: String = "") {
    companion object {
        fun <T> success(data: T?, message: String = "") = Resource(ResourceStatus.SUCCESS, data, message)
        /**
         * A null message becomes empty, so message is never null.
         */
        fun <T> error(data: T?, message: String?) = Resource(ResourceStatus.ERROR, data, message ?: "")
        /**
         * loading and empty carry no data.
         */
        fun <T> loading() = Resource<T>(ResourceStatus.LOADING, null)
        fun <T> empty() = Resource<T>(ResourceStatus.EMPTY, null)
    }
}

enum class ResourceStatus { SUCCESS, LOADING, ERROR, EMPTY }
