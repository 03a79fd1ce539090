/*
 * Holds arrays of attribute ids passed to obtainStyledAttributes; an entry's position in its array
 * is the index a widget reads that value back by.
 */
package uk.quaritec.cupertino;

import uk.quaritec.accord.preview.R;

public abstract class R$styleable {
    /**
     * AnimatedVectorButton reads index 0 as its icon drawable and index 1 as the icon size in
     * pixels, so reordering this array changes what its constructor reads.
     */
    public static final int[] AnimatedVectorButton = {R.attr.icon, R.attr.iconSize};
    public static final int[] OverlayBackgroundButton = {2130903699, 2130903704};
    public static final int[] OverlayButton = {2130903699, 2130903704, 2130904518};
    public static final int[] OverlayHintView = {2130903699, 2130903704};
    public static final int[] OverlayPillButton = {2130903416, 2130903699, 2130903704};
    public static final int[] OverlaySlider = {2130903990, 2130904069, 2130904148, 2130904212};
    public static final int[] OverlayTextPillButton = {android.R.attr.text, R.attr.icon};
    public static final int[] OverlayTextView = {2130904408};
    public static final int[] SimpleImageView = {R.attr.cornerRadius};
    public static final int[] StateAnimatedVectorButton = {2130903699, 2130903704, 2130903707};
}
