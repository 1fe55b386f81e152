/*
 * Holds the seed commands and expected control-state lines shared by both interest-object test
 * classes. SEED is passed whole to run before each test; its JSON uses single quotes. LOCKED and
 * OPEN are the two lines printed when a form hides or shows its save toolbars and disables or
 * enables its panels. Tests match them with startsWith, contains and endsWith.
 */
package kd.tmc.ifm.formplugin.extintobject;

/** Seeds of the interest-object tests: orgs, books, subjects with assist items, bank accounts and rates. */
final class ExtIntFixture {
    /**
     * Subject 5001 has ctrlstrategy "5" and two assist items, Customer (11) and Project (12). 5002
     * is "1" but assigned to org 300 in t_bd_account_u, while 5003 is "1" with no assignment. That
     * is why the subject picker returns 5001 and 5002 only. The CREATE TABLE must come before its
     * INSERT. Rate 81 takes effect before 2024-01-01 and rate 82 after it.
     */
    static final String[] SEED = {
        "data perm_userperm {'user':1,'org':100,'permitem':'47156aff000000ac'}",
        "data bd_currency {'id':1,'number':'CNY','name':'Yuan'}",
        // 200 and 300 are accounting orgs below the group 100; 400 is an accounting org by itself
        "data bos_org [{'id':100,'name':'Group'},{'id':200,'parent':100,'orgfunctions':'10'},"
            + "{'id':300,'parent':100,'orgfunctions':'10,15'},{'id':400,'fisaccounting':true}]",
        "data gl_accountbook [{'id':41,'org':100,'accounttable':{'id':31},'basecurrency':{'id':1}},"
            + "{'id':42,'org':300,'accounttable':{'id':31}}]",
        "data bd_asstacttype [{'id':11,'name':'Customer','valuesource':{'id':21,'number':'bd_customer','name':'Customer'}},"
            + "{'id':12,'name':'Project','valuesource':{'id':22,'number':'bd_project','name':'Project'}}]",
        "data bd_customer [{'id':51,'name':'Acme','enable':'1'},{'id':52,'name':'Beta','enable':'1'}]",
        "data bd_project {'id':61,'name':'Pier','enable':'1'}",
        "data bd_accountview [{'id':5001,'name':'Bank deposit','ctrlstrategy':'5','accounttable':31,"
            + "'checkitementry':[{'asstactitem':{'id':11}},{'asstactitem':{'id':12}}]},"
            + "{'id':5002,'name':'Other funds','ctrlstrategy':'1','accounttable':31},{'id':5003,'ctrlstrategy':'1','accounttable':31}]",
        "sql CREATE TABLE t_bd_account_u (fdataid BIGINT, fuseorgid BIGINT)",
        "sql INSERT INTO t_bd_account_u VALUES (5002, 300)",
        "data ifm_referrate [{'id':81,'currency':1,'hist_entry':[{'e_effectivedate':'2023-06-01'}]},"
            + "{'id':82,'currency':1,'hist_entry':[{'e_effectivedate':'2025-01-01'}]}]",
        "data bd_accountbanks [{'id':7001,'company':300,'acctclassify':'B'},{'id':7002,'company':300,'acctclassify':'B'},"
            + "{'id':7003,'company':300,'acctclassify':'I'},{'id':7004,'company':200,'acctclassify':'B'}]",
        // a saved, enabled object for customer 51 of subject 5001 in org 300
        "data ifm_extintobject {'id':6001,'biztype':'external','datasource':'account','enable':'1','status':'C',"
            + "'relateitem':true,'org':100,'accountorg':300,'intobject':5001,'entry':[{'asstactitem':11,'select':true,"
            + "'detailid':'51'},{'asstactitem':12,'select':false}]}",
        "data ifm_bankacctintobject {'id':7101,'biztype':'bankacct','enable':'1','status':'C','org':100,'accountorg':200,"
            + "'intobject':7004,'intinneracct':7004,'currency':1}"};

    /**
     * Expected when an enabled, saved object opens read-only.
     */
    static final String LOCKED = "visible false: bar_save,advcontoolbarap1,advcontoolbarap\n"
            + "enable false: fs_baseinfo,fieldsetpanelap2,depositintconfigap,overintconfigap,flexpanelap1";
    /**
     * Expected once the object is disabled and editing is allowed again.
     */
    static final String OPEN = "visible true: bar_save,advcontoolbarap1,advcontoolbarap\n"
            + "enable true: fs_baseinfo,fieldsetpanelap2,depositintconfigap,overintconfigap,flexpanelap1";

    /**
     * Constants only; the class is not meant to be instantiated.
     */
    private ExtIntFixture() {
    }
}
