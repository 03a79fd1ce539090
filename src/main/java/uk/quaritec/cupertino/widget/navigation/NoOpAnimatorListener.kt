package uk.quaritec.cupertino.widget.navigation

import android.animation.AnimatorListenerAdapter

/** A listener the switcher's animations carry beside their working one; it has no work of its own. */
internal class NoOpAnimatorListener(classId: Int) : AnimatorListenerAdapter()
