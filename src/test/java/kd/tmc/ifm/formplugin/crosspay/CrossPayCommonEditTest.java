/*
 * Checks cross-border handling shared by payment forms, driven on a new deduction bill over the
 * deduction fixture. The cross-border type picker needs a pay bank first. A foreign payee bank
 * turns on cross-border payment and fills the agent bank's default type with its field settings. A
 * domestic payee bank clears both again.
 */
package kd.tmc.ifm.formplugin.crosspay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.deduction.DeductionFixture;

class CrossPayCommonEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(DeductionFixture.SEED);
        run("open ifm_deduction");
    }

    @Test
    void typePickerNeedsThePayBank() {
        // No pay bank is set yet, so the picker shows the error and is cancelled.
        String out = run("set deductiontype deduction", "f7 crosstrantype");
        assertTrue(out.contains("error: 请先选择付款银行。\nf7 crosstrantype: cancelled"), out);
    }

    @Test
    void foreignPayeeBankMakesThePaymentCrossBorderWithTheAgentBanksDefaultType() {
        // Payee bank 52 is in country 2 while the pay account's bank 11 is in country 1 with
        // category 7; type 61 of that category is the default, and its entries give the combo
        // items in virtual-value order 02, 01, the default transaction type 02 and receiving
        // country id 2.
        String out = run("set deductiontype centeragent", "show iscrosspay", "set payeebank 52", "show iscrosspay",
                "show crosstrantype", "show transtypes", "show reccountry", "show recprovince", "f7 crosstrantype");
        assertTrue(out.contains("iscrosspay = false"), out);
        assertTrue(out.contains("enable false: iscrosspay\nvisible true: transtypes\ncomboitems transtypes: [02=Service, 01=Goods]\n"
                + "visible true: reccountry\nvisible false: recroutingnum"), out);
        assertTrue(out.contains("iscrosspay = true\ncrosstrantype = {") && out.contains("\"id\":61"), out);
        assertTrue(out.contains("transtypes = \"02\"\nreccountry = {\"number\":\"840\""), out);
        assertTrue(out.contains("recprovince = \"New York\""), out);
        assertTrue(out.contains("f7 crosstrantype: [bankcate = 7] -> bei_crosstrantype [61]"), out);
    }

    @Test
    void typeFollowsTheAgentBankAndClearsWhenDomestic() {
        // Switching the pay bank to 12, of category 8, moves the type to 62 with its two combo
        // items; then payee bank 51 and pay bank 11 make the payment domestic, which clears the
        // flag and the type.
        String out = run("set deductiontype centeragent", "set payeebank 52", "set paybankaccount 402", "set paybank 12",
                "show crosstrantype", "set payeebank 51", "set paybank 11", "show iscrosspay", "show crosstrantype");
        assertTrue(out.contains("comboitems transtypes: [01=Goods, 03=Capital]"), out);
        assertTrue(out.contains("crosstrantype = {") && out.contains("\"id\":62"), out);
        assertTrue(out.contains("iscrosspay = false\ncrosstrantype = null"), out);
    }
}
