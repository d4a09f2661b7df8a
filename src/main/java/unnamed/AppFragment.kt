package unnamed

/**
 * The app's base fragment.
 */
open class AppFragment : android.app.Fragment()
