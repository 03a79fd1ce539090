package uk.quaritec.accord.ui.components.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The layer over the pages where the player and its popup menus float. */
class FloatingPanelLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
