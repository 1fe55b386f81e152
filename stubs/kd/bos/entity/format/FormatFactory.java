// Stand-in for the host platform: makes a java.text.Format from a user's display format.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    /** Currency: the symbol, then the amount grouped by thousands with the currency's decimals. */
    public Format getFormat(FormatObject format) {
        // Always a currency format here; the platform builds one per type.
        CurrencyFormat c = format.getCurrencyFormat();
        DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        f.setPositivePrefix(c.getCurrencySymbols());
        f.setNegativePrefix("-" + c.getCurrencySymbols());
        f.setMinimumFractionDigits(c.getMinimumFractionDigits());
        f.setMaximumFractionDigits(c.getMinimumFractionDigits());
        return f;
    }
}
