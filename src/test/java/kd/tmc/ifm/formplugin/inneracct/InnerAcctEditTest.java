/*
 * Drives the inner account edit form through host script lines and checks both the text that run
 * returns and the model values left behind. Before each test, InnerAcctFixture.seed writes the
 * shared data. A test may then add its own rows through InnerAcctFixture.run and opens account 20,
 * account 21 or a new account. Assertions match exact fragments of the returned text, so a change
 * to any message, field list or filter order in the form plugin shows up here as a failed contains
 * check.
 */
package kd.tmc.ifm.formplugin.inneracct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import standin.Host;
import standin.Json;
import standin.Store;

class InnerAcctEditTest extends HostTestBase {
    /**
     * The exact confirmation expected when an interest-bearing account is saved or updated without
     * an interest object. Both the save test and the update test compare against it, so it must
     * follow any change to that message.
     */
    private static final String ASK = "当前内部账户需要计息，是否新增计息对象?";

    @BeforeEach
    void seed() {
        InnerAcctFixture.seed();
    }

    /**
     * Reads a field from the model of the form the host currently shows, so it reflects only the
     * last form that run opened.
     */
    private static Object value(String field) {
        return Host.current().getModel().getValue(field);
    }

    @Test
    void storedAccountListsItsBankBillsAndLocksOpenDateOnceInitialised() {
        // Account 20 (number IA-1) gets two bills. Its open bill is matched by account number, and
        // its close bill is matched through bank account 30, which carries the same number. An
        // init record with isinit true, which the test name ties to the open date lock, is also
        // added.
        InnerAcctFixture.run("data am_accountbank {'id':30,'bankaccountnumber':'IA-1'}",
                "data am_accopenbill {'id':40,'bankaccountnumber':'IA-1','createtime':'2026-01-05 10:00:00','applier':{'id':1,'name':'Li'}}",
                "data am_acctclosebill {'id':41,'accountbank':30,'createtime':'2026-06-01 09:00:00','applier':{'id':2,'name':'Han'}}",
                "data ifm_inneraccountinit {'id':50,'inneraccount':20,'isinit':true}");
        // Opens account 20, shows the relation entry, then clicks the bill name link on row index
        // 1. That row is the close bill, because rows are listed with the earlier create time
        // first.
        String out = run("open ifm_inneracct 20", "show relationentry", "link billname 1");
        assertTrue(out.contains("visible false: bar_update"), out);
        assertTrue(out.contains("mustinput true: onlinebank"), out);
        assertFalse(out.contains("hidepanel"), out);
        assertTrue(out.contains("enable false: open_date"), out);
        // Each relation row is named as the applier's name plus the bill kind. The related bill id
        // appears as the string "40".
        assertTrue(out.contains("{\"billname\":\"Li提交银行账户开户申请单\",\"relationbillid\":\"40\",\"billtype\":\"am_accopenbill\","
                + "\"createdate\":\"2026-01-05 10:00:00\"},{\"billname\":\"Han提交银行账户销户申请单\""), out);
        // The link opens close bill 41 by its pk in ADDNEW status.
        assertTrue(out.contains("showForm am_acctclosebill status=ADDNEW pk=41"), out);
        // Account 21 has status A and no init record, so the right panel is hidden and open_date
        // stays editable.
        String unaudited = run("open ifm_inneracct 21");
        assertTrue(unaudited.contains("hidepanel right true: splitcontainerap"), unaudited);
        assertFalse(unaudited.contains("enable false: open_date"), unaudited);
    }

    @Test
    void newAccountTakesNameOpenOrgAndSettleCenterOrg() {
        // Picking company 200 fills the name from that org and the open org from its accountorg,
        // 201. Picking settle center 10 sets org to that center's org, 100.
        String out = run("open ifm_inneracct", "set company 200", "set finorg 10");
        assertTrue(out.contains("visible false: closedate,close"), out);
        assertEquals("Company A", value("name"));
        assertEquals(201L, ((DynamicObject) value("openorg")).getPkValue());
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
    }

    @Test
    void currencyIsKeptToOneAndStrategyOfAnotherCurrencyIsCleared() {
        // Strategy 1 is tied to currency 1.
        InnerAcctFixture.run("data ifm_mgrstratg {'id':1,'currency':{'id':1}}");
        // On a new account, setting two currencies keeps only 2, which also becomes the default
        // and management-fee currency. Strategy 1, being of currency 1, is cleared.
        run("open ifm_inneracct", "set mgrstratg 1", "set currency [1,2]");
        assertEquals("[2]", Json.text(value("currency")));
        assertEquals(2L, ((DynamicObject) value("currency_dflt")).getPkValue());
        assertEquals(2L, ((DynamicObject) value("currency_mgrfee")).getPkValue());
        assertEquals(null, value("mgrstratg"));
        // On stored account 20 the same trim happens, but the management-fee currency is left
        // empty.
        run("open ifm_inneracct 20", "set currency [1,2]");
        assertEquals("[2]", Json.text(value("currency")));
        assertEquals(null, value("currency_mgrfee"));
        run("set currency [2,1]"); // a later change on the same form is kept to one currency too
        // Keeping 1 out of [2,1] shows that the last listed id wins, not the larger one.
        assertEquals("[1]", Json.text(value("currency")));
    }

    @Test
    void pickersAreLimitedAndBankAccountsNeedTheOpeningBank() {
        // relationacc is picked twice: once before any settle center is chosen, which is refused
        // with a tip, and again after company, center and currency are set.
        String out = run("open ifm_inneracct", "f7 finorg", "f7 relationacc", "set company 200", "set finorg 10",
                "set currency 2", "f7 mgrstratg", "f7 relationacc");
        // The settle-center picker lists 10 and 12, the type 1 centers of the seed. BK01 (id 11)
        // is of type 0 and is left out.
        assertTrue(out.contains("-> bd_finorginfo [10, 12]"), out);
        assertTrue(out.contains("tip: 请先选择开户行。") && out.contains("f7 relationacc: cancelled"), out);
        // The strategy picker is filtered by the currency just set.
        assertTrue(out.contains("f7 mgrstratg: [currency.id = 2]"), out);
        // For a new account, bank accounts 5 and 6 are already related to accounts 20 and 21, so
        // only 7 of company 200 remains. The empty id list holds the new account's own relations.
        assertTrue(out.contains("id not in [5,6]) or id in [])] -> bd_accountbanks [7]"), out);
        // Account 20 may still pick its own account 5, so only 6 is excluded and the picker lists
        // 5 and 7.
        String own = run("open ifm_inneracct 20", "f7 relationacc");
        assertTrue(own.contains("-> bd_accountbanks [5, 7]"), own);
    }

    @Test
    void saveMovesAttachmentsAndOffersTheInterestObject() {
        // The first save is forced to fail, so the second click is the one that saves and asks
        // about the interest object. The draft was removed before saving, which leaves deed.pdf
        // with its description.
        String out = run("open ifm_inneracct", "upload attachmentpanelap draft.pdf", "upload attachmentpanelap deed.pdf signed",
                "remove attachmentpanelap draft.pdf", "set number IA-3",
                "set interest true", "fail dosave", "click bar_save", "click bar_save", "answer yes");
        // The new account's pk is looked up by number, as it is only known after the save.
        long pk = Store.find("ifm_inneracct", new kd.bos.orm.query.QFilter("number", "=", "IA-3")).get(0).getLong("id");
        assertTrue(out.contains("confirm confirm_bindintobject_add: " + ASK), out);
        // After saving, the form reopens the account in EDIT with operate=aftersave. Then comes
        // the success tip, and then, after the yes answer, the new interest object form.
        assertTrue(out.contains("showForm ifm_inneracct status=EDIT pk=" + pk + " params={\"operate\":\"aftersave\"}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        assertTrue(out.contains("showForm ifm_intobject status=ADDNEW params={\"innerAccountId\":" + pk + "}"), out);
        assertEquals(1, Store.find("bos_attachment").size());
        DynamicObject attachment = Store.find("bos_attachment").get(0);
        assertEquals(pk, attachment.getLong("finterid"));
        assertEquals("signed", attachment.getString("fdescription"));
        // The stored file id is an eight-digit folder followed by app, entity, a run of digits and
        // the file name.
        assertTrue(attachment.getString("ffileid").matches("\\d{8}/ifm/ifm_inneracct/\\d+/attachments/deed.pdf"),
                attachment.getString("ffileid"));
        // Without interest set, saving asks nothing and goes straight to the reopened form.
        String plain = run("open ifm_inneracct", "set number IA-4", "click bar_save");
        assertFalse(plain.contains("confirm"), plain);
        assertTrue(plain.contains("showForm ifm_inneracct status=EDIT"), plain);
    }

    @Test
    void updateAsksOnlyWhileTheInterestAccountHasNoObject() {
        // Account 21 bears interest and has no drawn object, so update asks the question, and yes
        // opens a new interest object for 21.
        String out = run("open ifm_inneracct 21", "click bar_update", "answer yes");
        assertTrue(out.contains("confirm confirm_bindintobject_update: " + ASK), out);
        assertTrue(out.contains("showForm ifm_intobject status=ADDNEW params={\"innerAccountId\":21}"), out);
        // Account 22 carries isdrawobject true, which suppresses the question.
        InnerAcctFixture.run("data ifm_inneracct {'id':22,'number':'IA-5','interest':true,'isdrawobject':true}");
        assertFalse(run("open ifm_inneracct 22", "click bar_update").contains("confirm"));
    }

    @Test
    void closingRunsCloseaccWithTheDialogsReasonAndDate() {
        // The close dialog returns a reason and a date, and closeacc receives them as options,
        // with the date gaining a midnight time.
        String out = run("open ifm_inneracct 20", "click close", "close {\"closereason\":\"merged\",\"closedate\":\"2026-12-01\"}",
                "click barshowlog");
        assertTrue(out.contains("showForm ifm_inneracctclosedetail"), out);
        assertTrue(out.contains("op closeacc: success [20] {closedate=2026-12-01 00:00:00, closereason=merged}"), out);
        // The log list is filtered by app, entity and account 20's bill number, IA-1.
        assertTrue(out.contains("showForm list bos_operationlog status=ADDNEW params={} filters "
                + "[((app = \"ifm\" and entity = \"ifm_inneracct\") and billno = \"IA-1\")]"), out);
        // Closing the dialog without a return value runs no closeacc.
        assertFalse(run("click close", "close").contains("closeacc"));
    }

    @Test
    void importRefusesBankAccountsOfAnotherAccountOfTheSettleCenter() {
        // B-6 is related to account 21 of the same settle center, so importing B-6 together with
        // B-7 is cancelled as a whole.
        String out = run("import ifm_inneracct {\"number\":\"IA-9\",\"finorg\":{\"number\":\"SC01\"},"
                + "\"relationacc\":{\"bankaccountnumber\":\"B-6,B-7\"}}");
        assertTrue(out.contains("import ifm_inneracct: cancelled [关联账户的值已被其他内部账户引用，请检查。]"), out);
        // B-7 is related to no account, so the same import saves.
        String free = run("import ifm_inneracct {\"number\":\"IA-9\",\"finorg\":{\"number\":\"SC01\"},"
                + "\"relationacc\":{\"bankaccountnumber\":\"B-7\"}}");
        assertTrue(free.contains("import ifm_inneracct: saved"), free);
    }
}
