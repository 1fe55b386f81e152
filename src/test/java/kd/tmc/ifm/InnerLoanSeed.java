/*
 * Holds fixed seed script lines, one data command per entity, for the inner-loan tests. They
 * create orgs 100 and 101, CNY and USD, settle centers 10 and 11 with their settings, three bank
 * accounts and two permission grants for user 1 on org 100.
 */
package kd.tmc.ifm;

/** Seed lines shared by the inner-loan tests: orgs, a currency, two settle centers, accounts and grants to org 100. */
public final class InnerLoanSeed {
    /**
     * Settle center 11 and its setting point at org 200, which is neither seeded nor granted,
     * while center 10 and setting 3 point at org 100; account 7 of company 101 is the only USD
     * account.
     */
    public static final String[] BASE = {
            "data bos_org [{\"id\":100,\"number\":\"G\",\"name\":\"Group\"},{\"id\":101,\"number\":\"A\",\"name\":\"Sub A\"}]",
            "data bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"Yuan\",\"sign\":\"¥\",\"amtprecision\":2},"
                    + "{\"id\":2,\"number\":\"USD\",\"name\":\"Dollar\",\"sign\":\"$\",\"amtprecision\":2}]",
            "data bd_finorginfo [{\"id\":10,\"number\":\"SC1\",\"name\":\"Center One\",\"org\":{\"id\":100},\"finorgtype\":{\"type\":\"1\"}},"
                    + "{\"id\":11,\"number\":\"SC2\",\"name\":\"Center Two\",\"org\":{\"id\":200},\"finorgtype\":{\"type\":\"1\"}}]",
            "data perm_userperm [{\"user\":1,\"org\":100,\"permitem\":\"47156aff000000ac\"},{\"user\":1,\"org\":100,\"permitem\":\"47150e89000000ac\"}]",
            "data ifm_settcentersetting [{\"id\":3,\"settlecenter\":10,\"scorg\":100,\"acceptdate\":\"2024-03-01\",\"usestatus\":\"started\"},"
                    + "{\"id\":4,\"settlecenter\":11,\"scorg\":200,\"acceptdate\":\"2024-05-01\",\"usestatus\":\"started\"}]",
            "data bd_accountbanks [{\"id\":5,\"company\":101,\"bank\":{\"id\":10},\"currency\":[1]},"
                    + "{\"id\":6,\"company\":100,\"bank\":{\"id\":10},\"currency\":[1]},{\"id\":7,\"company\":101,\"bank\":{\"id\":10},\"currency\":[2]}]"};

    private InnerLoanSeed() {
    }
}
