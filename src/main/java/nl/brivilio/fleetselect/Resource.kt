package nl.brivilio.fleetselect

/**
 * Load state of an operation: Loading, Success with data, or Error with a message.
 */
sealed class Resource<out T> {
    class Loading<out T> : Resource<T>()
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error<out T>(val message: String) : Resource<T>()
}
