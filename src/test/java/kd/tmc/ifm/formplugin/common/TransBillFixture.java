package kd.tmc.ifm.formplugin.common;

/** Seeds shared by the transaction and acceptance bill tests: an org, currencies, two banks, an inner account and two bank accounts. */
public final class TransBillFixture {
    private TransBillFixture() {
    }

    public static final String[] ACCOUNTS = {
        "data bos_org {\"id\":100}",
        "data bd_currency [{\"id\":1,\"sign\":\"¥\",\"amtprecision\":2},{\"id\":2,\"sign\":\"$\",\"amtprecision\":2}]",
        "data bd_bankcate [{\"id\":3},{\"id\":4}]",
        "data bd_finorginfo [{\"id\":30,\"bank_cate\":{\"id\":3}},{\"id\":31,\"bank_cate\":{\"id\":4}}]",
        "data bd_accountbanks [{\"id\":5,\"acctclassify\":\"I\",\"currency\":[{\"fbasedataid\":{\"id\":1}}]},{\"id\":6,\"issetbankinterface\":true,\"acctstatus\":\"normal\",\"bank\":{\"id\":30,\"bank_cate\":{\"id\":3}},"
            + "\"currency\":[{\"fbasedataid\":{\"id\":1}},{\"fbasedataid\":{\"id\":2}}],\"defaultcurrency\":{\"id\":2}},"
            + "{\"id\":7,\"isopenbank\":true,\"acctstatus\":\"normal\",\"bank\":{\"id\":31,\"bank_cate\":{\"id\":4}},"
            + "\"currency\":[{\"fbasedataid\":{\"id\":1}}],\"defaultcurrency\":{\"id\":1}}]",
        "data bei_bankbalance {\"company\":100,\"accountbank\":6,\"currency\":1,\"bizdate\":\"2026-12-01\",\"amount\":4500.5}"};
}
