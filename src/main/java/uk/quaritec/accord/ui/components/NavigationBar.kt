package uk.quaritec.accord.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.`R$styleable`
import uk.quaritec.accord.preview.R

/**
 * The bar at the top of a page: a return button and a title. Attached to the page's scroll view,
 * it fades its title and background in once the content scrolls past the collapse start offset.
 */
class NavigationBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val returnButton: TextView
    private val titleView: TextView
    private val backgroundView: View
    private var collapseStartOffsetPx = 0
    private var scrollView: View? = null

    init {
        inflate(context, R.layout.navigation_bar, this)
        returnButton = findViewById(R.id.navigation_return)
        titleView = findViewById(R.id.navigation_title)
        backgroundView = findViewById(R.id.navigation_background)
        // Attributes are read by index into the NavigationBar styleable: 0 as the title and 1 as
        // the return-button text.
        val styled = context.obtainStyledAttributes(attrs, `R$styleable`.NavigationBar)
        styled.getText(0)?.let { setTitle(it) }
        styled.getString(1)?.let { setReturnButtonText(it) }
        // The TypedArray must not be read after recycle.
        styled.recycle()
        // The bar starts with title and background transparent, as at the top of a page.
        setCollapseProgress(0f)
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setReturnButtonText(text: String) {
        returnButton.text = text
    }

    fun setOnReturnClickListener(listener: () -> Unit) {
        // The button is made visible here, once there is a listener to call.
        returnButton.visibility = View.VISIBLE
        returnButton.setOnClickListener { listener() }
    }

    fun setCollapseStartOffsetPx(offset: Int) {
        collapseStartOffsetPx = offset
        updateCollapse()
    }

    /** Follows [scrollView], a NestedScrollView or a RecyclerView. */
    fun attach(scrollView: View) {
        this.scrollView = scrollView
        // A View holds one scroll-change listener, so this replaces any the scroll view had.
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateCollapse() }
    }

    /** Pads the bar below the status bar. */
    fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            view.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
            // The insets are returned, not consumed, so children still receive them.
            insets
        }
    }

    /** A page shown again may have scrolled while hidden, so the bar catches up with it. */
    fun onVisibilityChangedFromFragment(hidden: Boolean) {
        if (!hidden) updateCollapse()
    }

    private fun updateCollapse() {
        val view = scrollView ?: return
        // A RecyclerView scrolls its content without changing scrollY, so its offset is computed
        // instead.
        val offset = (view as? RecyclerView)?.computeVerticalScrollOffset() ?: view.scrollY
        // The fade spans one bar height, and the floor of 1 avoids dividing by zero before layout.
        // For example, height 150, start 100 and offset 175 give progress 0.5.
        val range = height.coerceAtLeast(1)
        setCollapseProgress(((offset - collapseStartOffsetPx).toFloat() / range).coerceIn(0f, 1f))
    }

    private fun setCollapseProgress(progress: Float) {
        titleView.alpha = progress
        backgroundView.alpha = progress
    }
}
