package com.evlanex.suarapikatayamhutan;

/**
 * Resources that are read by index from code instead of through a generated styleable.
 */
public final class CustomResources {
    private CustomResources() {
    }

    /**
     * Attribute sets for custom views. Each array is in ascending attribute id order, as
     * obtainStyledAttributes requires, and its index order is the one the view reads.
     */
    public static final class Styleables {
        private Styleables() {
        }

        /**
         * The attributes of {@link AspectRatioImageView}: 0 dominant side flags (1 width, 2 height),
         * 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = {
            R.attr.dominantSide, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
