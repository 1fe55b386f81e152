/*
 * List version of the receipt views. After a successful operation, it passes the ids of all
 * selected rows to the bank receipt, inner receipt or inner detail helper, and for bank receipts
 * and details also the list's entity name.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.helper.ElecReceiptViewHelper;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * @Description 电子回单查询列表
 */
public class ElecReceiptViewList extends AbstractTmcBillBaseList {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A missing or failed result returns early, so nothing is shown.
		if (operationResult == null || !operationResult.isSuccess()) {
			// 操作失败
			return;
		}
		BillList billList = this.getControl("billlistap");
		// The entity name comes from the list control and is read before the switch, although
		// "receiptinner" does not use it.
		String entityName = billList.getEntityType().getName();
		switch (args.getOperateKey()) {
			case "receiptbank":
				ElecReceiptViewHelper.showElecReceiptBank(entityName, this.getSelectedIdList(), this.getView());
				break;
			case "receiptinner":
				ElecReceiptViewHelper.showElecReceiptInner(this.getSelectedIdList(), this.getView());
				break;
			case "innerdetail":
				TransDetailHelper.showInnerDetails(this.getView(), entityName, this.getSelectedIdList());
				break;
		}
	}
}
