/*
 * Bundles the parallax factor, duration, interpolator and maximum scrim alpha of a transition,
 * with value equality over all four fields.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.TimeInterpolator

class FragmentSwitcherViewTransitionProfile(
    val parallaxFactor: Float,
    val duration: Long,
    val interpolator: TimeInterpolator,
    val maxScrimAlpha: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FragmentSwitcherViewTransitionProfile) {
            return false
        }
        val profile = other
        // Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based Float hashCode.
        if (parallaxFactor.compareTo(profile.parallaxFactor) != 0) {
            return false
        }
        if (duration != profile.duration) {
            return false
        }
        // Relies on the interpolator's own equals, so two distinct interpolator instances can make
        // the profiles unequal.
        if (interpolator != profile.interpolator) {
            return false
        }
        return maxScrimAlpha.compareTo(profile.maxScrimAlpha) == 0
    }

    /**
     * Combines the four field hashes with the usual 31 multiplier.
     */
    override fun hashCode(): Int =
        ((parallaxFactor.hashCode() * 31 + duration.hashCode()) * 31 + interpolator.hashCode()) * 31 + maxScrimAlpha.hashCode()

    override fun toString(): String =
        "TransitionProfile(parallaxFactor=$parallaxFactor, duration=$duration, interpolator=$interpolator, maxScrimAlpha=$maxScrimAlpha)"
}
