/*
 * After a successful operation on an electronic receipt form, puts the current bill's id into a
 * list and opens one of three views depending on the operation key: the bank receipt, the inner
 * receipt, or the inner transaction details.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.ElecReceiptViewHelper;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * @Description 电子回单表单
 */
public class ElecReceiptViewEdit extends AbstractTmcBillEdit {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A missing or failed result returns early, so no view opens.
		if (operationResult == null || !operationResult.isSuccess()) {
			// 操作失败
			return;
		}
		List<Long> billIds = new ArrayList<>(10);
		// 当前单据加入
		billIds.add((Long) this.getModel().getDataEntity().getPkValue());
		switch (args.getOperateKey()) {
			case "receiptbank":
				// For the bank receipt and the details, the form's entity name is passed along
				// with the ids.
				String entityName = this.getModel().getDataEntityType().getName();
				ElecReceiptViewHelper.showElecReceiptBank(entityName, billIds, this.getView());
				break;
			case "receiptinner":
				ElecReceiptViewHelper.showElecReceiptInner(billIds, this.getView());
				break;
			case "innerdetail":
				TransDetailHelper.showInnerDetails(this.getView(), this.getModel().getDataEntityType().getName(),
						billIds);
				break;
		}
	}
}
