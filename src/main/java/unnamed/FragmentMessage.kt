package unnamed

/**
 * Keeps the fragment and the string it is given.
 */
abstract class FragmentMessage(
    val fragment: AppFragment,
    val s: String
)
