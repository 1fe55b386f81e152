package kd.tmc.ifm.formplugin.bankint;

import standin.Host;

/**
 * Seeds of the bank-account interest tests: objects 5000000001 (account 11, single rate 0.35%), 5000000002
 * (account 12, progressive 0.3% to 100000 and 1% above, overdue 5%) and 5000000003 (account 13, no balances),
 * all CNY, last settled 2024-03-20; bank balances of 11: 500000 from 03-15, 800000 from 03-25; of 12: 300000 from
 * 03-01, -50000 from 03-28.
 */
public final class BankIntFixture {
    /**
     * Ids are strings so that scripts can splice them in unquoted, as numeric ids.
     */
    public static final String IO1 = "5000000001";
    public static final String IO2 = "5000000002";
    public static final String IO3 = "5000000003";

    private BankIntFixture() {
    }

    /** Runs script lines written with ' for ". */
    public static void run(String... lines) {
        for (String line : lines) {
            Host.run(line.replace('\'', '"'));
        }
    }

    public static void seed() {
        // Left open with a trailing comma; each object below appends its own fields and closing
        // brace to this prefix.
        String obj = "{'biztype':'bankacct','enable':'1','currency':1,'org':100,'startintdate':'2024-01-01','lastintdate':'2024-03-20',";
        run("data bos_org {'id':100}", "data bd_currency {'id':1,'number':'CNY','name':'CNY','amtprecision':2}",
                "data bd_accountbanks [{'id':11,'company':{'id':100}},{'id':12,'company':{'id':100}},{'id':13,'company':{'id':100}}]",
                "data ifm_referrate {'id':61,'currency':1,'hist_entry':[{'e_effectivedate':'2024-01-01','e_rate':0.35}]}",
                "data ifm_bankacctintobject [" + obj + "'id':" + IO1 + ",'number':'IO-01','name':'6201CNY','intobject':11,"
                        + "'interestway':'single','referrate':61}," + obj + "'id':" + IO2 + ",'number':'IO-02','name':'6202CNY',"
                        + "'intobject':12,'interestway':'progression','iscaloverint':true,'depositint_entry':[{'depositamtbegin':0,"
                        + "'depositamtend':100000,'depositrate':0.3},{'depositamtbegin':100000,'depositrate':1}],'overint_entry':"
                        + "[{'depositbegin':0,'overrate':5}]}," + obj + "'id':" + IO3 + ",'number':'IO-03','name':'6203CNY',"
                        + "'intobject':13,'interestway':'single','referrate':61}]",
                "data bei_bankbalance [{'accountbank':11,'currency':1,'bizdate':'2024-03-15','amount':500000},"
                        + "{'accountbank':11,'currency':1,'bizdate':'2024-03-25','amount':800000},"
                        + "{'accountbank':12,'currency':1,'bizdate':'2024-03-01','amount':300000},"
                        + "{'accountbank':12,'currency':1,'bizdate':'2024-03-28','amount':-50000}]");
    }

    /** A new batch from the list of the entity: the wizard up to the end date and the picked objects, then next. */
    public static void newBatch(String entity, String endDate, String picks) {
        // An empty picks leaves the selection empty, and the wizard then takes every matching
        // object.
        run("list " + entity, "op new", "set endintdate " + endDate, "set intobject [" + picks + "]", "op next");
    }
}
