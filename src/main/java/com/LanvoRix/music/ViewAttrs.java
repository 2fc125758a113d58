package com.LanvoRix.music;

/** Styleable attribute arrays of the app's custom views. */
final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        /** Indices: adjust 0, heightRatio 1, parentId 2, widthRatio 3 (aapt sorts by name). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
