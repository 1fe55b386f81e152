/*
 * Builds the repayment bill's summary text and opens loan bills linked from the "loans" entry
 * grid. After data loads it shows or hides the interest-calculation panel by the "iscallint" flag,
 * then fills the summary. A later change of "bizdate" rebuilds the summary through the same
 * setSummary path. setSummary leaves any summary that already has a value in the current locale
 * untouched, so a typed or saved summary is kept through both triggers.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class BizDealRepayEdit extends AbstractTmcBillEdit implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from the layout, so the hyperlink listener is registered only
        // when the control is found.
        EntryGrid loans = this.getControl("loans");
        if (loans != null) {
            loans.addHyperClickListener(this);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // Only the first entry of the change set is read; a cleared date arrives as null and
        // setSummary then returns without change.
        ChangeData changeData = e.getChangeSet()[0];
        Object value = changeData.getNewValue();
        switch (fieldName) {
            case "bizdate":
                DynamicObject billDyn = this.getModel().getDataEntity();
                Date bizDate = (Date) value;
                setSummary(billDyn, bizDate);
                break;
        }
    }

    public void afterLoadData(EventObject e) {
        DynamicObject billDyn = this.getModel().getDataEntity();
        boolean isCallInt = billDyn.getBoolean("iscallint");
        setInterestEntryShowOrNot(isCallInt);
        Date bizdate = billDyn.getDate("bizdate");
        setSummary(billDyn, bizdate);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("loan_loanbill".equals(fieldName)) {
            hyper2LoanBill(evt);
        }
    }

    private void hyper2LoanBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // A row index of -1 means no row was clicked, so nothing happens.
        if (rowIndex > -1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("loans", rowIndex);
            DynamicObject loanBill = entryRowEntity.getDynamicObject("loan_loanbill");
            // An empty loan bill on the row shows a resource-loaded tip notification instead of
            // opening a form.
            if (EmptyUtil.isNoEmpty(loanBill)) {
                BillShowParameter parameter = new BillShowParameter();
                // The linked loan bill opens read-only in a new main tab, keyed by its id.
                parameter.setFormId("cfm_loanbill_b_l");
                parameter.setPkId(loanBill.getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "BizDealRepayEdit_2", "tmc-ifm-formplugin", new Object[0]));
            }
        }
    }
    
    private void setInterestEntryShowOrNot(Boolean showFlag) {
        getView().setVisible(showFlag, new String[]{"fs_interestcal"});
    }

    private void setSummary(DynamicObject billDyn, Date bizDate) {
        if (bizDate == null) {
            return;
        }
        OrmLocaleValue  localVal = (OrmLocaleValue) this.getModel().getValue("summary");
        // A summary that is already filled in the current locale ends the method, so the text is
        // generated only into an empty summary.
        if (EmptyUtil.isNoEmpty(localVal) && EmptyUtil.isNoEmpty(localVal.getLocaleValue())) {
            return;
        }
        boolean isCallInt = billDyn.getBoolean("iscallint");
        // The base template takes seven arguments in order: contract bill number, year, month,
        // day, currency name, currency sign and repayment amount. The amount is rounded half-up to
        // the currency's amount precision, so 1234.565 at precision 2 becomes 1234.57.
        String tmp = ResManager.loadKDString("合同单据号%1$s %2$d年%3$d月%4$d日还款%5$s%6$s%7$s", "BizDealRepayEdit_0", "tmc-ifm-formplugin", new Object[0]);
        String summary = String.format(tmp, this.getModel().getValue("contractbillno"), DateUtils.getYear(bizDate), DateUtils.getMonth(bizDate), DateUtils.getDay(bizDate), billDyn.getString("currency.name"), billDyn.getString("currency.sign"), billDyn.getBigDecimal("repayamount").setScale(billDyn.getInt("currency.amtprecision"), BigDecimal.ROUND_HALF_UP));
        // When interest is charged, a ten-argument template replaces the base text, appending
        // currency name, sign and the actual interest, rounded the same way.
        if (isCallInt) {
            tmp = ResManager.loadKDString("合同单据号%1$s %2$d年%3$d月%4$d日还款%5$s%6$s%7$s付息%8$s%9$s%10$s", "BizDealRepayEdit_1", "tmc-ifm-formplugin", new Object[0]);
            summary = String.format(tmp, this.getModel().getValue("contractbillno"), DateUtils.getYear(bizDate), DateUtils.getMonth(bizDate), DateUtils.getDay(bizDate), billDyn.getString("currency.name"), billDyn.getString("currency.sign"), billDyn.getBigDecimal("repayamount").setScale(billDyn.getInt("currency.amtprecision"), BigDecimal.ROUND_HALF_UP), billDyn.getString("currency.name"), billDyn.getString("currency.sign"), billDyn.getBigDecimal("actinterest").setScale(billDyn.getInt("currency.amtprecision"), BigDecimal.ROUND_HALF_UP));
        }
        this.getModel().setValue("summary", summary);
    }
}
