/*
 * Drives two follow-up flows on the pay acceptance bill list after its toolbar operations succeed.
 * For "refuse", it checks the statuses of the selected bills and opens a modal form to collect a
 * reason. When that form closes with data, it stamps the reason, the current date and the current
 * user on each selected bill, runs the "backbill" operation, reports the outcome and refreshes the
 * list. For "fillagent", it opens an agent-info page in a new tab with the selected ids, and
 * refreshes the list when that page returns true. Each step reads the list selection again through
 * getSelectedIdList rather than keeping ids between steps.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;

public class PayAcceptanceBillListPlugin extends AbstractTmcBillBaseList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin to item clicks on the toolbar control keyed "toolbarap".
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        OperationResult operationResult = arg.getOperationResult();
        // The source is cast to AbstractOperate only to read the operation key; because this runs
        // after the operation, each handler checks the operation result itself before acting.
        AbstractOperate op =  (AbstractOperate)arg.getSource();
        String key = op.getOperateKey();
        switch (key){
            case "refuse":
                doRefuse(operationResult);
                break;
            case "fillagent":
                fillAgentInfo(operationResult);
                break;
            default:break;
        }
    }

    private void fillAgentInfo(OperationResult operationResult) {
        if(!operationResult.isSuccess()){
            return;
        }
        // Stops silently when the operation failed or no row is selected, since getSelectedIdList
        // returns null for an empty selection.
        List<Long> selectIds = getSelectedIdList();
        if(null == selectIds) return;
        // More than 1000 selected ids shows a tip and opens nothing; exactly 1000 still proceeds.
        if(selectIds.size()>1000){
            getView().showTipNotification(ResManager.loadKDString("选择的数据不能超过1000条。",
            "PayAcceptanceBillListPlugin_7", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_fillagentinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id list travels to the child page as custom parameter "ids", and action id
        // "tblagent" routes that page's close back to closedCallBack.
        formShowParameter.setCustomParam("ids",selectIds);
        CloseCallBack callBack = new CloseCallBack(this, "tblagent");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return value ends handling for both action ids, so closing a child form without
        // returning data changes nothing.
        if(closedCallBackEvent.getReturnData()==null){
            return;
        }
        switch (closedCallBackEvent.getActionId()){
            case "tblrefuse":
                // The "tblrefuse" form is expected to return a map that holds the refusal text
                // under key "reason".
                Map<String,Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                refuseBack(returnData);
                break;
            case "tblagent":
                // The "tblagent" return is unboxed to a primitive boolean; false leaves the list
                // as it is and shows no message.
                boolean result = (boolean) closedCallBackEvent.getReturnData();
                if(result){
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功",
                            "PayAcceptanceBillListPlugin_6", "tmc-ifm-formplugin", new Object[0]));
                }
                break;
            default:break;
        }

    }

    /**
     * 退单后更新业务状态
     */
    private void refuseBack(Map<String, Object> returnData) {
        // Uses the selection as it is when the reason form closes, not the ids that were checked
        // in doRefuse.
        List<Long> selectIds = getSelectedIdList();
        String  backDescr = (String) returnData.get("reason");
        QFilter filter = new QFilter("id", "in",selectIds);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ifm_payacceptancebill",
                "id,billno,billstatus,reason,backdate,backuser,sourcebillid,bizstatus", filter.toArray());
        for(DynamicObject dynamicObject:dynamicObjects){
            // Every loaded bill gets the same reason, the current time and the current user id
            // before the "backbill" operation saves them.
            dynamicObject.set("reason",backDescr);
            dynamicObject.set("backdate",new Date());
            dynamicObject.set("backuser",RequestContext.get().getUserId());
        }
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("backbill",
                "ifm_payacceptancebill", dynamicObjects, OperateOption.create());
        if(operationResult.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。",
                    "PayAcceptanceBillListPlugin_3", "tmc-ifm-formplugin", new Object[0]));
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("退单失败。",
                    "PayAcceptanceBillListPlugin_4", "tmc-ifm-formplugin", new Object[0]));
        }
        // The list is refreshed after both success and failure so the shown statuses match
        // storage.
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    @Override
    protected List<Long> getSelectedIdList() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        // Returns null rather than an empty list, so every caller has to null-check; for example,
        // three selected rows give three Long ids in selection order.
        if (selectedRows.isEmpty()) {
            return null;
        } else {
            for (ListSelectedRow listSelectedRowValue : selectedRows) {
                idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
            return idList;
        }
    }


    /**
     * 退单
     */
    private void doRefuse(OperationResult operationResult) {
        if(!operationResult.isSuccess()){
            return;
        }
        List<Long> selectIds =  getSelectedIdList();
        if(null == selectIds) return;
        //是否可以退单 已退单或非暂存状态 的不可以
        QFilter filter = new QFilter("id", "in",selectIds);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("ifm_payacceptancebill", "billstatus,bizstatus", filters);
        // The first bill that fails a check shows a tip and ends the method, so one bad row blocks
        // the whole batch. The refused check comes first, so a bill that is refused and also not
        // in save status gets the "already refused" message.
        for(int i=0;i<dynamicObjects.size();i++){
            String billStatus = dynamicObjects.get(i).getString("billstatus");
            String bizStatus = dynamicObjects.get(i).getString("bizstatus");
            if (bizStatus.equals(PayAcceptBizStatusEnum.REFUSED.getValue())){
               this.getView().showTipNotification(ResManager.loadKDString("已退单的单据无法再次退单。",
                       "PayAcceptanceBillEdit_2", "tmc-ifm-formplugin", new Object[0]));
               return;
            }
            if(!billStatus.equals(BillStatusEnum.SAVE.getValue())){
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能退单。",
                        "PayAcceptanceBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
                return;
            }
        }
        // The reason form opens modally and only after all rows pass; its "tblrefuse" callback
        // leads to refuseBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_payacceptance_back");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this,"tblrefuse");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
}
