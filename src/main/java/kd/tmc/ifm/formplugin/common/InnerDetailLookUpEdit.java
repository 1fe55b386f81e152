/*
 * After a successful operation on the bill form, this opens the inner detail view for the bill
 * currently shown, but only when the operation key is innerdetail. It passes TransDetailHelper the
 * model's entity type name and the bill's primary key, wrapped in a one-element list.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * 内部对账查看web端单据插件
 */
public class InnerDetailLookUpEdit extends AbstractTmcBillEdit {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result stops here, so the detail view opens only after a successful
        // operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        List<Long> billIds = Collections.singletonList((Long) this.getModel().getDataEntity().getPkValue());
        switch (args.getOperateKey()) {
            case "innerdetail":
                TransDetailHelper.showInnerDetails(this.getView(), this.getModel().getDataEntityType().getName(), billIds);
                break;
            default:
                break;
        }
    }

}
