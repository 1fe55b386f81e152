/*
 * Navigation plugin for adding bank interest accruals. It tells the shared navigation base to use
 * accrual mode, supplies the accrual tip messages, and supplies the "preint" business type. An
 * object's accrual starts the day after its last accrual date, or the day after its last
 * settlement date if it has never been accrued. The candidate filter keeps objects whose relevant
 * date is before the chosen end date and that are not already in the calling batch.
 */
package kd.tmc.ifm.formplugin.bankint.preint;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.bankint.AbstractBankIntNavigatePlugin;

public class BankPreIntNavAddNewPlugin  extends AbstractBankIntNavigatePlugin {

    @Override
    protected boolean isPreInt() {
        return true;
    }

    @Override
    protected Date getStartDate(DynamicObject intObject) {
        Date lastPreIntDate = intObject.getDate("lastpreintdate");
        // An object that has never been accrued has no last accrual date, so it falls back to its
        // last settlement date.
        if (EmptyUtil.isEmpty(lastPreIntDate)) {
            lastPreIntDate = intObject.getDate("lastintdate");
        }
        // For example, if the last accrual was on the 10th of a month, accrual starts on the 11th.
        return DateUtils.getNextDay(lastPreIntDate, 1);
    }

    @Override
    protected void addExtendFilter(QFilter qFilter) {
        Date endDate = (Date)getModel().getValue("endintdate");
        // Each object is tested on one date: the last accrual date when it has one, otherwise the
        // last settlement date. It stays a candidate only if that date is before the end date.
        QFilter preIntDateFilter = QFilter.isNotNull("lastpreintdate")
                .and(new QFilter("lastpreintdate", "<", endDate))
                .or(QFilter.isNull("lastpreintdate")
                        .and(new QFilter("lastintdate", "<", endDate)));
        qFilter.and(preIntDateFilter);

        // loanIds holds the interest object ids of the rows already in the calling batch, which
        // the batch edit plugin sends. Excluding them stops the same object from being added
        // twice.
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
    }

    @Override
    protected String getNoIntTip() {
        return ResManager.loadKDString("没有可预提的数据。", "PreIntBillNavAddNewPlugin_0", "tmc-ifm-formplugin");
    }

    @Override
    protected String getExistIntBillTip(String intObjectNumber) {
        return String.format(ResManager.loadKDString("存在%s正在处理的预提操作，请先完成后再操作。", "BankPreIntNavAddNewPlugin_0", "tmc-ifm-formplugin")
                , intObjectNumber);
    }

    @Override
    protected String getBizType() {
        return "preint";
    }
}
