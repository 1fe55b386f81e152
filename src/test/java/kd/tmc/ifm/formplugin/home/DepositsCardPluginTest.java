/*
 * Tests the deposits home card on BalanceFixture data plus one followed inner account (301), a
 * card image for key 61 and an updated balance row. Following, unfollowing and refreshing change
 * the ifm_deposits_setting rows, which tests count through Store. The journal test adds period
 * data only after the first click, to show the failure path first.
 */
package kd.tmc.ifm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.balance.BalanceFixture;
import standin.Json;
import standin.Store;

class DepositsCardPluginTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BalanceFixture.seed();
        // The image mapping and the balance update feed card 301's background, its ¥1,234.50
        // balance and its 2026-12-05 update date.
        run("data cas_settingmapper {\"id\":801,\"type\":\"finorgimg\",\"key\":\"61\",\"value\":\"/images/east.png\"}",
                "data ifm_deposits_setting {\"user\":1,\"accountbank\":301,\"currency\":1,\"order\":0}",
                "sql UPDATE T_Bei_BankBalance SET FAmount = 1234.5, FModifyTime = TIMESTAMP '2026-12-05 10:00:00' WHERE FId = 3");
    }

    @Test
    void followedAccountsShowAsCardsAndNewOnesAreFollowedFromThePicker() {
        // Picking 302 in the account picker follows it, and a second card is added after 301.
        String out = run("open ifm_depositscard", "click addaccountbank_btn", "set accountbankf7 [302]", "show acctbankcardentry");
        // The picker keeps inner accounts of finance orgs 501 and 502 with status "normal".
        assertTrue(out.contains("f7 accountbankf7: [finorg in [501,502], acctstatus = \"normal\"] -> ifm_inneracct [301, 302]"), out);
        // Card 302 has no image mapping, so it takes the default background, and it shows no
        // update time.
        assertTrue(out.contains("acctbankcardentry = [{\"accountbank\":301,\"currency\":1,\"bankname\":\"Head inner\","
                + "\"backgroundimg\":\"http://localhost/ierp/images/east.png\",\"banknumber\":\"(1001)\",\"bankorg\":\"SC East\","
                + "\"balance\":\"¥1,234.50\",\"updatetime\":\"2026-12-05\"},{\"accountbank\":302,\"currency\":1,\"bankname\":\"Branch inner\","
                + "\"backgroundimg\":\"http://localhost/ierp/images/pc/cardbackground/card_otherbank_280_150.png\",\"banknumber\":\"(2002)\",\"bankorg\":\"SC West\",\"balance\":\"¥2,000.00\"}]"), out);
        // The new follow row gets order 1, after the existing row's 0. The regex strips the
        // generated id so the comparison stays fixed.
        assertEquals("[{\"user\":1,\"accountbank\":302,\"currency\":1,\"order\":1}]",
                Json.text(Store.find("ifm_deposits_setting", new kd.bos.orm.query.QFilter("order", "=", 1))).replaceAll(",\"id\":\\d+", ""));
    }

    @Test
    void unfollowingAfterTheConfirmThenRefreshingNoCardIsAnError() {
        // Answering no to the unfollow confirm keeps the setting row, as the next assertion
        // counts.
        String out = run("open ifm_depositscard", "click refreshall_btn", "click delete", "answer no");
        assertTrue(out.contains("success: 联机查询成功\nvisible true: lastupdatetime\nlabel premsg: 更新于"), out);
        assertTrue(out.contains("confirm delete: 确认不再关注尾号为(1001)的内部账户？"), out);
        assertEquals(1, Store.find("ifm_deposits_setting").size());
        // Answering yes deletes the only followed account. The following refresh then finds no
        // card, shows add_card and reports the error.
        out = run("click delete", "answer yes", "click refreshall_btn");
        assertTrue(out.contains("visible true: add_card\nerror: 没有成员单位存款账户，请添加成员单位存款账户"), out);
        assertEquals(0, Store.find("ifm_deposits_setting").size());
    }

    @Test
    void journalOfTheCurrentPeriodAndTransactionDetailsOfTheCard() {
        // With no period covering today, the journal lookup fails with an error naming the
        // account.
        String out = run("open ifm_depositscard", "click lookupjournal_btn");
        assertTrue(out.contains("error: Head inner:没有维护当前日期会计期间"), out);
        // Org 100's status control gives period type 7, and period 961 of that type spans
        // yesterday to tomorrow.
        out = run("data tmc_systemstatusctrol {\"id\":951,\"org\":100,\"periodtype\":{\"id\":7}}",
                "data bd_period {\"id\":961,\"periodtype\":7,\"begindate\":\"today-1\",\"enddate\":\"today+1\",\"isadjustperiod\":false}",
                "data ifm_transdetail [{\"id\":71,\"company\":100,\"bank\":501,\"accountbank\":401},{\"id\":72,\"company\":200,\"bank\":501,\"accountbank\":401}]",
                "click lookupjournal_btn", "click lookuptransaction_btn");
        // The ledger opens for period 961 to 961 on account 401, company 100 and settlement center
        // 501.
        assertTrue(out.contains("showForm ifm_subsidiaryledger status=ADDNEW params={\"filter_bankaccount\":[401],\"filter_begindate\":null,"
                + "\"filter_beginperiod\":961,\"filter_close\":false,\"filter_company\":[100],\"filter_enddate\":null,\"filter_endperiod\":961,"
                + "\"filter_orgcurrency\":1,\"filter_querytype\":\"period\",\"filter_settlementcenter\":501,\"setDefaultFilters\":true}"), out);
        // Detail 72 belongs to company 200, so the opened list shows only 71.
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={\"accountbank.id\":[401],\"bank.id\":[501],"
                + "\"company.id\":[100],\"currency.id\":1,\"setDefaultFilters\":true}"), out);
        // Only IfmInnerHyperlinkList runs on that list: its defaults, and none of the list's own filters.
        assertTrue(out.contains("filter company.name: default [\"100\"] items []\nfilter bank.name: default [\"501\"] items []\n"
                + "filter accountbank.name: default [\"401\"] items []\nfilter bizdate: default [] items []\nlist ifm_transdetail rows [71] filters "
                + "[company.id in [\"100\"], bank.id in [\"501\"], accountbank.id in [\"401\"]]\n"), out);
    }
}
