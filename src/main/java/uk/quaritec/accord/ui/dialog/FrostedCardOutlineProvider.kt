package uk.quaritec.accord.ui.dialog

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** The card's rounded outline, which clips it and its children. */
class FrostedCardOutlineProvider(private val card: FrostedCardLayout) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Reads the card's radius only when the outline is rebuilt, so a radius change needs the
        // outline invalidated.
        outline.setRoundRect(0, 0, view.width, view.height, card.cornerRadius)
    }
}
