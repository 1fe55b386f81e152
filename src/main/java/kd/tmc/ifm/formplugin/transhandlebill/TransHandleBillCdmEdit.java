/*
 * Guards the pushcdm operation on the transaction handling bill edit form. Before it runs, the
 * open bill's id is passed to TransHandleBillHelper.getCheckCdmMsg, and a non-empty message is
 * shown as a tip and cancels the operation.
 */
package kd.tmc.ifm.formplugin.transhandlebill;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.formplugin.helper.TransHandleBillHelper;

/**
 * 交易处理单编辑界面，下推票据（pushcdm）前的校验
 */
public class TransHandleBillCdmEdit extends AbstractTmcBillEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operate = op.getOperateKey();
        switch (operate) {
        case "pushcdm":
            checkPushcdm(args);
            break;
        }
    }

    private void checkPushcdm(BeforeDoOperationEventArgs args) {
        long id = this.getModel().getDataEntity().getLong("id");
        String checkCdmMsg = TransHandleBillHelper.getCheckCdmMsg(id);
        // An empty message lets pushcdm proceed; other operation keys are not checked here.
        if (checkCdmMsg.length() > 0) {
            getView().showTipNotification(checkCdmMsg);
            args.setCancel(true);
        }
    }
}
