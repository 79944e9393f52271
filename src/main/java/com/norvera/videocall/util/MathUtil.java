package com.norvera.videocall.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    /**
     * The value with two decimals, rounded half up: 1.005 gives "1.01", 2 gives "2.00".
     */
    public static String retain2Decimal(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
