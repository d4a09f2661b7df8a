/*
 * Abstract base that forwards its fragment and string arguments to FragmentMessage's constructor.
 */
package unnamed

abstract class FragmentPageBase(
    kind: Int,
    fragment: AppFragment,
    s: String
) : FragmentMessage(fragment, s)
