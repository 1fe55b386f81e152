/*
 * Tests the subject-based interest object: default values and pickers, assist-item rows, the
 * single-row rule, locking, and the batch form's duplicate handling. Every test starts from
 * ExtIntFixture.SEED and checks the run transcript. The batch test depends on the seeded object
 * 6001, which already covers customer 51 of subject 5001 in org 300.
 */
package kd.tmc.ifm.formplugin.extintobject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

/** Interest objects over accounting subjects: the editor, its batch form and the list. */
class ExtIntObjectEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(ExtIntFixture.SEED);
    }

    @Test
    void newObjectTakesPermittedOrgCurrencyAndItsAccountingOrgs() {
        // Mirrors the bank-account test but adds the org and accountorg pickers and the date-bound
        // rate filter.
        String out = run("open ifm_extintobject", "show org", "show currency", "f7 org", "f7 accountorg", "f7 intobject",
                "set accountorg 300", "f7 intobject", "f7 referrate", "set startintdate 2024-01-01", "f7 referrate",
                "set org 400", "show accountorg", "show currency");
        assertTrue(out.contains("org = {\"name\":\"Group\",\"id\":100}\ncurrency = {\"id\":1}\n"), out);
        // The org picker offers only the permitted org 100. The accountorg picker offers 200 and
        // 300, the accounting orgs below 100; 400 is left out because it has no parent there.
        assertTrue(out.contains("f7 org: [id in [100]] -> bos_org [100]\nf7 accountorg: [id in [200,300]] -> bos_org [200, 300]\n"
                + "f7 intobject: cancelled\n"), out);
        assertTrue(out.contains("tip: 请先选择核算组织。"), out);
        // Table 31 is the account table of org 300's book 42. 5003 fails both the ctrlstrategy
        // test and the org assignment.
        assertTrue(out.contains("f7 intobject: [(ctrlstrategy = \"5\" or id in [5002]), accounttable = 31] -> bd_accountview [5001, 5002]\n"
                + "f7 referrate: cancelled\n"), out);
        // With start date 2024-01-01, rate 81 (effective 2023-06-01) passes and 82 (effective
        // 2025-01-01) does not.
        assertTrue(out.contains("f7 referrate: [(currency = 1 and hist_entry.e_effectivedate <= \"2024-01-01\")] -> ifm_referrate [81]"), out);
        // Org 400 has no account book in the seed, so switching to it clears the currency that the
        // new object took from org 100's book 41.
        assertTrue(out.endsWith("accountorg = {\"id\":400,\"fisaccounting\":true}\ncurrency = null\n"), out);
    }

    @Test
    void subjectBuildsAssistRowsAndSwitchingItAsksFirst() {
        // Subject 5001 with relateitem on yields one entry row per assist item, 11 then 12, both
        // unselected.
        run("open ifm_extintobject", "set accountorg 300", "set intobject 5001", "set relateitem true", "set intobject 5002");
        // Answering no keeps 5001 and its two rows. Answering yes switches to 5002, which has no
        // checkitementry, so the entry empties.
        String out = run("answer no", "show intobject", "show entry", "set intobject 5002", "answer yes", "show entry");
        assertTrue(out.contains("\"name\":\"Bank deposit\""), out);
        assertTrue(out.startsWith("confirm change_intobject_callback: 计息对象切换，将清除部分信息，是否确认切换？\n"), out);
        assertTrue(out.endsWith("entry = [{\"asstactitem\":11,\"select\":false},{\"asstactitem\":12,\"select\":false}]\n"
                + "entry = []\n"), out);
        // Turning relateitem off hides the entry grid.
        assertTrue(run("set relateitem false", "show entry").equals("visible false: entry\nentry = []\n"));
    }

    @Test
    void singleFormKeepsOneSelectedRowAndTheNameFollowsItsDetail() {
        // Selecting row 0 after row 1 clears row 1, since the single form allows one selected row.
        run("open ifm_extintobject", "set accountorg 300", "set intobject 5001", "set relateitem true",
                "set select true 1", "set select true 0");
        // The detail picker opens the customer list of row 0's assist type, and close [51] returns
        // customer 51. The name then becomes the subject name followed by the detail name: "Bank
        // deposit" + "Acme".
        String out = run("show select 1", "click detail", "close [51]", "show detailid 0", "show name");
        assertTrue(out.startsWith("showForm list bd_customer status=ADDNEW params={} filters [enable = \"1\"]\n"), out);
        assertTrue(out.endsWith("select = false\ndetailid = \"51\"\nname = \"Bank depositAcme\"\n"), out);
    }

    @Test
    void savedObjectIsLockedWhileEnabled() {
        // 6001 is enabled with status "C", so it opens LOCKED. After disable it reopens as OPEN,
        // and the entry is visible because relateitem is true.
        String out = run("open ifm_extintobject 6001", "op disable", "show status", "open ifm_extintobject 6001");
        assertTrue(out.startsWith(ExtIntFixture.LOCKED), out);
        assertTrue(out.endsWith(ExtIntFixture.OPEN + "\nvisible true: entry\nstatus = \"A\"\n"), out);
    }

    @Test
    void batchSaveLeavesOutSavedCombinationsAndFailsWhenAllExist() {
        // Both assist rows are selected, but only the Customer row gets details (51, 52). Saving
        // therefore first asks for confirmation that every Project detail of the org will be used.
        String out = run("list ifm_extintobject", "op batchnew", "set accountorg 300", "set intobject 5001", "set relateitem true",
                "set select true 0", "set select true 1", "row entry 0", "click detail", "close [51,52]", "click btn_batchsave");
        assertTrue(out.startsWith("list ifm_extintobject rows [6001] filters [biztype = \"external\", datasource = \"account\"]"), out);
        assertTrue(out.contains("showForm ifm_extintobjectbatch status=ADDNEW"), out);
        assertTrue(out.endsWith("confirm batchsave_callback: 核算项目类型为【Project】的明细范围未维护，会将该组织核算项目为【Project】"
                + "下的所有明细项进行创建计息对象，是否确认？\n"), out);
        // The first yes confirms the Project warning. The second answer follows the close.
        out = run("answer yes", "close", "answer yes");
        // 51 already exists as object 6001, so legalResult keeps 52 under item 11 and all
        // projects, here 61, under item 12. The form closes with "partsave".
        assertTrue(out.startsWith("op batchsave: success [0] {legalResult={11:[52],12:[61]}}\n"), out);
        assertTrue(out.endsWith("close ifm_extintobjectbatch return \"partsave\"\nlist ifm_extintobject rows [6001] filters "
                + "[biztype = \"external\", datasource = \"account\"]\nsuccess: 已存在部分计息对象，未重复部分已保存启用。\n"), out);
        // This time only customer 51 is picked on the Customer row, a combination that already
        // exists.
        run("op batchnew", "set accountorg 300", "set intobject 5001", "set relateitem true", "set select true 0",
                "click detail", "close [51]");
        // Since nothing new is left, saving shows the all-exist error and the operation is
        // cancelled.
        assertTrue(run("click btn_batchsave").equals("error: 保存失败，计息对象均已存在，请确认。\nop batchsave: cancelled\n"));
    }
}
