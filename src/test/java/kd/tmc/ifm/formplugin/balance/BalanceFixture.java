/*
 * Keeps the seed script lines and a seed method that sends them to Host in order. The data lines
 * set up orgs, a currency, settle centers with their settings, inner and bank accounts, and user
 * 1's grant on org 100. Two sql lines create and fill T_Bei_BankBalance for the balance tests.
 */
package kd.tmc.ifm.formplugin.balance;

import standin.Host;

/** Seeds shared by the balance, card and transaction-detail tests: two usable settle centers (501, 502) and one
 * of another org (503), their inner accounts (301-303) with their bank accounts (401-403), and the balance table. */
public final class BalanceFixture {
    /**
     * Inner account 304 is frozen and has no bank account, and bank account 404 is class B without
     * an inner account. The balance rows set business dates and movements only: three for account
     * 401 on center 501 in date order, and one for 402 on 502 that already holds FAmount 2000.
     * FEndDate stays null and the other balances default to 0.
     */
    private static final String[] SEED = {
        "data perm_userperm {'user':1,'org':100,'permitem':'47150e89000000ac'}",
        "data bos_org [{'id':100,'name':'Head Co'},{'id':200,'name':'Branch Co'},{'id':300,'name':'North Co'}]",
        "data bd_currency {'id':1,'number':'CNY','sign':'¥','amtprecision':2}",
        "data bd_finorginfo [{'id':501,'name':'SC East','org':100,'bank_cate':'61','finorgtype':{'type':'1'}},"
            + "{'id':502,'name':'SC West','org':100,'finorgtype':{'type':'1'}},{'id':503,'name':'SC North','org':300,'finorgtype':{'type':'1'}}]",
        "data ifm_settcentersetting [{'id':701,'settlecenter':501},{'id':702,'settlecenter':502},{'id':703,'settlecenter':503}]",
        "data ifm_inneracct [{'id':301,'number':'IN0001001','name':'Head inner','company':100,'finorg':501,'currency_dflt':1,"
            + "'acctstatus':'normal','beiinterf':'1'},{'id':302,'number':'IN0002002','name':'Branch inner','company':200,'finorg':502,"
            + "'currency_dflt':1,'acctstatus':'normal'},{'id':303,'number':'IN0003003','company':300,'finorg':503,'currency_dflt':1,"
            + "'acctstatus':'normal'},{'id':304,'number':'IN0004004','company':100,'finorg':501,'currency_dflt':1,'acctstatus':'frozen'}]",
        "data am_accountbank [{'id':401,'inneracct':301,'acctclassify':'I','bankaccountnumber':'IN0001001','bank':501,'company':100},"
            + "{'id':402,'inneracct':302,'acctclassify':'I','bankaccountnumber':'IN0002002','bank':502,'company':200},"
            + "{'id':403,'inneracct':303,'acctclassify':'I','bankaccountnumber':'IN0003003','bank':503,'company':300},"
            + "{'id':404,'acctclassify':'B','bankaccountnumber':'6222001','company':100}]",
        "sql CREATE TABLE T_Bei_BankBalance (FId BIGINT PRIMARY KEY, FCompanyId BIGINT, FAccountBankId BIGINT, FBankId BIGINT,"
            + " FCurrencyId BIGINT, FBizDate DATE, FEndDate DATE, FAmount DECIMAL(19,2) DEFAULT 0, FLstBalance DECIMAL(19,2) DEFAULT 0,"
            + " FCreditAmount DECIMAL(19,2) DEFAULT 0, FDebitAmount DECIMAL(19,2) DEFAULT 0, FValiBalance DECIMAL(19,2) DEFAULT 0,"
            + " FFreezeBalance DECIMAL(19,2) DEFAULT 0, FModifyTime TIMESTAMP)",
        "sql INSERT INTO T_Bei_BankBalance (FId, FCompanyId, FAccountBankId, FBankId, FCurrencyId, FBizDate, FAmount, FCreditAmount, FDebitAmount)"
            + " VALUES (1, 100, 401, 501, 1, DATE '2026-12-01', 0, 1000, 200), (2, 100, 401, 501, 1, DATE '2026-12-03', 0, 500, 100),"
            + " (3, 100, 401, 501, 1, DATE '2026-12-05', 0, 0, 300), (4, 200, 402, 502, 1, DATE '2026-12-02', 2000, 2000, 0)"};

    private BalanceFixture() {
    }

    /** Runs the seed lines; data lines are written with ' for ". */
    public static void seed() {
        for (String line : SEED) {
            // Only data lines get single quotes swapped for double quotes, so the sql lines keep
            // their quoted DATE literals intact.
            Host.run(line.startsWith("data") ? line.replace('\'', '"') : line);
        }
    }
}
