package kd.tmc.ifm.formplugin.intobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class BankIntObjectBatchEditTest extends HostTestBase {

    @BeforeEach
    void seed() {
        run("data perm_userperm [{\"user\":1,\"org\":100,\"permitem\":\"47156aff000000ac\"},{\"user\":1,\"org\":100,\"permitem\":\"47150e89000000ac\"}]",
                "data bos_org {\"id\":100}", "data bd_currency [{\"id\":1,\"number\":\"CNY\"},{\"id\":2,\"number\":\"USD\"}]",
                "data bd_finorginfo [{\"id\":300},{\"id\":400,\"finorgtype\":{\"id\":2,\"type\":\"1\"},\"org\":100}]",
                "data ifm_settcentersetting {\"id\":900,\"settlecenter\":400,\"usestatus\":\"started\"}",
                "data ifm_inneracct {\"id\":700,\"finorg\":400}",
                "data bd_accountbanks [{\"id\":11,\"number\":\"6201\",\"acctclassify\":\"B\",\"org\":100,\"company\":{\"id\":100},\"bank\":300,\"currency\":[1,2],\"defaultcurrency\":1},"
                        + "{\"id\":12,\"number\":\"6202\",\"acctclassify\":\"B\",\"org\":100,\"company\":{\"id\":100},\"bank\":300,\"currency\":[2],\"defaultcurrency\":2},"
                        + "{\"id\":14,\"number\":\"IN-2\",\"acctclassify\":\"I\",\"company\":{\"id\":100},\"bank\":300,\"currency\":[1],\"inneracct\":700}]",
                "data ifm_referrate [{\"id\":61,\"currency\":1},{\"id\":62,\"currency\":2}]");
    }

    @Test
    void rowsGetAccountCurrencyNameAndPickerFilters() {
        // Object 50 already covers USD, the only currency of account 12, so the account picker
        // leaves 12 out and offers 11.
        run("data ifm_bankacctintobject {\"id\":50,\"biztype\":\"bankacct\",\"intobject\":12,\"currency\":2}",
                "open ifm_bankacctintbatch", "addrow entryentity");
        // The inner account picker is refused while the row has no account. Once 11 is set, it is
        // filtered by that account's currency, the center's inner accounts, company and bank,
        // which gives 14.
        String out = run("f7 intobject 0", "f7 intinneracct 0", "set intobject 11 0", "f7 intinneracct 0", "f7 currency 0",
                "f7 referrate", "show entryentity");
        assertTrue(out.contains("f7 intobject: [org in [100], acctclassify = \"B\", id not in [12]] -> bd_accountbanks [11]"), out);
        assertTrue(out.startsWith("tip: 请先选择内部银行账户。") && out.contains("f7 intinneracct: cancelled"), out);
        assertTrue(out.contains("f7 intinneracct: [(((currency.fbasedataid = 1 and inneracct in [700]) and company = 100) "
                + "and bank = 300)] -> bd_accountbanks [14]"), out);
        // Row currency offers only account 11's currencies. The header rate picker follows the
        // single row currency, CNY, to rate 61.
        assertTrue(out.contains("f7 currency: [id in [1,2]] -> bd_currency [1, 2]"), out);
        assertTrue(out.contains("f7 referrate: [currency in [1]] -> ifm_referrate [61]"), out);
        // The row name joins account number 6201 with currency CNY, and initaccum starts at zero.
        assertTrue(out.contains("entryentity = [{\"seq\":1,\"initaccum\":\"0\",\"intobject\":11,\"currency\":1,\"name\":\"6201CNY\"}]"), out);
    }

    @Test
    void usedDefaultCurrencyGivesWayToTheFirstUnused() {
        // Object 51 already uses CNY of account 11, so the default CNY gives way to USD and the
        // currency picker offers only 2.
        run("data ifm_bankacctintobject {\"id\":51,\"biztype\":\"bankacct\",\"intobject\":11,\"currency\":1}",
                "open ifm_bankacctintbatch", "addrow entryentity", "set intobject 11 0");
        assertEquals("name = \"6201USD\"", run("show name 0").trim());
        assertTrue(run("f7 currency 0").contains("f7 currency: [id in [2]]"));
    }

    @Test
    void referenceRateNeedsRowsWithOneCurrency() {
        // The rate picker needs at least one row, then a currency on every row, and then a single
        // currency across rows.
        assertTrue(run("open ifm_bankacctintbatch", "f7 referrate").endsWith("tip: 请先填写主体信息\nf7 referrate: cancelled\n"));
        run("addrow entryentity", "set intobject 11 0", "addrow entryentity");
        assertTrue(run("f7 referrate").equals("tip: 请选择主体信息第2行币种\nf7 referrate: cancelled\n"));
        // Row 1 set to account 12 gets USD while row 0 has CNY.
        run("set intobject 12 1");
        assertTrue(run("f7 referrate").equals("tip: 主体信息中的银行账户币种不一致，请调整\nf7 referrate: cancelled\n"));
    }

    @Test
    void newRowOpeningPrincipalFollowsTheHeaderDates() {
        // A last date earlier than the start date lets the new row's opening principal be edited.
        // Moving the last date up to the start date disables it again.
        String out = run("open ifm_bankacctintbatch", "set startintdate 2024-01-01", "set lastintdate 2023-12-31",
                "addrow entryentity", "set lastintdate 2024-01-01");
        assertTrue(out.contains("enable true row 0: initaccum\nenable false row 0: initaccum"), out);
    }
}
