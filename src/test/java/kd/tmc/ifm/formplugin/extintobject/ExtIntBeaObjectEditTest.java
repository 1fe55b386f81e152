/*
 * Tests the interest-object editor and list for bank accounts against ExtIntFixture.SEED, which is
 * reseeded before each test. Tests mix transcript checks from run with direct reads of the open
 * form's model through Host.current(). The pk helper reads the model, so it must run after a form
 * is open.
 */
package kd.tmc.ifm.formplugin.extintobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import standin.Host;

/** Interest objects over bank accounts: the editor and the list. */
class ExtIntBeaObjectEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(ExtIntFixture.SEED);
    }

    /**
     * Casts the field value to DynamicObject and returns its primary key; the field must hold a
     * value or the call throws.
     */
    private static Object pk(String field) {
        return ((DynamicObject) Host.current().getModel().getValue(field)).getPkValue();
    }

    @Test
    void newObjectDefaultsAndAccountPickerOfTheAccountingOrg() {
        // The first intobject and referrate pickers cancel because accountorg, and then
        // startintdate, are still empty. After that, the account picker keeps company 300 with
        // class "B" (7001, 7002), dropping 7003 ("I") and 7004 (company 200). The rate picker here
        // filters on currency alone, so 82 appears though it takes effect later.
        String out = run("open ifm_bankacctintobject", "show currency", "f7 intobject", "set accountorg 300", "f7 intobject",
                "f7 referrate", "set startintdate 2024-01-01", "f7 referrate", "set org 400", "show accountorg");
        assertTrue(out.contains("tip: 请先选择核算组织。"), out);
        assertTrue(out.contains("f7 intobject: cancelled\nf7 intobject: [company = 300, acctclassify = \"B\"] -> bd_accountbanks [7001, 7002]\n"
                + "f7 referrate: cancelled\nf7 referrate: [currency = 1] -> ifm_referrate [81, 82]\n"), out);
        assertTrue(out.contains("currency = {\"id\":1}\n"), out);
        // Org 400 is marked fisaccounting, so it becomes its own accounting org.
        assertTrue(out.endsWith("accountorg = {\"id\":400,\"fisaccounting\":true}\n"), out);
    }

    @Test
    void switchingTheAccountAsksFirstAndNoRestoresItsInnerAccount() {
        // Choosing account 7001 also fills intinneracct with 7001.
        run("open ifm_bankacctintobject", "set accountorg 300", "set intobject 7001");
        assertEquals(7001L, pk("intinneracct"));
        // Once an account is chosen, changing it raises the change_intobject_callback confirm
        // instead of applying at once.
        assertTrue(run("set intinneracct 7003", "set intobject 7002").startsWith("confirm change_intobject_callback"));
        // Answering no restores 7001 and leaves the hand-set inner account 7003 untouched.
        run("answer no");
        assertEquals(7001L, pk("intobject"));
        assertEquals(7003L, pk("intinneracct"));
        // Answering yes applies 7002 and resets the inner account to it.
        run("set intobject 7002", "answer yes");
        assertEquals(7002L, pk("intobject"));
        assertEquals(7002L, pk("intinneracct"));
    }

    @Test
    void operationsSetStatusAndLocksAndBatchSaveHandsBackTheResult() {
        // Record 7101 is enabled with status "C", so it opens with the LOCKED controls. After
        // disable, reopening prints OPEN. The shown statuses, "A" after disable and "C" after
        // enable, appear after the batchsave close line.
        String out = run("open ifm_bankacctintobject 7101", "op disable", "show status", "open ifm_bankacctintobject 7101",
                "op enable", "show status", "op batchsave", "close");
        assertTrue(out.startsWith(ExtIntFixture.LOCKED + "\nop disable: success [7101]\n"), out);
        assertTrue(out.contains(ExtIntFixture.OPEN + "\nop enable: success [7101]"), out);
        assertTrue(out.endsWith("close ifm_bankacctintobject return \"allsave\"\nstatus = \"A\"\nstatus = \"C\"\n"), out);
    }

    @Test
    void listShowsBankAccountObjectsAndReportsTheBatchResult() {
        // Each close hands its argument back to the list, and the list turns it into a message:
        // "partsave" into the partial-save notice, "allsave" into the plain save-success notice.
        String out = run("list ifm_bankacctintobject", "op batchnew", "close \"partsave\"", "op batchnew", "close \"allsave\"");
        assertTrue(out.startsWith("list ifm_bankacctintobject rows [7101] filters [biztype = \"bankacct\"]"), out);
        assertTrue(out.contains("showForm ifm_bankacctintbatch status=ADDNEW"), out);
        assertTrue(out.contains("success: 已存在部分计息对象，未重复部分已保存启用。"), out);
        assertTrue(out.endsWith("success: 保存成功。\n"), out);
    }
}
