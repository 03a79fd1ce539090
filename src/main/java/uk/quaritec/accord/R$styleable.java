package uk.quaritec.accord;

public abstract class R$styleable {
    /**
     * Styled attributes are read by position in these arrays, so their order must not change.
     */
    public static final int[] BannerView = {2130904096, 2130904516};
    public static final int[] FadingVerticalEdgeLayout = {2130903590, 2130903591, 2130903592, 2130903593, 2130903594};
    public static final int[] NavigationBar = {2130903539, 2130903544, 2130903670, 2130903671, 2130903672, 2130903673, 2130904149, 2130904443, 2130904502};
}
