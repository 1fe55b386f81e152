/*
 * Tests the bank payment side of the deduction bill. On open the panel shows captions, channel
 * choices, the pay account balance and the saved channel. In center agent mode the default pay
 * account brings its channel, currencies and balance. The payer dialog needs a center, and its
 * returned values fill the bill. Type changes clear payee fields, and the payee dialog checks its
 * inputs before opening.
 */
package kd.tmc.ifm.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class DeductionBankEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(DeductionFixture.SEED);
    }

    @Test
    void panelOnOpenShowsTheTypeCaptionsAndTheSavedChannel() {
        // Stored bill 900 pays from account 401, whose bank balance of 120000.5 appears in the
        // balance label with the currency sign and two decimals.
        run("data ifm_deduction {'id':900,'deductiontype':'centeragent','center':10,'scorg':100,'paybankaccount':401,"
                + "'receivecurrency':1,'paymentchannel':'counter','recaccbankname':'Acme Ltd'}");
        String out = run("open ifm_deduction 900", "show paymentchannel", "set recbanknumber 999000111");
        assertTrue(out.contains("metadata fs_deduction: {\"text\":\"支付信息\"}"), out);
        assertTrue(out.contains("comboitems paymentchannel: [counter=柜台, onlinebank=网银, bei=银企互联]"), out);
        assertTrue(out.contains("label balancev: ¥120,000.50") && out.contains("label recaccbanknametext: Acme Ltd"), out);
        assertTrue(out.contains("visible false: recaccbanknamelb,recbanknumberlb\nmustinput true: paymentidentify"), out);
        assertTrue(out.contains("paymentchannel = \"counter\""), out);
        assertTrue(out.contains("label recbanknumbertext: 999000111\n"), out);
    }

    @Test
    void centreAgentTakesTheDefaultPayAccountItsChannelCurrenciesAndBalance() {
        // Account 401 is flagged default pay, with bank interface and open bank; the expected
        // channel is bei, payee type defaults to supplier and the currency picker follows the
        // account's currencies 1 and 2.
        String out = run("open ifm_deduction", "set deductiontype centeragent", "show paybankaccount", "show paymentchannel",
                "show payeetype", "f7 receivecurrency");
        assertTrue(out.contains("paybankaccount = {") && out.contains("\"id\":401"), out);
        assertTrue(out.contains("paymentchannel = \"bei\"\npayeetype = \"bd_supplier\""), out);
        assertTrue(out.contains("label balancev: ¥120,000.50"), out);
        assertTrue(out.contains("f7 receivecurrency: [id in [1,2]]"), out);
        // Account 403 lacks the bank interface flag, so the channel list has no bei; after a
        // payment identify is set, switching back to 401 keeps the channel onlinebank.
        out = run("set paybankaccount 403", "show paymentchannel", "set paymentidentify 72", "set paybankaccount 401",
                "show paymentchannel");
        assertTrue(out.contains("comboitems paymentchannel: [counter=柜台, onlinebank=网银]\n"), out);
        assertTrue(out.contains("paymentchannel = \"onlinebank\"\npaymentchannel = \"onlinebank\""), out);
    }

    @Test
    void payerDialogNeedsTheCenterAndItsReturnFillsTheBillAndBalance() {
        // Org 201 has no settle center, so clicking the payer label only gives a tip.
        String out = run("user 1 org 201", "open ifm_deduction", "click payerlab");
        assertTrue(out.contains("tip: 请选择结算中心。"), out);
        // Switching to centeragent fills pay account 401 and switching back to deduction clears
        // it, so the payer dialog is opened with null pay fields and settle org 100.
        out = run("user 1 org 100", "open ifm_deduction", "set deductiontype centeragent", "set deductiontype deduction",
                "click payerlab", "close {'paybankaccount':401,'paybank':11,'openorg':100}", "show openorg");
        assertTrue(out.contains("showForm ifm_deduction_payer status=ADDNEW params={\"openorg\":null,\"paybank\":null,\"paybankaccount\":null,\"scorg\":100}"), out);
        // the account fills the empty open org and the balance label follows the account
        String returned = out.substring(out.indexOf("close ifm_deduction_payer"));
        assertTrue(returned.contains("label balancev: ¥120,000.50") && returned.contains("openorg = {"), out);
    }

    @Test
    void typeAndPayeeTypeChangesClearThePayeeAndThePayeeDialogChecksItsInputs() {
        // Changing payee type empties the payee name; switching to deduction clears pay account
        // and payee type, so the first payee click lacks a type, the second lacks a pay account,
        // and no payee dialog opens.
        String out = run("open ifm_deduction", "set deductiontype centeragent", "set payeename Acme", "set payeetype bos_org",
                "show payeename", "set deductiontype deduction", "show paybankaccount", "show payeetype", "click payeelab",
                "set payeetype bd_supplier", "click payeelab");
        assertTrue(out.contains("payeename = \"\""), out);
        assertTrue(out.contains("paybankaccount = null\npayeetype = \"\""), out);
        assertTrue(out.contains("tip: 请先选择收款人类型。") && out.contains("tip: 请先选择付款账号。"), out);
        assertFalse(out.contains("showForm ifm_deduction_payee"), out);
    }
}
