/*
 * Builds a fresh popup on each show call. A full-screen scrim is added to the FloatingPanelLayout
 * and holds a rounded vertical list of text rows: an optional bold header, a grey bar per Spacer
 * and a row per item the predicate allows. The menu is measured before it is placed, so its
 * position can be worked out from window coordinates relative to the panel and clamped inside it.
 * Dismissing removes the scrim, and the menu with it, and sets alphaTarget back to fully opaque.
 * No state outlives a call.
 */
package uk.quaritec.accord.ui.components.player

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity

/** A menu that floats over the app beside the view it was opened from. */
object PlayerPopupMenu {

    /**
     * The actions a tapped item reports to the handler.
     */
    enum class MenuAction {
        PLAY_NEXT, ADD_TO_QUEUE, ADD_TO_PLAYLIST, ADD_TO_FAVORITE, CREATE_STATION, SHARE_LYRICS, DELETE_FROM_PLAYLIST, VIEW_CREDITS
    }

    /**
     * Item entries become tappable rows, and Spacer becomes an 8 dp bar between groups.
     */
    sealed class MenuEntrySpec {
        data class Item(
            val action: MenuAction,
            @DrawableRes val iconRes: Int,
            @StringRes val titleRes: Int,
            val destructive: Boolean = false
        ) : MenuEntrySpec()

        object Spacer : MenuEntrySpec()
    }

    /**
     * Shows [items] under [anchor] in [floatingPanelLayout]. While it is open [alphaTarget] is dimmed;
     * a tap outside closes it. [screenOncePredicate] leaves out the items it refuses, checked when the
     * menu opens. A tapped item closes the menu and goes to [actionHandler].
     */
    fun show(
        floatingPanelLayout: FloatingPanelLayout,
        anchor: View,
        items: List<MenuEntrySpec>,
        showPlayerHeader: Boolean,
        alphaTarget: View?,
        screenOncePredicate: ((MenuEntrySpec.Item) -> Boolean)?,
        actionHandler: (MenuAction, MenuEntrySpec.Item) -> Unit
    ) {
        val context = floatingPanelLayout.context
        val density = context.resources.displayMetrics.density
        val scrim = FrameLayout(context)
        val menu = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            elevation = 12 * density
            background = GradientDrawable().apply {
                cornerRadius = 14 * density
                setColor(context.getColor(R.color.popup_menu_background))
            }
        }
        // Removing the scrim also removes the menu, since the menu is the scrim's child.
        fun dismiss() {
            floatingPanelLayout.removeView(scrim)
            alphaTarget?.alpha = 1f
        }
        fun row(text: CharSequence) = TextView(context).apply {
            this.text = text
            textSize = 17f
            gravity = Gravity.CENTER_VERTICAL
            setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
            setTextColor(context.getColor(R.color.popup_menu_text))
        }
        // A header appears only when the context is MainActivity and its player has a title.
        val title = (context as? MainActivity)?.player?.mediaMetadata?.title
        if (showPlayerHeader && title != null) {
            menu.addView(row(title).apply { setTypeface(typeface, android.graphics.Typeface.BOLD) })
        }
        for (entry in items) {
            when (entry) {
                is MenuEntrySpec.Spacer -> menu.addView(View(context).apply {
                    setBackgroundColor(context.getColor(R.color.popup_menu_spacer))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (8 * density).toInt()))
                is MenuEntrySpec.Item -> if (screenOncePredicate?.invoke(entry) != false) {
                    menu.addView(row(context.getString(entry.titleRes)).apply {
                        // Slot 2 of the relative drawables is the end side, so the icon sits after
                        // the text.
                        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, entry.iconRes, 0)
                        compoundDrawablePadding = (16 * density).toInt()
                        if (entry.destructive) setTextColor(context.getColor(R.color.popup_menu_destructive))
                        // Runs after the destructive colour is set, so a destructive item's icon
                        // gets the same red-or-whatever text colour as its label.
                        compoundDrawablesRelative[2]?.setTint(currentTextColor)
                        setOnClickListener {
                            // The menu is gone before the handler runs.
                            dismiss()
                            actionHandler(entry.action, entry)
                        }
                    })
                }
            }
        }
        // The scrim fills the panel, so any tap outside the rows lands here and closes the menu.
        scrim.setOnClickListener { dismiss() }
        // Placed under the anchor, right edges aligned, and kept inside the panel.
        val anchorPos = IntArray(2).also { anchor.getLocationInWindow(it) }
        val panelPos = IntArray(2).also { floatingPanelLayout.getLocationInWindow(it) }
        val width = (250 * density).toInt()
        // The menu is measured now because its height is needed to keep its bottom inside the
        // panel before it is added.
        menu.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(floatingPanelLayout.height, View.MeasureSpec.AT_MOST)
        )
        // At density 3, width is 750 px. An anchor at x 900 and 120 px wide in a panel at x 0
        // gives 900 + 120 - 750 = 270, within 0..330 for a 1080 px panel.
        val left = (anchorPos[0] - panelPos[0] + anchor.width - width)
            .coerceIn(0, (floatingPanelLayout.width - width).coerceAtLeast(0))
        // The menu starts just below the anchor. If it is taller than the panel, the upper bound
        // drops to 0 and the menu starts at the top.
        val top = (anchorPos[1] - panelPos[1] + anchor.height)
            .coerceIn(0, (floatingPanelLayout.height - menu.measuredHeight).coerceAtLeast(0))
        scrim.addView(menu, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = left
            topMargin = top
        })
        // Dimmed to half only once the menu is built, and restored in dismiss.
        alphaTarget?.alpha = 0.5f
        // Added last, so it is drawn above the panel's other children and catches their touches.
        floatingPanelLayout.addView(scrim, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
