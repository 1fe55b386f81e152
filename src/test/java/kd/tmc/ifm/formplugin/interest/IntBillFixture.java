package kd.tmc.ifm.formplugin.interest;

/** Seeds of the interest-bill tests: settle centers, accounts, interest objects and the navigator's results. */
public final class IntBillFixture {
    /**
     * Bank account 4000000001 belongs to scorg 100 and is the target of interest object
     * 3100000001. Center SC-B's org 300 has no permission.
     */
    public static final String[] SEED = {
        "data perm_userperm {'user':1,'org':100,'permitem':'47150e89000000ac'}",
        "data bd_currency {'id':1,'number':'CNY','name':'Yuan'}",
        "data bos_org [{'id':100,'name':'Group'},{'id':200,'name':'Sub'}]",
        "data bd_finorginfo [{'id':7,'name':'SC-A','org':100,'finorgtype':{'id':1,'type':'1'}},"
            + "{'id':8,'name':'SC-B','org':300,'finorgtype':{'id':1,'type':'1'}}]",
        "data bd_accountbanks [{'id':4000000001,'bankaccountnumber':'IN-001','company':{'id':100},'currency':[1],"
            + "'scorg':{'id':100},'bank':7},{'id':4000000002,'bankaccountnumber':'BK-002','company':{'id':200},'currency':[1]}]",
        "data ifm_extintobject [{'id':3000000001,'biztype':'external','name':'Deposit A','org':100,'currency':1},"
            + "{'id':3000000002,'biztype':'external','name':'Deposit B','org':200,'currency':1}]",
        "data ifm_intobject {'id':3100000001,'biztype':'internal','name':'IN-001 CNY','intobject':4000000001}"};

    private IntBillFixture() {
    }

    /** One object's interest from begin to 2024-03-31 in one rate period, keyed as the navigator keys it. */
    public static String result(long key, String begin, String amount, String principle, String rate) {
        // Every result shares the same end date and bizDate, so all rows settle on the same day.
        String dates = "beginDate:\"" + begin + "\",endDate:\"2024-03-31\"";
        // With a single rate period, the detail amount equals the total amount.
        return key + ":{bizDate:\"2024-03-31\"," + dates + ",amount:" + amount + ",details:[{" + dates
                + ",principle:" + principle + ",rate:" + rate + ",amount:" + amount + "}]}";
    }

    /** The navigator's result as a batch's navparam (or as its return): objects, their type and interest. */
    public static String nav(String head, String objectType, String ids, String... results) {
        // calcIntResult is JSON text nested in a quoted value, so result parts must not contain an
        // apostrophe. endintdate uses the compact eight-digit form.
        return "{" + head + "'endintdate':'20240331','objecttype':'" + objectType + "','intObjects':'" + ids
                + "','calcIntResult':'{" + String.join(",", results) + "}'}";
    }
}
