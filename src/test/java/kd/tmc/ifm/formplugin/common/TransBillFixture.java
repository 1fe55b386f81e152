package kd.tmc.ifm.formplugin.common;

/** Seeds shared by the transaction and acceptance bill tests: an org, currencies, two banks, an inner account and two bank accounts. */
public final class TransBillFixture {
    private TransBillFixture() {
    }

    /**
     * Account 6 holds currencies 1 and 2 with default 2, and account 7 holds only currency 1. The
     * fee tests rely on this difference to check whether the fee currency is editable or fixed.
     * The balance row gives account 6 an amount of 4500.5 in currency 1.
     */
    public static final String[] ACCOUNTS = {
        "data bos_org {\"id\":100}",
        "data bd_currency [{\"id\":1,\"sign\":\"¥\",\"amtprecision\":2},{\"id\":2,\"sign\":\"$\",\"amtprecision\":2}]",
        "data bd_bankcate [{\"id\":3},{\"id\":4}]",
        "data bd_finorginfo [{\"id\":30,\"bank_cate\":{\"id\":3}},{\"id\":31,\"bank_cate\":{\"id\":4}}]",
        "data ifm_inneracct {\"id\":5}",
        "data am_accountbank {\"id\":5,\"inneracct\":5,\"acctclassify\":\"I\"}",
        "data bd_accountbanks [{\"id\":6,\"issetbankinterface\":true,\"acctstatus\":\"normal\",\"bank\":30,\"currency\":[1,2],"
            + "\"defaultcurrency\":2},{\"id\":7,\"isopenbank\":true,\"acctstatus\":\"normal\",\"bank\":31,\"currency\":[1],\"defaultcurrency\":1}]",
        "data bei_bankbalance {\"company\":100,\"accountbank\":6,\"currency\":1,\"bizdate\":\"2026-12-01\",\"amount\":4500.5}"};
}
