/*
 * Holds arrays of attribute resource ids for three styleable views; NavigationBar takes its ids
 * from the preview R class.
 */
package uk.quaritec.accord;

import uk.quaritec.accord.preview.R;

public abstract class R$styleable {
    public static final int[] BannerView = {2130904096, 2130904516};
    public static final int[] FadingVerticalEdgeLayout = {2130903590, 2130903591, 2130903592, 2130903593, 2130903594};
    public static final int[] NavigationBar = {R.attr.title, R.attr.returnButtonText};
}
