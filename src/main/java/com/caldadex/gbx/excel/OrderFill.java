/*
 * Immutable pair of filled and total size, either possibly null, with fill predicates and a text
 * form in millions; both sizes absent maps to the shared UNKNOWN instance.
 */
package com.caldadex.gbx.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Fill detail attached to PARTIAL_FILLED / FILLED order events.
 *
 * <p>Sizes are rendered as {@code filled/total} in millions.</p>
 */
public final class OrderFill {

    private static final OrderFill UNKNOWN = new OrderFill(null, null);
    private static final BigDecimal MILLION = new BigDecimal("1000000");
    private static final int MILLIONS_SCALE = 6;

    private final BigDecimal filledSize;
    private final BigDecimal totalSize;

    private OrderFill(BigDecimal filledSize, BigDecimal totalSize) {
        this.filledSize = filledSize;
        this.totalSize = totalSize;
    }

    public static OrderFill unknown() {
        return UNKNOWN;
    }

    public static OrderFill of(BigDecimal filledSize, BigDecimal totalSize) {
        if (filledSize == null && totalSize == null) {
            return UNKNOWN;
        }
        return new OrderFill(filledSize, totalSize);
    }

    /**
     * Zero or negative filled counts as no fill; isPartial also holds for a positive fill with
     * unknown total.
     */
    public boolean hasFill() {
        return filledSize != null && filledSize.signum() > 0;
    }

    public boolean isComplete() {
        return hasFill() && totalSize != null && filledSize.compareTo(totalSize) >= 0;
    }

    public boolean isPartial() {
        return hasFill() && !isComplete();
    }

    /** Size text in millions, e.g. {@code 1.5/5}, or null when sizes are unknown. */
    public String sizeText() {
        // Filled 1500000 and total 5000000 give "1.5/5"; a zero or negative total gives null.
        if (filledSize == null || totalSize == null || totalSize.signum() <= 0) {
            return null;
        }
        return millions(filledSize) + "/" + millions(totalSize);
    }

    @Override
    public String toString() {
        String text = sizeText();
        return text != null ? text : "unknown";
    }

    private static String millions(BigDecimal size) {
        // Six places keep whole units, so 1234567 becomes 1.234567, and toPlainString prints
        // 10000000 as "10", not "1E+1".
        return size.divide(MILLION, MILLIONS_SCALE, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
