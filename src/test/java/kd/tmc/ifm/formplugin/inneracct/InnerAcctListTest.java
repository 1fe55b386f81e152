/*
 * Exercises the inner account list against the fixture. It checks which settle centers a user may
 * see, the default filters, and the list operations that open other forms or save the picked bank
 * accounts. Each test checks exact fragments of the text that run returns.
 */
package kd.tmc.ifm.formplugin.inneracct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Json;
import standin.Store;

class InnerAcctListTest extends HostTestBase {
    @BeforeEach
    void seed() {
        InnerAcctFixture.seed();
    }

    @Test
    void listShowsAccountsOfPermittedSettleCentersWithItsDefaults() {
        String out = run("list ifm_inneracct", "f7 finorg.name", "click tblopenacct");
        // The settle-center filter defaults to an empty value and the status filter to normal, so
        // frozen account 21 is not listed.
        assertTrue(out.contains("filter finorg.name: default [\"\"]"), out);
        assertTrue(out.contains("filter acctstatus: default [\"normal\"]"), out);
        assertTrue(out.contains("filter finorg.name: filters [finorgtype.type = \"1\", org in [100]]"), out);
        // Both permitted centers, 10 and 12, appear in the row filter, yet only account 20 matches
        // because 21 is frozen.
        assertTrue(out.contains("list ifm_inneracct rows [20] filters [finorg in [10,12], acctstatus in [\"normal\"]]"), out);
        assertTrue(out.contains("f7 finorg.name: [finorgtype.type = \"1\", org in [100]] -> bd_finorginfo [10, 12]"), out);
        assertTrue(out.contains("showForm ifm_inneracctapply status=ADDNEW"), out);
    }

    @Test
    void usersWithoutASettleCenterAreTurnedAway() {
        // User 2 has no permission items in the seed, so the list is refused.
        String out = run("user 2 org 100", "list ifm_inneracct");
        assertTrue(out.contains("error: 内部账户查询为内部金融机构专用功能，你未被授予该功能操作权限。"), out);
        // Once center 10's setting is removed, no started center remains, since setting 2 for
        // center 12 carries no usestatus.
        Store.delete("ifm_settcentersetting", 1L);
        assertTrue(run("list ifm_inneracct").contains("error: 结算中心未启用"));
    }

    @Test
    void relatingBankAccountsSavesThePickedOnes() {
        String out = run("list ifm_inneracct", "select 20", "op relationacc", "close [5,7]");
        // The picker excludes 6, which account 21 holds, and re-admits 5, account 20's own, so 5
        // and 7 are offered.
        assertTrue(out.contains("list bd_accountbanks rows [5, 7] filters [((company = 200 and id not in [6]) or id in [5])]"), out);
        assertTrue(out.contains("op save: success [20]\nsuccess: 关联银行账户成功。"), out);
        assertEquals("[5,7]", Json.text(Store.load("ifm_inneracct", 20L).get("relationacc")));
    }

    @Test
    void changeAndCloseOpenTheirForms() {
        String out = run("list ifm_inneracct", "select 20", "op changeacc", "close", "op preclose",
                "close {\"closereason\":\"dup\",\"closedate\":\"2026-12-02\"}", "op unclose");
        // The change operation opens account 20 in EDIT with fromchange, which hides the change
        // button and close.
        assertTrue(out.contains("showForm ifm_inneracct status=EDIT pk=20 params={\"fromchange\":\"true\"}\n"
                + "visible false: bar_change,close"), out);
        assertTrue(out.contains("op closeacc: success [20] {closedate=2026-12-02 00:00:00, closereason=dup}"), out);
        assertTrue(out.contains("op unclose: success [20]\nlist ifm_inneracct rows [20]"), out);
    }

    @Test
    void freezeAndThawOpenTheFreezeBillOnlyForTheRightStatus() {
        // Account 20 is normal and 21 is frozen. Freezing 20 and thawing 21 open the freeze bill,
        // while the reverse operations give tips. With both rows selected, frozen ends cancelled.
        String out = run("list ifm_inneracct", "select 20", "op frozen", "close", "op thaw", "select 21", "op thaw", "close",
                "op frozen", "select 20,21", "op frozen");
        assertTrue(out.contains("showForm ifm_accountfrozen status=ADDNEW params={\"account\":20,\"frozentype\":\"account_frozen\","
                + "\"operation\":\"inner_acc_frozen\"}"), out);
        assertTrue(out.contains("tip: 仅账户状态为冻结的单据才能解冻。"), out);
        assertTrue(out.contains("showForm ifm_accountfrozen status=ADDNEW params={\"account\":21,\"frozentype\":\"account_thaw\","
                + "\"operation\":\"inner_acc_thaw\"}"), out);
        assertTrue(out.contains("tip: 仅账户状态为正常的单据才能冻结。"), out);
        assertTrue(out.endsWith("op frozen: cancelled\n"), out);
    }
}
