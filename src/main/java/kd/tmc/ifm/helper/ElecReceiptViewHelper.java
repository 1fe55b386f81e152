/*
 * Opens electronic receipts linked to bills in a modal preview. The two show methods query receipt
 * numbers from the bank receipt table or the inner receipt table by source bill. openElecView then
 * removes blanks and duplicates and either shows a tip when no numbers are left or passes them to
 * the preview form.
 */
package kd.tmc.ifm.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单查看：按回单编号打开回单预览
 */
public class ElecReceiptViewHelper {

    /** 回单预览页面 */
    public static final String PREVIEW_FORM = "ifm_elecreceipt_preview";

    /**
     * 打开回单预览，没有回单编号时提示
     */
    public static void openElecView(List<String> receiptNos, IFormView view) {
        // Blank entries and duplicates are removed while the first-seen order is kept; a null list
        // stays null for the check below.
        List<String> nos = receiptNos == null ? null
                : receiptNos.stream().filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        // An empty or null list shows a tip and does not open an empty preview.
        if (EmptyUtil.isEmpty(nos)) {
            view.showTipNotification(ResManager.loadKDString("没有电子回单。", "ElecReceiptViewHelper_0", "tmc-ifm-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PREVIEW_FORM);
        // The preview receives the cleaned list of numbers as the receiptnos custom parameter.
        parameter.setCustomParam("receiptnos", nos);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 银企电子回单：单据生成的银行回单
     */
    public static void showElecReceiptBank(String entityName, List<Long> billIds, IFormView view) {
        // Bank receipts must match the entity name as source bill type as well as one of the ids,
        // whereas inner receipts below match on id only.
        openElecView(getReceiptNos("bei_elecreceipt", new QFilter("sourcebilltype", "=", entityName)
                .and(new QFilter("sourcebillid", "in", billIds))), view);
    }

    /**
     * 内部电子回单：单据生成的内部回单
     */
    public static void showElecReceiptInner(List<Long> billIds, IFormView view) {
        openElecView(getReceiptNos("ifm_elecreceipt", new QFilter("sourcebillid", "in", billIds)), view);
    }

    private static List<String> getReceiptNos(String entity, QFilter filter) {
        // Results are sorted by receipt number and nulls are dropped; blank numbers are removed
        // later in openElecView.
        return QueryServiceHelper.query(entity, "receiptno", filter.toArray(), "receiptno").stream()
                .map(o -> o.getString("receiptno")).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
