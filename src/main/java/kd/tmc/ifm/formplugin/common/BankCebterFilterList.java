/*
 * Limits settlement-center bill lists to the centers the user is authorized for. setFilter builds
 * the main list condition: creditor type is settlement center, settle status is present for every
 * entity except ifm_bizdealbill, and the center is among the authorized ids. It skips all of this
 * when the user already filters on the center field. The F7 and filter-column hooks narrow center
 * choices to the same ids. Subclasses can move the restriction to another field by overriding
 * getBankCenterField.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.ifm.helper.TransDetailHelper;

public class BankCebterFilterList extends AbstractTmcListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The F7 picker for any field under the settlecenter reference is limited to authorized
        // ids, and this happens even when the set is empty.
        if (args.getFieldName().startsWith("settlecenter.")) {
            QFilter filter = new QFilter("id", QCP.in, this.getAuthorizedBankCenterIds());
            args.getQfilters().add(filter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (args.getFieldName().startsWith("settlecenter.")) {
            Set<Long> bankIds = this.getAuthorizedBankCenterIds();
            // Unlike the F7 hook, the column filter adds the restriction only when at least one id
            // exists.
            if (EmptyUtil.isNoEmpty(bankIds)) {
                QFilter filter = new QFilter("id", QCP.in, bankIds);
                args.getQFilters().add(filter);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter filter = new QFilter("creditortype", QCP.equals, CreditorTypeEnum.SETTLECENTER.getValue());
        if (!"ifm_bizdealbill".equals(getDataEntityName())) {
            filter = filter.and(QFilter.isNotNull("settlestatus"));
        }
        List<QFilter> filters = e.getQFilters();
        // If any existing filter already targets the center field, the method returns before
        // adding anything, so the creditor-type and settle-status conditions are not added either.
        for (QFilter fi : filters) {
            if (fi.getProperty().equals(this.getBankCenterField())) {
                return;
            }
        }
        // The loop walks backwards so that removing an entry does not shift and skip the next one.
        // Every "lendernature" filter is removed before the center condition is added.
        for(int index = filters.size() - 1; index >= 0; --index) {
            QFilter fi = filters.get(index);
            if (fi.getProperty().equals("lendernature")) {
                filters.remove(fi);
            }
        }
        Set<Long> bankIds = this.getAuthorizedBankCenterIds();
        // With no authorized ids, the "in" condition matches no row.
        filter = filter.and(new QFilter(this.getBankCenterField(), QCP.in, bankIds));
        e.getQFilters().add(filter);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "innerdetail":
                BillList billList = this.getControl("billlistap");
                String entityName = billList.getEntityType().getName();
                // The list's entity name and the selected row ids feed the inner-detail view.
                TransDetailHelper.showInnerDetails(this.getView(), entityName, this.getSelectedIdList());
                break;
            default:
                break;
        }
    }


    /**
     * Subclasses return another field path here, which changes both the early-exit check and the
     * "in" condition in setFilter.
     */
    protected String getBankCenterField() {
        return "settlecenter.id";
    }

    private Set<Long> getAuthorizedBankCenterIds() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Without an app id, this returns an empty set, which leaves the column filters unrestricted
        // and the list empty.
        return EmptyUtil.isNoEmpty(appId) ? SettleCenterHelper.hasPermissionSettleCenter(appId, this.getDataEntityName(), this.getPermissionItem()) : Collections.emptySet();
    }
}
