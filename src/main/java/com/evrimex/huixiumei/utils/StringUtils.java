/*
 * Formats a size as text with two decimals and the largest binary unit it reaches.
 */
package com.evrimex.huixiumei.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class: string utils
 */

public final class StringUtils {

    /**
     * LinkedHashMap keeps insertion order, so the units are tried from largest to smallest.
     */
    private static final Map<String, Long> PRETTY_SIZE_CONFIG = new LinkedHashMap<String, Long>() {{
        put("G", 1024L * 1024L * 1024L);
        put("M", 1024L * 1024L);
        put("K", 1024L);
        put("B", 1L);
    }};

    public static String prettySize(long value) {

        if (value <= 0) {
            return "0M";
        }

        for (String unit: PRETTY_SIZE_CONFIG.keySet()) {
            Long unitSize = PRETTY_SIZE_CONFIG.get(unit);
            if (value < unitSize) {
                continue;
            }
            // The first unit not larger than value wins: 1536 skips G and M, matches K, and gives
            // "1.50K".
            return String.format("%.2f%s", (value / (float) unitSize), unit);
        }

        return "0M";
    }

}
