// Replacement of the common treasury layer: amounts as text.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TmcBusinessBaseHelper {
    /** The amount rounded to the precision, with thousands separators. */
    public static String formatDecimal(BigDecimal amount, int precision) {
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString()).format(amount.setScale(precision, RoundingMode.HALF_UP));
    }
}
