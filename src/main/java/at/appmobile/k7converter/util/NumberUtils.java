package at.appmobile.k7converter.util;

import java.math.BigDecimal;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Reads numbers as printed in K7 sheets. Spaces and no-break spaces are ignored; where ',' and
     * '.' both occur, the later one is the decimal separator and the other is dropped ("1.234,56"
     * and "1,234.56" both give 1234.56); a lone ',' is the decimal separator. Null, blank or
     * unreadable text gives null.
     */
    public static Double parseFlexibleDecimal(String value) {
        BigDecimal decimal = parseBigDecimal(value);
        return decimal == null ? null : decimal.doubleValue();
    }

    /**
     * Package-private so ArithmeticExpressionEvaluator gets the exact BigDecimal without a round
     * trip through double.
     */
    static BigDecimal parseBigDecimal(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.replace(" ", "").replace("\u00a0", "");
        if (normalized.isEmpty()) {
            return null;
        }
        int comma = normalized.lastIndexOf(',');
        int dot = normalized.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            // "1.234.567,89" gives 1234567.89. When only dots occur they are left as they are, so
            // "1.234" stays 1.234.
            normalized = comma > dot
                    ? normalized.replace(".", "").replace(',', '.')
                    : normalized.replace(",", "");
        } else if (comma >= 0) {
            // "1,234" is therefore 1.234, not 1234.
            normalized = normalized.replace(',', '.');
        }
        try {
            return new BigDecimal(normalized);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
