/*
 * Supplies the accrual business type "preint", the accrual bill entity used for tracking down, and
 * the navigation form id to the shared bank interest list base class for batch accrual lists.
 */
package kd.tmc.ifm.formplugin.bankint.preint;

import kd.tmc.ifm.formplugin.bankint.AbstractBankIntEList;

/**
 * @Desc:银行利息批量预提-列表插件
 */
public class BankPreIntBatchList extends AbstractBankIntEList {

	@Override
	protected String getBizType() {
		return "preint";
	}

	@Override
	protected String getTrackDownEntityName() {
		return "ifm_preintbill_bank";
	}

	@Override
	protected String getNavAddNewFormId() {
		return "ifm_navigate_bank_addnew";
	}

}
