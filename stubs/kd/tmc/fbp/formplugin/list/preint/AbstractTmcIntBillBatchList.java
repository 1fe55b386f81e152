// Replacement of the common treasury layer: the list of batch interest bills. "new" opens the navigation form and,
// on its return, a new batch bill with the result as "navparam"; "trackup" and "trackdown" list what the selected
// bills come from and what they produced.
package kd.tmc.fbp.formplugin.list.preint;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public abstract class AbstractTmcIntBillBatchList extends AbstractTmcListPlugin {
    private static final String NAV_CALLBACK = "navaddnew";
    private static final String BILL_CALLBACK = "batchbill";

    protected abstract TmcIntBillListParam getIntBillListParam();

    protected abstract List<Long> getTrackUpEntityIds(DynamicObject[] batchBills);

    protected abstract List<Long> getTrackDownEntityIds(DynamicObject[] batchBills);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        TmcIntBillListParam param = getIntBillListParam();
        if ("new".equals(key)) {
            args.setCancel(true);
            FormShowParameter nav = new FormShowParameter();
            nav.setFormId(param.getNavAddNewFormId());
            nav.getOpenStyle().setShowType(ShowType.Modal);
            nav.setCloseCallBack(new CloseCallBack(this, NAV_CALLBACK));
            getView().showForm(nav);
        } else if ("trackup".equals(key) || "trackdown".equals(key)) {
            args.setCancel(true);
            List<Long> ids = getSelectedIdList();
            if (ids.isEmpty()) {
                return;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(getView().getEntityId(), "id,entry.intobject,entry.intbillid",
                    new QFilter("id", "in", ids).toArray());
            boolean up = "trackup".equals(key);
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(up ? param.getTrackUpEntityName() : param.getTrackDownEntityName());
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
                    up ? getTrackUpEntityIds(bills) : getTrackDownEntityIds(bills)));
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(list);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (NAV_CALLBACK.equals(evt.getActionId()) && evt.getReturnData() != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getView().getEntityId());
            bill.setStatus(OperationStatus.ADDNEW);
            bill.setCustomParam("navparam", evt.getReturnData());
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setCloseCallBack(new CloseCallBack(this, BILL_CALLBACK));
            getView().showForm(bill);
        } else if (BILL_CALLBACK.equals(evt.getActionId())) {
            ((kd.bos.list.IListView) getView()).refresh();
        }
    }
}
