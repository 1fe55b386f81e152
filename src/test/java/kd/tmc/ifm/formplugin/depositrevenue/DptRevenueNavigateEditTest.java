/*
 * Checks that the settle-center picker on the deposit-revenue navigation form lists only
 * finance-org records that pass both of its conditions: the org must be permitted to user 1, and
 * the finance-org type must match.
 */
package kd.tmc.ifm.formplugin.depositrevenue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class DptRevenueNavigateEditTest extends HostTestBase {
    @Test
    void settleCenterPickerOffersTheCentersTheUserMayUse() {
        run("data bos_org [{\"id\":100},{\"id\":200}]",
                "data bd_finorginfo [{\"id\":400,\"finorgtype\":{\"id\":2,\"type\":\"1\"},\"org\":100},"
                        + "{\"id\":401,\"finorgtype\":{\"id\":2,\"type\":\"1\"},\"org\":200},{\"id\":402,\"finorgtype\":{\"id\":1,\"type\":\"0\"},\"org\":100}]",
                "data perm_userperm {\"user\":1,\"org\":100,\"permitem\":\"47150e89000000ac\",\"entity\":\"ifm_dptrevenuebatch\"}");
        // Only 400 passes. 401 belongs to org 200, which has no permission row. 402 is in the
        // permitted org 100 like 400, but its finorgtype type is "0" instead of "1".
        assertEquals("f7 settlecenter: [id in [400]] -> bd_finorginfo [400]", run("open ifm_dptrevenuenavigate", "f7 settlecenter").trim());
    }
}
