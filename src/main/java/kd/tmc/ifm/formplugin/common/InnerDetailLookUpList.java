/*
 * On the list view, after a successful innerdetail operation, this reads the entity type name from
 * the billlistap list control. It passes that name and the ids of the selected rows to
 * TransDetailHelper, which shows the inner details.
 */
package kd.tmc.ifm.formplugin.common;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * 内部对账查看web端列表插件
 */
public class InnerDetailLookUpList extends AbstractTmcListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Nothing happens when the operation returned no result or failed.
        if(args.getOperationResult() == null || !args.getOperationResult().isSuccess()){
            return;
        }
        switch (args.getOperateKey()){
            case "innerdetail":
                BillList billList = getControl("billlistap");
                String entityName = billList.getEntityType().getName();
                TransDetailHelper.showInnerDetails(getView(), entityName, getSelectedIdList());
                break;
            default:
                break;
        }
    }
}
