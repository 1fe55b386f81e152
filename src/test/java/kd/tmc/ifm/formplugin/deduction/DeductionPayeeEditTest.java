/*
 * Drives the payee dialog of a center agent deduction bill. A payee of type supplier, org or
 * personal fills its default account and bank, and choosing another account replaces them. Typing
 * an account number clears the account reference and bank. The dialog's OK hands the values back
 * to the bill. A missing payee, an unknown name, a payee without bank data and the other payee
 * type each end in a tip.
 */
package kd.tmc.ifm.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class DeductionPayeeEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(DeductionFixture.SEED);
        run("open ifm_deduction", "set deductiontype centeragent");
    }

    @Test
    void supplierPayeeWithItsDefaultThenAChosenAccountReturnsToTheBill() {
        // Supplier 81's default bank entry is 812 at bank 52, so picking the supplier fills that
        // account; the supplier list shows only rows with enable 1 and status C.
        String out = run("click payeelab", "click payeename", "close [81]", "show");
        assertTrue(out.contains("list bd_supplier rows [81, 82] filters [(enable = \"1\" and status = \"C\")]"), out);
        assertTrue(out.contains("\"payeebankaccountnum\":\"US-812\"") && out.contains("\"payee\":81,\"payeebankaccount\":812,\"payeebank\":52"), out);
        // Choosing entry 811 replaces account and bank, and OK returns payee 81, account 811, its
        // number and the name of bank 51 to the bill.
        out = run("click payeebankaccountnum", "close {'id':811,'bankaccount':'6222-811','accountname':'Acme Ltd','bank':51}",
                "click btnok", "show payee", "show payeeaccountbank", "show payeebanknum", "show payeebankname");
        assertTrue(out.contains("\"accounts\":[{\"bankaccount\":\"6222-811\",\"bank\":51,\"currency\":1,\"isdefault\":false,\"id\":811"), out);
        assertTrue(out.contains("payee = 81\npayeeaccountbank = 811\npayeebanknum = \"6222-811\"\npayeebankname = \"ICBC SH\""), out);
        // opened again and confirmed unchanged, the dialog hands back the same account and bank
        out = run("click payeelab", "click btnok", "show payeeaccountbank", "show payeebank");
        assertTrue(out.contains("payeeaccountbank = 811\npayeebank = {") && out.contains("\"id\":51"), out);
    }

    @Test
    void orgAndPersonalPayeesTakeTheirDefaultAndListedAccounts() {
        // Member-B's default receive account is 501; its account list filters by company 202 and
        // normal status, which also takes in inner account 302, and choosing 502 brings bank 52.
        String out = run("set payeetype bos_org", "click payeelab", "set payeename Member-B", "show", "click payeebankaccountnum",
                "close [502]", "show");
        assertTrue(out.contains("\"payeebankaccountnum\":\"6222-501\"") && out.contains("\"payee\":202,\"payeebankaccount\":501,\"payeebank\":51"), out);
        assertTrue(out.contains("list bd_accountbanks rows [302, 501, 502] filters [(company = 202 and acctstatus = \"normal\")]"), out);
        assertTrue(out.contains("\"payeebankaccountnum\":\"US-502\"") && out.contains("\"payeebankaccount\":502,\"payeebank\":52"), out);
        // Personal payee 601 takes its default payer record 611, and the account list is limited
        // to the ids of that person's records.
        out = run("click btnok", "set payeetype bos_user", "click payeelab", "click payeename", "close [601]",
                "show payeebankaccountnum", "click payeebankaccountnum", "close [612]", "show");
        assertTrue(out.contains("payeebankaccountnum = \"6222-611\""), out);
        assertTrue(out.contains("list er_payeer rows [611, 612] filters [id in [611,612]]"), out);
        assertTrue(out.contains("\"payeebankaccountnum\":\"US-612\"") && out.contains("\"payeebankaccount\":612,\"payeebank\":52"), out);
    }

    @Test
    void typedAccountDropsTheAccountAndBankAndABankBringsItsNumber() {
        // A typed number sets the account id to 0 and the bank to null; a bank chosen afterwards
        // supplies its union number 1022, and clearing the name resets payee to 0 and the account
        // number to null.
        String out = run("click payeelab", "click payeename", "close [81]", "set payeebankaccountnum 6222-999", "show",
                "set payeebank 51", "show recbanknumber", "set payeename", "show");
        assertTrue(out.contains("\"payeebankaccountnum\":\"6222-999\"") && out.contains("\"payeebankaccount\":0,\"payeebank\":null"), out);
        assertTrue(out.contains("recbanknumber = \"1022\""), out);
        assertTrue(out.contains("\"payeename\":null,\"payeebankaccountnum\":null") && out.contains("\"payee\":0"), out);
    }

    @Test
    void dialogTellsWhatIsMissing() {
        // Each case yields its own tip: an account click before any payee, a name matching no
        // payee, supplier 82 with no bank entries once confirmed, and type other for both the name
        // and the account click.
        String out = run("click payeelab", "click payeebankaccountnum", "set payeename Nobody", "click payeebankaccountnum",
                "click payeename", "close [82]", "click payeebankaccountnum", "close", "answer yes",
                "set payeetype other", "click payeelab", "click payeename", "click payeebankaccountnum");
        assertTrue(out.contains("tip: 请选择收款人。"), out);
        assertTrue(out.contains("tip: 基础资料中没有对应的收款人，请手工输入。"), out);
        assertTrue(out.contains("tip: 请维护[Beta]对应的银行信息。"), out);
        assertTrue(out.contains("tip: 收款人类型为[其他],请手工输入。\ntip: 收款人类型为[其他],请手工输入。"), out);
    }
}
