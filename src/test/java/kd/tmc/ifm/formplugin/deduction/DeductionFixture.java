/*
 * Holds the command lines that seed the deduction and cross-border tests: permissions of user 1 in
 * org 100, settle org 100 and member org 202, two currencies and countries, a domestic and a
 * foreign bank, and two centers owned by org 100. It also seeds banks of categories 7 and 8, inner
 * and bank accounts, balances, payees of each type and two cross-border types. Tests cite these
 * ids in their assertions, so a changed id must be followed through them.
 */
package kd.tmc.ifm.formplugin.deduction;

/** Seed of the deduction tests: the settle center of org 100, its inner and bank accounts, payees and cross-border types. */
public final class DeductionFixture {
    /**
     * Inner accounts 301, 302 and 303 at center 10 have types in_out, out and in and different
     * companies, which the pickers filter on; pay accounts 401 (default pay, interface and open
     * bank, currencies 1 and 2), 402 (bank 12, currency 2) and 403 (open bank, currency 1) belong
     * to org 100; supplier 81 has bank entries 811 and default 812 while 82 has none; personal
     * payer 601 has default record 611; type 61 limits transaction types to 02 and 01 with default
     * 02.
     */
    public static final String[] SEED = {
        "data perm_userperm [{'user':1,'org':100,'permitem':'47156aff000000ac'},{'user':1,'org':100,'permitem':'47150e89000000ac'}]",
        "data bos_org [{'id':100,'name':'Settle Org','iscompany':true,'orgfunctions':'01,10'},{'id':202,'name':'Member-B','iscompany':true,'enable':'1','status':'C'}]",
        "data bd_currency [{'id':1,'number':'CNY','sign':'¥','amtprecision':2},{'id':2,'number':'USD','sign':'$','amtprecision':2}]",
        "data bd_country [{'id':1,'number':'001','name':'China'},{'id':2,'number':'840','name':'United States'}]",
        "data bd_bebank [{'id':51,'name':'ICBC SH','union_number':'1022','country':1,'provincetxt':'Shanghai','citytxt':'Shanghai','city':{'id':3,'name':'Shanghai'}},"
            + "{'id':52,'name':'Chase NY','union_number':'0210','swift_code':'CHASUS33','country':2,'citytxt':'New York','city':{'id':4,'name':'New York'}}]",
        "data bd_finorginfo [{'id':10,'name':'Center','org':100,'finorgtype':{'id':1,'type':'1'}},{'id':20,'name':'Center 2','org':100,'finorgtype':{'id':1,'type':'1'}},"
            + "{'id':11,'name':'ICBC','bebank':51,'country':1,'bank_cate':{'id':7}},{'id':12,'name':'Chase','bebank':52,'country':2,'bank_cate':{'id':8}}]",
        "data bd_accountbanks [{'id':301,'bankaccountnumber':'IN-A','acctclassify':'I','acctstatus':'normal','accttype':'in_out','bank':10,'company':{'id':201},'currency':[1]},"
            + "{'id':302,'bankaccountnumber':'IN-B','acctclassify':'I','acctstatus':'normal','accttype':'out','bank':10,'company':{'id':202},'currency':[1,2]},"
            + "{'id':303,'bankaccountnumber':'IN-S','acctclassify':'I','acctstatus':'normal','accttype':'in','bank':10,'company':{'id':100,'name':'Settle Org'},'currency':[1]}]",
        "data bd_accountbanks [{'id':401,'bankaccountnumber':'6222-01','acctstatus':'normal','bank':11,'company':{'id':100},'openorg':100,'currency':[1,2],'defaultcurrency':1,"
            + "'isdefaultpay':true,'issetbankinterface':true,'isopenbank':true},{'id':402,'bankaccountnumber':'US-402','acctstatus':'normal','bank':12,'company':{'id':100},"
            + "'openorg':100,'currency':[2],'defaultcurrency':2,'issetbankinterface':true},{'id':403,'bankaccountnumber':'6222-03','acctstatus':'normal','bank':11,"
            + "'company':{'id':100},'openorg':100,'currency':[1],'defaultcurrency':1,'isopenbank':true}]",
        "data bd_accountbanks [{'id':501,'bankaccountnumber':'6222-501','acctname':'B ICBC','acctstatus':'normal','bank':11,'company':{'id':202},'isdefaultrec':true},"
            + "{'id':502,'bankaccountnumber':'US-502','acctname':'B Chase','acctstatus':'normal','bank':12,'company':{'id':202}}]",
        "data ifm_accountbalance [{'accountbank':{'id':301},'currency':1,'bizdate':'2024-05-01','amount':5000},{'accountbank':{'id':302},'currency':1,'bizdate':'2024-05-01','amount':800}]",
        "data bei_bankbalance {'company':{'id':100},'accountbank':{'id':401},'currency':{'id':1},'bizdate':'2024-05-01','amount':120000.5}",
        "data bd_supplier [{'id':81,'name':'Acme','enable':'1','status':'C','entry_bank':[{'id':811,'bankaccount':'6222-811','accountname':'Acme Ltd','bank':{'id':51},'currency':{'id':1}},"
            + "{'id':812,'bankaccount':'US-812','accountname':'Acme Inc','bank':{'id':52},'currency':{'id':2},'isdefault_bank':true}]},{'id':82,'name':'Beta','enable':'1','status':'C'}]",
        "data bos_user {'id':601,'name':'Li','enable':'1','status':'C'}",
        "data er_payeer [{'id':611,'payer':601,'status':'C','isemployee':'1','isdefault':'1','payeraccount':'6222-611','payerbank':{'id':51}},"
            + "{'id':612,'payer':601,'status':'C','isemployee':'1','isdefault':'0','payeraccount':'US-612','payerbank':{'id':52}}]",
        "data bei_crosstrantype [{'id':61,'bankcate':{'id':7},'isdefault':true,'entry':[{'fieldkey':'transtype','issee':true,'comboxvalue':'01:Goods,02:Service,03:Capital',"
            + "'islimitvalue':true,'virtualvalue':'02,01','defaultvalue':'02'},{'fieldkey':'reccountry','issee':true,'defaultvalueid':'2'},{'fieldkey':'recroutingnum','issee':false}]},"
            + "{'id':62,'bankcate':{'id':8},'entry':[{'fieldkey':'transtype','issee':true,'comboxvalue':'01:Goods,03:Capital'}]}]",
        "data ifm_paymentidentify [{'id':71,'type':'0'},{'id':72,'type':'1'}]",
    };

    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private DeductionFixture() {
    }
}
