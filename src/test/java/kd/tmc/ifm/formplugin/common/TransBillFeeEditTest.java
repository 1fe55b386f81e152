/*
 * Tests the fee fields of the transaction handling bill. Cross-border payment or the fee payer
 * decides the fee account. The fee currency follows the single-stream flag and the account's
 * currencies. The fee pickers have filters of their own. Each test starts from bill 50, opened
 * over the shared account fixture with account 6 as agent payer account.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import standin.Host;

class TransBillFeeEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(TransBillFixture.ACCOUNTS);
        run("data ifm_transhandlebill {\"id\":50,\"transtype\":\"transfer\",\"currency\":1,\"agentpayeraccount\":6}",
                "open ifm_transhandlebill 50");
    }

    /**
     * Treats any non-null value as a DynamicObject and returns its primary key, so it fits only
     * base data fields.
     */
    private static Object id(String key) {
        Object v = Host.current().getModel().getValue(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    @Test
    void crossBorderTakesTheAgentAccountAndTheFeeCurrencyFollowsSingleStream() {
        String out = run("set iscrosspay true");
        assertEquals(6L, id("feeactbank"));
        assertEquals(1L, id("feecurrency"), "not single stream: the bill currency");
        assertTrue(out.contains("enable false: feecurrency"), out);
        // Account 6 holds currencies 1 and 2 with default 2, so single stream picks 2 and leaves
        // the field editable; account 7 holds only currency 1, so the field is fixed on it.
        out = run("set singlestream true");
        assertEquals(2L, id("feecurrency"), "single stream: the account's default currency");
        assertTrue(out.endsWith("enable true: feecurrency\n"), "two currencies: left open; " + out);
        out = run("set agentpayeraccount 7");
        assertEquals(7L, id("feeactbank"));
        assertEquals(1L, id("feecurrency"));
        assertTrue(out.endsWith("enable false: feecurrency\n"), "one currency: fixed; " + out);
    }

    @Test
    void payerBorneFeeFillsAnEmptyFeeAccountOnlyAndPayeeBorneNone() {
        // With the payee bearing the fee no fee account is filled; payer or shared bearing fills
        // it from the agent account only while it is empty, so the 7 set by hand survives.
        run("set feepayer rec");
        assertNull(id("feeactbank"));
        run("set feepayer pay");
        assertEquals(6L, id("feeactbank"));
        run("set feeactbank 7", "set feepayer share");
        assertEquals(7L, id("feeactbank"));
        // Outside cross-border mode, changing the agent account leaves the fee account as it was.
        run("set agentpayeraccount 7");
        assertEquals(7L, id("feeactbank"), "not cross-border: the fee account stays");
    }

    @Test
    void feePickersExcludeInnerAndCenterAccountsAndOfferTheAccountsCurrencies() {
        // Account 5 is classed as inner and account 8 has a bank category with a number; the
        // assertions expect both ids kept out of the fee account picker.
        run("data am_accountbank [{\"id\":5,\"acctclassify\":\"I\"},{\"id\":8,\"bank\":{\"bank_cate\":{\"number\":\"BC-9999\"}}},{\"id\":6}]");
        String out = run("f7 feecurrency", "f7 feeactbank", "set feeactbank 6", "f7 feecurrency");
        assertTrue(out.contains("f7 feecurrency: [] -> bd_currency [1, 2]"), out);
        assertTrue(out.contains("f7 feeactbank: [id not in [5,8]] -> bd_accountbanks [6, 7]"), out);
        // Before an account is chosen the currency picker has no filter; once account 6 is set it
        // is limited to that account's currencies 1 and 2.
        assertTrue(out.contains("f7 feecurrency: [id in [1,2]]"), out);
    }
}
