/*
 * Fills the interest detail entry of a batch interest form from the serialized interest result
 * stored on one batch entry row.
 */
package kd.tmc.ifm.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量利息单公共处理
 */
public class BatchIntHelper {

    private static final String DETAIL_ENTRY = "intdetailentry";

    /**
     * 在利息明细分录中展示批量单分录行的计息明细（分录行 intdetail_tag 中的利息计算结果）
     */
    public static void loanIntDetailInfo(DynamicObject entry, AbstractFormPlugin plugin, IDataModel model) {
        // Clearing first means that a row with no stored result shows an empty grid instead of the
        // previous row's lines.
        model.deleteEntryData(DETAIL_ENTRY);
        String intDetail = entry.getString("intdetail_tag");
        if (EmptyUtil.isNoEmpty(intDetail)) {
            // intdetail_tag holds an IntBillInfo as JSON, the type that callBankInt returns; each
            // detail becomes one grid row.
            IntBillInfo intBill = JSON.parseObject(intDetail, IntBillInfo.class);
            TableValueSetter setter = new TableValueSetter("detailbegindate", "detailenddate", "detailprinciple",
                    "detailrate", "detailamount");
            for (IntBillDetailInfo detail : intBill.getDetails()) {
                setter.addRow(detail.getBeginDate(), detail.getEndDate(), detail.getPrinciple(), detail.getRate(),
                        detail.getAmount());
            }
            // The rows are created in one batch call from the setter, in the order of the details.
            model.batchCreateNewEntryRow(DETAIL_ENTRY, setter);
        }
        // The view is refreshed even when nothing was added, so the cleared grid is displayed.
        plugin.getView().updateView(DETAIL_ENTRY);
    }
}
