/*
 * Navigation plugin for adding bank interest settlements. It tells the shared navigation base to
 * use settlement mode, supplies the settlement tip messages, and supplies the "currentint"
 * business type. An object's settlement starts the day after its last settlement date. Candidates
 * are objects whose last settlement date is before the chosen end date and that are not already in
 * the calling batch.
 */
package kd.tmc.ifm.formplugin.bankint.settle;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.bankint.AbstractBankIntNavigatePlugin;

public class BankIntNavAddNewPlugin extends AbstractBankIntNavigatePlugin {

    @Override
    protected boolean isPreInt() {
        return false;
    }

    @Override
    protected Date getStartDate(DynamicObject intObject) {
        // If the last settlement date is the 20th of a month, settlement starts on the 21st.
        return DateUtils.getNextDay(
                intObject.getDate("lastintdate"), 1);
    }

    @Override
    protected void addExtendFilter(QFilter qFilter) {
        Date endDate = (Date)getModel().getValue("endintdate");
        // Objects already settled up to the end date, or beyond it, are left out.
        qFilter.and(new QFilter("lastintdate", "<", endDate));

        // Objects already in the calling batch (loanIds) are excluded so they cannot be added again.
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
    }

    @Override
    protected String getNoIntTip() {
        return ResManager.loadKDString("没有可结息的数据。", "NavAddNewPlugin_0", "tmc-ifm-formplugin");
    }

    @Override
    protected String getExistIntBillTip(String intObjectNumber) {
        // The object number is passed as an argument to loadKDString, not through String.format.
        return ResManager.loadKDString("存在%s正在处理的结息操作，请先完成后再操作。", "NavAddNewPlugin_2", "tmc-ifm-formplugin"
                , intObjectNumber);
    }

    @Override
    protected String getBizType() {
        return "currentint";
    }
}
