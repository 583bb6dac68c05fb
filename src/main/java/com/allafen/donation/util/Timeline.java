package com.allafen.donation.util;

/**
 * Enum definition for the timeline.
 */

public enum Timeline {

    /**
     * Listed from shortest to longest span, so ordinal order follows span length.
     */
    DAY, WEEK, MONTH, YEAR
}
