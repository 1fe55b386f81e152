/*
 * List plugin for bank-account interest objects that supplies its batch-creation entity and
 * business type to the shared base list. It turns the result sent back from a batch-creation
 * window into a success message. After the trackinner operation, it opens the bank account behind
 * the first selected row in view mode on a new tab.
 */
package kd.tmc.ifm.formplugin.extintobject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.formplugin.intobject.AbstractIntObjectList;

/***
 * 银行账户计息对象列表插件
 */
public class ExtIntBeaObjectList extends AbstractIntObjectList {

    /**
     * 获取计息对象批量创建的实体标识
     * @return
     */
    @Override
    public String getBatchEntityName(){
        return "ifm_bankacctintbatch";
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
        // Only a return from the "batchnew" action that carries data is handled. "partsave" means
        // some objects already existed; any other value is shown as a plain save success.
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

    /**
     * afterdooperation
     * @param args 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        FormOperate formOperate=(FormOperate)args.getSource();
        String operateKey=formOperate.getOperateKey();
        if("trackinner".equals(operateKey)){
            Long selectedId = this.getSelectedId();
            // With no selected id there is nothing to open.
            if (EmptyUtil.isEmpty(selectedId)){
                return;
            }
            this.trackInnerAccountBase();
        }

    }

    /**
     * 跳转至银行账户详情
     */
    private void trackInnerAccountBase() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The first selected row's key is used to reload the record and read its intobject. That
        // intobject's primary key then loads the bd_accountbanks record that is shown.
        Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_bankacctintobject", "id,intobject", new QFilter[]{
                new QFilter("id", "=", id)
        });
        DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle(intObject.getDynamicObject("intobject").getPkValue(),"bd_accountbanks");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(bankAcct.getPkValue());
        showParameter.setFormId("bd_accountbanks");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取当前实体的计息对象类型
     * @return
     */
    @Override
    public String getBizType(){
        // Business type this list reports to the base class, the bank-account value of
        // IntObjectTypeEnum.
        return IntObjectTypeEnum.BANKACCT.getValue();
    }

}
