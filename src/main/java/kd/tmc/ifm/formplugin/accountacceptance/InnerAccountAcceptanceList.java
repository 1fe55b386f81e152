/*
 * Sets up the inner account acceptance bill list and runs "back" on the selected bills. When the
 * filter container starts, the company, open org and business type filters get empty defaults and
 * business status defaults to the waiting state. A successful preback opens the modal back-reason
 * form, and a successful presubmit triggers submit. When the reason form returns data, each
 * selected bill is reloaded, marked as backed with the reason, and all of them go to one back
 * operation. The list is then refreshed and a success or failure notification is shown.
 */
package kd.tmc.ifm.formplugin.accountacceptance;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.InnerAcctAcceptStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.formplugin.resource.IfmFormResourceEnum;

/**
 * - 内部账户受理单列表插件
 */
public class InnerAccountAcceptanceList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tblhandle");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each common filter column is cast to CommonFilterColumn to read its field name and set
        // its default value.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn fc = (CommonFilterColumn) filterColumn;
            String fieldName = fc.getFieldName();
            if ("company.name".equals(fieldName) || "openorg.name".equals(fieldName)
                    || "businesstype".equals(fieldName)) {
                // An empty default leaves these filters unselected when the list opens.
                fc.setDefaultValue("");
            } else if ("businessstatus".equals(fieldName)) {
                // The list therefore first shows bills in the waiting acceptance status.
                fc.setDefaultValue(InnerAcctAcceptStatusEnum.WAIT.getValue());
            }
        }
    }

    private void showBackReason() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId("ifm");
        parameter.setFormId("ifm_payacceptance_back");
        parameter.setCloseCallBack(new CloseCallBack(this, "back_action"));
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result stops here, so neither the reason form nor submit follows a
        // failed pre-operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "preback":
                this.showBackReason();
                break;
            case "presubmit":
                // Submit is invoked only after presubmit has succeeded.
                this.getView().invokeOperation("submit");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Objects.equals("back_action", actionId)) {
            Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Uses the rows selected at the moment the reason form closes; with no rows selected
            // an empty array is passed to the back operation.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObject[] dataEntities = new DynamicObject[selectedRows.size()];
            for (int i = 0; i < selectedRows.size(); ++i) {
                // Each bill is reloaded from storage by its primary key, and its businessstatus is
                // set to BACKED together with the same reason before the single back operation
                // runs on all of them.
                Long pk = (Long)(selectedRows.get(i)).getPrimaryKeyValue();
                DynamicObject dataEntity =
                        BusinessDataServiceHelper.loadSingle(pk, "ifm_accountacceptancebill");
                dataEntity.set("businessstatus", InnerAcctAcceptStatusEnum.BACKED.getValue());
                dataEntity.set("backreason", returnData.get("reason"));
                dataEntities[i] = dataEntity;
            }
            OperateOption param = OperateOption.create();
            param.setVariableValue("strictvalidation", "true");
            // The list is refreshed in every case; the message follows the operation result.
            OperationResult result = TmcOperateServiceHelper.execOperate("back", "ifm_accountacceptancebill", dataEntities, param);
            billList.refreshData();
            if (result.isSuccess()) {
                this.getView()
                        .showSuccessNotification(IfmFormResourceEnum.InnerAccountAcceptanceList_0.loadKDString());
            } else {
                this.getView().showErrorNotification(IfmFormResourceEnum.InnerAccountAcceptanceList_1.loadKDString());
            }
        }
    }
}
