package com.zenralix.parallel.widgets;

import java.util.List;

/**
 * The stored form of a pattern: one digit per cell, row * 3 + column, in drawing order.
 */
public final class PatternUtils {

    private PatternUtils() {
    }

    public static String patternToString(List<PatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (PatternView.Cell cell : pattern) {
            sb.append(cell.row * 3 + cell.column);
        }
        return sb.toString();
    }
}
