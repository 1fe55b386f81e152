/*
 * Holds the seed data shared by the inner account edit and list tests, plus a helper that feeds
 * script lines to the host with single quotes turned into double quotes. seed gives user 1 two
 * permission items on org 100. It adds type 1 settle centers 10 and 12 (only 10 is started), type
 * 0 center 11, two currencies, three bank accounts of company 200, and accounts 20 and 21.
 */
package kd.tmc.ifm.formplugin.inneracct;

import standin.Host;

/** Seeds of the inner account tests: one settle center (10, org 100) and two accounts of company 200. */
public final class InnerAcctFixture {
    private InnerAcctFixture() {
    }

    /** Runs script lines written with ' for ". */
    public static void run(String... lines) {
        for (String line : lines) {
            // Every single quote is replaced, so seed values cannot contain an apostrophe.
            Host.run(line.replace('\'', '"'));
        }
    }

    /**
     * Account 20 is audited, normal and related to bank 5. Account 21 is at status A, frozen,
     * interest-bearing and related to bank 6. The picker exclusions expected by the tests rest on
     * these relations.
     */
    public static void seed() {
        run("data perm_userperm [{'user':1,'org':100,'permitem':'47150e89000000ac'},{'user':1,'org':100,'permitem':'47156aff000000ac'}]",
                "data bos_org [{'id':100,'name':'Settle Org'},{'id':201,'name':'A Accounting'},{'id':200,'name':'Company A','accountorg':201}]",
                "data bd_finorginfo [{'id':10,'number':'SC01','org':100,'enable':true,'finorgtype':{'id':1,'type':'1'}},"
                        + "{'id':12,'number':'SC02','org':100,'enable':true,'finorgtype':{'id':1,'type':'1'}},"
                        + "{'id':11,'number':'BK01','org':100,'enable':true,'finorgtype':{'id':2,'type':'0'}}]",
                "data ifm_settcentersetting [{'id':1,'settlecenter':10,'scorg':100,'usestatus':'started'},{'id':2,'settlecenter':12,'scorg':100}]",
                "data bd_currency [{'id':1,'number':'CNY','sign':'¥','amtprecision':2},{'id':2,'number':'USD','sign':'$','amtprecision':2}]",
                "data bd_accountbanks [{'id':5,'bankaccountnumber':'B-5','company':200},{'id':6,'bankaccountnumber':'B-6','company':200},"
                        + "{'id':7,'bankaccountnumber':'B-7','company':200}]",
                "data ifm_inneracct [{'id':20,'number':'IA-1','company':200,'finorg':10,'org':100,'status':'C','acctstatus':'normal','open_date':'2026-01-05',"
                        + "'currency':[1],'currency_dflt':1,'relationacc':[5]},{'id':21,'number':'IA-2','company':200,'finorg':10,"
                        + "'org':100,'status':'A','acctstatus':'frozen','open_date':'2026-03-01','currency':[2],'currency_dflt':2,'relationacc':[6],'interest':true}]");
    }
}
