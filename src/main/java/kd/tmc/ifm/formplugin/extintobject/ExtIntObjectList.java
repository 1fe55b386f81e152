/*
 * List plugin for the external interest-object type. It names its own batch-creation entity,
 * reports batch-creation results the same way as the bank-account list, and shows only rows whose
 * datasource is "account".
 */
package kd.tmc.ifm.formplugin.extintobject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.formplugin.intobject.AbstractIntObjectList;

/**
 * 定期存款计息对象列表插件
 */
public class ExtIntObjectList extends AbstractIntObjectList {

    @Override
    public String getBizType(){
        return IntObjectTypeEnum.EXTERNAL.getValue();
    }

    @Override
    public String getBatchEntityName(){
        return "ifm_extintobjectbatch";
    }
    /**
     * listview callback
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A non-empty return from "batchnew" of "partsave" gives the partial-save message;
        // anything else gives the plain success message.
        if (StringUtils.equals(actionId, "batchnew") && EmptyUtil.isNoEmpty(returnData)){
            String saveFlag =  returnData.toString();
            if(StringUtils.equals(saveFlag,"partsave")){
                this.getView().showSuccessNotification(ResManager.loadKDString("已存在部分计息对象，未重复部分已保存启用。",
                        "ExtIntObjectList_0", "tmc-ifm-formplugin", new Object[0]));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "ExtIntObjectList_1", "tmc-ifm-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This condition is added after the superclass filters, so every row shown must also have
        // datasource "account".
        e.getQFilters().add(new QFilter("datasource", "=", "account"));
    }
}
