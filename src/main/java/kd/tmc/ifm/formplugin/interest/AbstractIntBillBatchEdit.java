/*
 * Base edit plugin for batch interest bills. On a new bill it copies the settlement center,
 * interest source and cutoff date from the navparam custom parameter into the header, then calls
 * the subclass to load entry rows. Links in the entry grid open either the single interest bill
 * behind a row or a read-only breakdown built from the row's intdetail_tag text. The entity name
 * from the subclass decides which bill form opens.
 */
package kd.tmc.ifm.formplugin.interest;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 利息单批量处理编辑插件基类：新增时按导航参数填写单头并加载利息明细，分录超链接
 */
public abstract class AbstractIntBillBatchEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        // Without this registration hyperLinkClick is never called for clicks in the entry grid.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 新增时按导航参数设置结算中心、利息来源和业务日期（计息截止日），再加载利息明细
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        // When the form opens without navparam the header fields stay unset, but loadIntDetail
        // still runs below.
        if (navParam != null) {
            this.getModel().setValue("settlecenter", navParam.get("settlecenter"));
            this.getModel().setValue("intsource", navParam.getString("intsource"));
            // The batch bill's business date is the navigation end-of-interest date, as a date
            // value.
            this.getModel().setValue("bizdate", navParam.getDate("endintdate"));
        }
        // It is called after the header values are set, so a subclass can read settlecenter,
        // intsource and bizdate from the model.
        this.loadIntDetail();
    }

    /**
     * 利息单号打开该行利息单（预提批量单为预提单），利息金额打开该行利息明细
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row is read first because both link fields use data from the same entry row.
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", evt.getRowIndex());
        if ("intdetailnum".equals(evt.getFieldName())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(entry.get("intbillid"));
            // The accrual batch entity opens accrual current-interest bills; every other batch
            // entity opens the regular current-interest bill form.
            bill.setFormId("ifm_intbill_batch_pre".equals(this.getEntityName()) ? "ifm_currentintbill_p" : "ifm_currentintbill");
            bill.setStatus(OperationStatus.EDIT);
            // The bill opens in a new main tab in edit status, keyed by the row's intbillid.
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bill);
        } else if ("interestamt".equals(evt.getFieldName())) {
            FormShowParameter detail = new FormShowParameter();
            // The modal form gets the row's serialized interest result as text together with the
            // currency primary key, and opens in view status.
            detail.getCustomParams().put("intdetail", entry.getString("intdetail_tag"));
            detail.getCustomParams().put("currency", entry.getDynamicObject("currency").getPkValue());
            detail.setFormId("ifm_intbill_detail");
            detail.setStatus(OperationStatus.VIEW);
            detail.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(detail);
        }
    }

    /**
     * 按导航参数加载利息明细分录
     */
    protected abstract void loadIntDetail();

    /**
     * 批量单实体标识
     */
    protected abstract String getEntityName();
}
