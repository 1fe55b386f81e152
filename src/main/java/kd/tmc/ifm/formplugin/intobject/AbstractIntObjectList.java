/*
 * Base list plugin for interest objects. setFilter limits the list to the subclass's business
 * type. A successful batchnew operation opens the subclass's batch creation form in a new tab with
 * a close callback, and closedCallBack refreshes the list when that form returns data.
 */
package kd.tmc.ifm.formplugin.intobject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 计息对象列表插件基类：按计息对象类型过滤，批量新增打开批量创建界面
 */
public abstract class AbstractIntObjectList extends AbstractTmcListPlugin {

    /**
     * 当前列表的计息对象类型
     */
    public abstract String getBizType();

    /**
     * 计息对象批量创建的实体标识
     */
    public abstract String getBatchEntityName();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Each subclass list shows only interest objects whose biztype equals its own code.
        e.getQFilters().add(new QFilter("biztype", "=", this.getBizType()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The batch form opens only after the batchnew operation succeeds; any other operation key
        // is ignored.
        if (StringUtils.equals("batchnew", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(this.getBatchEntityName());
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The action id batchnew routes the batch form's close event back to this plugin's
            // closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "batchnew"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 批量创建保存后返回时刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing the batch form without return data leaves the list as it is, with no refresh.
        if (StringUtils.equals("batchnew", e.getActionId()) && EmptyUtil.isNoEmpty(e.getReturnData())) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }
}
