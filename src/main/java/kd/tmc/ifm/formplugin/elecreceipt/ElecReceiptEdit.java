/*
 * When the "receiptinner" operation runs on an electronic receipt form, reads the form's receipt
 * number and opens the electronic receipt view for that single number; other operation keys do
 * nothing here.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import java.util.Collections;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.ElecReceiptViewHelper;

/**
 * @Description 电子回单编辑插件
 */
public class ElecReceiptEdit extends AbstractTmcBillEdit {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		switch (key) {
			case "receiptinner":
				// A null receipt number is passed on as the only element of the list.
				String receiptNo = (String) this.getModel().getValue("receiptno");
				ElecReceiptViewHelper.openElecView(Collections.singletonList(receiptNo), this.getView());
				break;
		}
	}

}
