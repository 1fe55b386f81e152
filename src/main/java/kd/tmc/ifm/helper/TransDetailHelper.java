/*
 * Opens the ifm_transdetail list filtered to rows whose source bill type is the given entity and
 * whose source bill id is among the given ids, or shows a tip instead when no such row exists.
 */
package kd.tmc.ifm.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 内部交易明细查看
 */
public class TransDetailHelper {

    /**
     * 打开单据生成的内部交易明细列表，没有明细时提示
     */
    public static void showInnerDetails(IFormView view, String entityName, List<Long> billIds) {
        QFilter filter = new QFilter("sourcebilltype", "=", entityName).and(new QFilter("sourcebillid", "in", billIds));
        // The existence check uses the same filter the list later gets, so the tip takes the place
        // of an empty list.
        if (!QueryServiceHelper.exists("ifm_transdetail", filter.toArray())) {
            view.showTipNotification(ResManager.loadKDString("没有内部交易明细。", "TransDetailHelper_0", "tmc-ifm-formplugin"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ifm_transdetail");
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
