/*
 * Guards pushcdm on the transaction handling bill list. The selected bill's id is checked through
 * TransHandleBillHelper.getCheckCdmMsg, and any non-empty message is shown as a tip and cancels
 * the operation.
 */
package kd.tmc.ifm.formplugin.transhandlebill;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.formplugin.helper.TransHandleBillHelper;

/**
 * 交易处理单列表界面，下推票据（pushcdm）前的校验
 */
public class TransHandleBillCdmList extends AbstractTmcBillBaseList {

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
        Long selectedId = this.getSelectedId();
        // With no selected id the operation is cancelled without showing a tip.
        if (EmptyUtil.isEmpty(selectedId)) {
            args.setCancel(true);
            return;
        }
        String checkCdmMsg = TransHandleBillHelper.getCheckCdmMsg(selectedId);
        // A blank result lets the push continue for the selected bill.
        if (checkCdmMsg.length() > 0) {
            getView().showTipNotification(checkCdmMsg);
            args.setCancel(true);
        }
    }
}
