package com.mivorio.dev588280.app716375;

/**
 * The attribute sets that the app's own views read, as res/values/attrs.xml declares them.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        /** adjust, referenceView, widthRatio, heightRatio: in the order AspectRatioImageView reads them. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
