// Replacement of the common treasury layer: amounts as text; exchange rates from the org's rate table (bd_exrate
// rows: exratetable, fromcurrency, tocurrency, excval, effectdate): the latest rate in force on the date, or the
// inverse of the opposite rate; null when there is none.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {
    /** The amount rounded to the precision, with thousands separators. */
    public static String formatDecimal(BigDecimal amount, int precision) {
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString()).format(amount.setScale(precision, RoundingMode.HALF_UP));
    }

    public static BigDecimal getExchangeRate(long fromCurrencyId, long toCurrencyId, long orgId, Date date) {
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject setting = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        if (setting == null) {
            return null;
        }
        BigDecimal rate = rate(setting.getLong("exratetable"), fromCurrencyId, toCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = rate(setting.getLong("exratetable"), toCurrencyId, fromCurrencyId, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(long table, long from, long to, Date date) {
        QFilter filter = new QFilter("exratetable", "=", table).and("fromcurrency", "=", from).and("tocurrency", "=", to)
                .and("effectdate", "<=", date);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }

    /** The org's accounting settings (with periodtype), or null when the org has none. */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    /** The base currency of the org's accounting book (gl_accountbook), or null when the org keeps none. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject book = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("gl_accountbook", "basecurrency",
                new QFilter("org", "=", orgId).toArray());
        return book == null ? null : book.getDynamicObject("basecurrency");
    }
}
