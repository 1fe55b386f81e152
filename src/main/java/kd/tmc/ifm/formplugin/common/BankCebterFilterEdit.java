/*
 * Links the creditor fields to the chosen settlement center and limits the center picker to
 * centers the user has permission for. Picking a center sets the creditor type and copies the
 * center's id, name and org into the creditor fields. Clearing the center zeroes the creditor id
 * and clears its text. After a successful "innerdetail" operation it opens inner transaction
 * details for the current bill.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.TransDetailHelper;

public class BankCebterFilterEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit settleCenter = this.getControl("settlecenter");
        // Registered without a null check, so the form must contain a "settlecenter" base-data
        // field.
        settleCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (field){
            case "settlecenter":
                DynamicObject settlecenter = (DynamicObject) changeData.getNewValue();
                // The creditor type is set to settlement center on every change, including when
                // the center is cleared.
                getModel().setValue("creditortype", "settlecenter");
                if (settlecenter != null) {
                    getModel().setValue("creditor", settlecenter.getLong("id"));
                    getModel().setValue("textcreditor", settlecenter.get("name"));
                    getModel().setValue("creditorg", settlecenter.getDynamicObject("org").getLong("id"));
                } else {
                    // Clearing writes 0 as the creditor id and null as its text; creditorg keeps
                    // whatever value it had.
                    getModel().setValue("creditor", 0L);
                    getModel().setValue("textcreditor", null);
                }
                break;
            default: break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        switch (field){
            case "settlecenter":
                initSettleCenterFilter(evt);
                break;
            default: break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed operation result skips any follow-up view.
        if(operationResult==null || !operationResult.isSuccess()){
            return;
        }
        // The current bill's primary key becomes the single id for the detail view. The entity
        // name is read from the model, so the same plugin serves several bill types.
        List<Long> billIds = Collections.singletonList((Long)this.getModel().getDataEntity().getPkValue());
        switch (args.getOperateKey()) {
            case "innerdetail":
                TransDetailHelper.showInnerDetails(this.getView(), getModel().getDataEntityType().getName(), billIds);
                break;
            default: break;
        }
    }

    private void initSettleCenterFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        String appid = this.getView().getFormShowParameter().getAppId();
        // The form must be opened with an "entity" custom parameter, which is passed with the app
        // id and a fixed permission item to get the authorized center ids.
        Set<Long> bankIds = SettleCenterHelper.hasPermissionSettleCenter(appid, this.getView().getFormShowParameter().getCustomParams().get("entity").toString(), "47156aff000000ac");
        // Adding the ids as an "in" filter on the picker's list means only those centers can be
        // chosen.
        QFilter filter = new QFilter("id", QCP.in, bankIds);
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
    
  
}
