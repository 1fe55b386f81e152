/*
 * Supplies the settlement business type "currentint", the settlement bill entity used for tracking
 * down, and the account navigation form id to the shared bank interest list base class for batch
 * settlement lists.
 */
package kd.tmc.ifm.formplugin.bankint.settle;

import kd.tmc.ifm.formplugin.bankint.AbstractBankIntEList;

public class BankIntBillBatchList extends  AbstractBankIntEList{

    @Override
    protected String getBizType() {
        return "currentint";
    }

    @Override
    protected String getTrackDownEntityName() {
        return "ifm_currentintbill_bank";
    }

    @Override
    protected String getNavAddNewFormId() {
        return "ifm_naviacctbank_addnew";
    }
}
