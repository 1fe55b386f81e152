/*
 * Converts current interest bills to receipt transfer bills with the named conversion plugin, then
 * checks the payee side of the results in the store. A payee account that appears as the interest
 * object of a bank-account record is replaced by that record's inner account. That bill also gets
 * settlement org, payee org and payee bank. A bill that already points at the inner account keeps
 * it and has no settlement org.
 */
package kd.tmc.ifm.formplugin.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.interest.IntBillFixture;
import standin.Store;

class CurrentInt2RecTransConvertPluginTest extends HostTestBase {
    @Test
    void payeeAccountWithAnInterestObjectTurnsToItsInnerAccount() {
        run(IntBillFixture.SEED);
        // Record 3200000001 maps interest object 4000000002 to inner account 4000000001; bill 84
        // pays to the mapped object, bill 85 directly to the inner account.
        run("data ifm_bankacctintobject {'id':3200000001,'biztype':'bankacct','intobject':4000000002,'intinneracct':4000000001}",
                "data ifm_currentintbill [{'id':84,'payeeaccountbank':4000000002},{'id':85,'payeeaccountbank':4000000001}]",
                "convert kd.tmc.ifm.formplugin.convert.CurrentInt2RecTransConvertPlugin ifm_currentintbill 84,85 ifm_rectransbill");
        // Each converted bill is looked up by the source bill id it carries rather than by its own
        // id.
        DynamicObject moved = Store.find("ifm_rectransbill", new kd.bos.orm.query.QFilter("sourcebillid", "=", 84L)).get(0);
        assertEquals(4000000001L, moved.getDynamicObject("payeeaccountbank").getPkValue());
        assertEquals(100L, moved.getDynamicObject("scorg").getPkValue());
        assertEquals(100L, moved.getDynamicObject("payeeorg").getPkValue());
        assertEquals(7L, moved.getDynamicObject("payeebank").getPkValue());
        DynamicObject kept = Store.find("ifm_rectransbill", new kd.bos.orm.query.QFilter("sourcebillid", "=", 85L)).get(0);
        assertEquals(4000000001L, kept.getDynamicObject("payeeaccountbank").getPkValue());
        assertEquals(null, kept.get("scorg"));
    }
}
