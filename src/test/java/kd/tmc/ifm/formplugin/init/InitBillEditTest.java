/*
 * Tests the inner-loan initial bill: pickers and defaults filled when a settle center and loan
 * product are chosen, and import that checks rows against the product and completes them.
 * InnerLoanSeed.BASE supplies org, center and accounts. Each test adds a reference rate and two
 * loan products of center 10. Results are read from the open model through Host and from saved
 * bills through Store.
 */
package kd.tmc.ifm.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.InnerLoanSeed;
import standin.Host;
import standin.Store;

class InitBillEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(InnerLoanSeed.BASE);
        // INNER is a fixed-rate product in currency 1. P3 is a floating product over reference
        // rate 30 in currency 2.
        run("data bd_referencerate {\"id\":30}",
                "data ifm_ldproduct [{\"id\":1312902938536014848,\"number\":\"INNER\",\"center\":10,\"ratetype\":\"fixed\","
                        + "\"basis\":\"360\",\"productprice\":3.5,\"currency\":1,\"enable\":\"1\"},{\"id\":22,\"number\":\"P3\",\"center\":10,"
                        + "\"ratetype\":\"float\",\"basis\":\"365\",\"referrate\":30,\"ratesignbp\":\"+\",\"ratefloatpoints\":20,\"currency\":2,\"enable\":\"1\"}]");
    }

    @Test
    void newBillTakesOrgCenterAndInnerLoanProduct() {
        // Choosing P3 switches the bill to currency 2, so the second account picker offers only
        // account 7, and the earlier pick of 5 is cleared.
        String out = run("open ifm_initbill", "f7 settlecenter", "f7 finproduct", "f7 accountbank", "set accountbank 5",
                "set finproduct 22", "f7 accountbank");
        DynamicObject bill = Host.current().getModel().getDataEntity();
        assertTrue(out.contains("f7 settlecenter: [id in [10]] -> bd_finorginfo [10]"), out);
        assertTrue(out.contains("f7 finproduct: [(enable = \"1\" and (currency > 0 and center.id = 10))] -> ifm_ldproduct [1312902938536014848, 22]"), out);
        assertTrue(out.contains("f7 accountbank: [(bank.id = 10 and currency.fbasedataid = 1)] -> bd_accountbanks [5, 6]"), out);
        assertTrue(out.contains("f7 accountbank: [(bank.id = 10 and currency.fbasedataid = 2)] -> bd_accountbanks [7]"), out);
        // The creditor text comes from the settle center. The rate type and reference rate are
        // copied from P3, and interestrate stays empty for a floating rate.
        assertEquals("Center One", bill.getString("textcreditor"));
        assertEquals(100L, bill.getLong("creditorg"));
        assertEquals("float", bill.getString("interesttype"));
        assertEquals(30L, bill.getLong("referencerate"));
        assertNull(bill.get("interestrate"));
        assertNull(bill.get("accountbank"));
        // When currency is empty, the account picker shows a tip naming the missing field and
        // cancels.
        out = run("set currency null", "f7 accountbank");
        assertTrue(out.contains("tip: 请先填写currency。\nf7 accountbank: cancelled"), out);
        // With the center also empty, the tip lists both fields, and the product picker asks for
        // the creditor first.
        out = run("set settlecenter null", "f7 accountbank", "f7 finproduct");
        assertTrue(out.contains("tip: 请先填写settlecenter, currency。") && out.contains("error: 请先选择债权人。"), out);
        assertTrue(out.contains("f7 accountbank: cancelled\nf7 finproduct: cancelled"), out);
    }

    @Test
    void importChecksRowsAgainstProductAndCompletesThem() {
        // Org 101's status control points at rate table 7, which holds a 7.1 rate from currency 2
        // to currency 1.
        run("data gm_guaranteevarieties {\"id\":50,\"creditguarantee\":true}",
                "data gm_contract [{\"id\":51,\"number\":\"G1\",\"currency\":{\"id\":1},\"amount\":800,\"guaranteevarieties\":{\"id\":50}},"
                        + "{\"id\":52,\"number\":\"G2\",\"currency\":{\"id\":2},\"amount\":100,\"guaranteevarieties\":{\"id\":50}}]",
                "data tmc_systemstatusctrol {\"org\":101,\"exratetable\":7}",
                "data bd_exrate {\"exratetable\":7,\"fromcurrency\":2,\"tocurrency\":1,\"excval\":7.1,\"effectdate\":\"2024-01-01\"}");
        // The first import fails because "fixed" differs from P3's floating type. The second fails
        // because currency CNY differs from P3's currency. The third matches P3 and is saved.
        String out = run("import ifm_initbill {\"finproduct\":{\"number\":\"P3\"},\"interesttype\":\"fixed\"}",
                "import ifm_initbill {\"finproduct\":{\"number\":\"P3\"},\"interesttype\":\"float\",\"currency\":{\"number\":\"CNY\"}}",
                "import ifm_initbill {\"id\":60,\"org\":{\"number\":\"A\"},\"settlecenter\":{\"number\":\"SC1\"},\"finproduct\":{\"number\":\"P3\"},"
                        + "\"interesttype\":\"float\",\"currency\":{\"number\":\"USD\"},\"startdate\":\"2023-01-01\",\"enddate\":\"2026-01-01\","
                        + "\"loanentry\":[{\"startinstdate\":\"2023-01-01\",\"expiredate\":\"2024-07-01\","
                        + "\"gmsubentry\":[{\"gcontract\":{\"number\":\"G1\"}},{\"gcontract\":{\"number\":\"G2\"}}]}]}");
        assertEquals("import ifm_initbill: cancelled [利率类型与结算中心贷款产品的利率类型不一致，请检查。]\n"
                + "import ifm_initbill: cancelled [币种与结算中心贷款产品的币种不一致，请检查。]\nimport ifm_initbill: saved [60]\n", out);
        DynamicObject bill = Store.load("ifm_initbill", 60L);
        assertEquals("Center One", bill.getString("textcreditor"));
        // 2023-01-01 to 2026-01-01 gives "3y", and the loan row's 2023-01-01 to 2024-07-01 gives
        // "1y6m".
        assertEquals("3y", bill.getString("term"));
        DynamicObject loan = bill.getDynamicObjectCollection("loanentry").get(0);
        assertEquals("1y6m", loan.getString("loanterm"));
        DynamicObject g1 = loan.getDynamicObjectCollection("gmsubentry").get(0);
        DynamicObject g2 = loan.getDynamicObjectCollection("gmsubentry").get(1);
        // Guarantee rows copy currency, amount and credit flag from their contract.
        assertEquals(1L, g1.getLong("gcontractcurrency"));
        assertEquals("800", g1.getBigDecimal("gcontractamount").toPlainString());
        assertTrue(g1.getBoolean("gcreditguarantee"));
        // G1 is in currency 1, unlike the bill's currency 2, so it takes the 2→1 rate of 7.1. G2
        // is in the bill's own currency and gets 1.
        assertEquals("7.1", g1.getBigDecimal("gexchrate").toPlainString());
        assertEquals("1", g2.getBigDecimal("gexchrate").toPlainString());
    }
}
