/*
 * Drives the payable acceptance bill form through the host's command script and checks how its
 * exchange rate fields react. Picking a settlement org fills base currency and rate table from
 * that org's system status record. Changing the rate or the quotation recomputes the local amount.
 * The value helper reads the host's current model, so assertions see the form's live values.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import standin.Host;

class ExchangeRateEditTest extends HostTestBase {
    /**
     * Reads a field from the open form's model. Base data fields come back as DynamicObject and
     * are reduced to their primary key, so they compare with plain ids; any other value is
     * returned as stored.
     */
    private static Object value(String key) {
        Object v = Host.current().getModel().getValue(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    void settlementOrgDefaultsBaseCurrencyAndRateTableAndShowsRateWhenItConverts() {
        // Org 200 has a standard currency, a rate table and the app parameter flag, while org 201
        // has only the standard currency; the second switch below relies on that difference when
        // it expects the fields hidden.
        run("data bd_currency {\"id\":1,\"amtprecision\":2}", "data bd_exratetable {\"id\":96}",
                "data bos_org [{\"id\":200},{\"id\":201}]", "data bos_appparameter {\"app\":\"ifm\",\"org\":200,\"isbasecurrencyrate\":true}",
                "data tmc_systemstatusctrol {\"org\":200,\"standardcurrency\":{\"id\":1},\"exratetable\":{\"id\":96}}",
                "data tmc_systemstatusctrol {\"org\":201,\"standardcurrency\":{\"id\":1}}");
        String out = run("open ifm_payacceptancebill", "set scorg 200");
        assertTrue(out.contains("visible true: basecurrency,exratetable,exrate,localamt,quotation"), out);
        assertTrue(out.contains("mustinput true: exrate"), out);
        assertEquals(1L, value("basecurrency"));
        assertEquals(96L, value("exratetable"));
        // The rate of 3 set just before is expected back at one once org 201, which has no rate
        // table, is chosen.
        out = run("set exrate 3", "set scorg 201");
        assertTrue(out.contains("visible false: basecurrency"), out);
        assertNull(value("exratetable"));
        assertEquals(BigDecimal.ONE, value("exrate"), "no rate table: rate 1");
    }

    @Test
    void rateChangeComputesLocalAmountByQuotationAndEmptyRateIsOne() {
        run("data bd_currency {\"id\":1,\"amtprecision\":2}",
                "data ifm_payacceptancebill {\"id\":60,\"billstatus\":\"A\",\"actpayamt\":100,\"basecurrency\":1}",
                "open ifm_payacceptancebill 60", "set exrate 6.54321");
        // Local amount is the actual pay amount times the rate, rounded to the currency's two
        // decimals: 100 × 6.54321 = 654.321, kept as 654.32.
        assertEquals(new BigDecimal("654.32"), value("localamt"));
        run("set quotation 1", "set exrate 8");
        // Quotation 1 is indirect: 100 / 8 = 12.5, scaled to 12.50.
        assertEquals(new BigDecimal("12.50"), value("localamt"), "indirect quotation divides");
        run("set exrate null");
        // Clearing the rate stores one, so the local amount falls back to the pay amount itself,
        // 100.00.
        assertEquals(BigDecimal.ONE, value("exrate"));
        assertEquals(new BigDecimal("100.00"), value("localamt"));
    }
}
