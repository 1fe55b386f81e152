/*
 * The settle-center filter columns of a bill list are limited to the settle centers the user is
 * authorized for, and their default is preset to the current organization's settle center unless
 * an isquerydefault value was passed in. The authorized set comes from getAuthorizedBankCenterIds,
 * which depends on the form's app id. For the innerdetail operation, selected rows are first
 * turned into interest-bill ids by getCurrentintbillIds. For the two batch entities, the entity
 * name is then swapped before TransDetailHelper shows the details.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * 结算中心过滤列表插件：预置当前组织的结算中心，参数控制是否预置
 */
public class SettleCenterFilterList extends AbstractTmcListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Any filter field whose name begins with settlecenter. gets an in filter on the
        // authorized ids, and that filter is added even when the set is empty.
        if (args.getFieldName().startsWith("settlecenter.")) {
            QFilter qFilter = new QFilter("id", "in", this.getAuthorizedBankCenterIds());
            args.getQfilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // A missing isquerydefault parameter falls back to an empty string, so the default is
        // preset only when EmptyUtil treats the passed value as empty.
        Object queryDefault = this.getView().getFormShowParameter().getCustomParams().getOrDefault("isquerydefault", "");
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();

            if (fieldName.startsWith("settlecenter.") && EmptyUtil.isEmpty(queryDefault)) {
                // The current request's organization is used; if no settle center is found for it,
                // the column keeps whatever default it already had.
                long currentOrgId = RequestContext.get().getOrgId();
                DynamicObject settleCenter = IfmSettleCenterHelper.getSettleFinByOrg(currentOrgId);
                if (null != settleCenter) {
                    commonFilter.setDefaultValue(settleCenter.getString("id"));
                }
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (args.getFieldName().startsWith("settlecenter.")) {
            Set<Long> bankIds = this.getAuthorizedBankCenterIds();
            // When the authorized set is empty, the column's filters are left unchanged.
            if(EmptyUtil.isNoEmpty(bankIds)) {
                QFilter authQfilter = new QFilter("id", "in", bankIds);
                // 过滤银行中心的主数据
                args.getQFilters().add(authQfilter);
            }
        }
    }

    /**
     * Returns the settle center ids allowed for this app, entity and permission item. Without an
     * app id it returns an empty set without checking permissions.
     */
    private Set<Long> getAuthorizedBankCenterIds() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNoEmpty(appId)) {
            return SettleCenterHelper.hasPermissionSettleCenter(appId, this.getDataEntityName(), this.getPermissionItem());
        }
        return Collections.emptySet();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "innerdetail":
                BillList billList = getControl("billlistap");
                String entityName = billList.getEntityType().getName();
                // The ids are resolved with the list's own entity name before the remapping below,
                // because getCurrentintbillIds queries that entity.
                List<Long> selectedIdList = getCurrentintbillIds(entityName);
                // For the two batch entities, only the name passed on is replaced; the ids are
                // already the entry.intbillid values taken from the batch rows.
                if("ifm_intbill_batch_current".equals(entityName)){
                    //批量活期结息
                    entityName = "ifm_currentintbill";
                }else if("ifm_intbill_batch_loan".equals(entityName)){
                    //批量公司借款结息，
                    entityName = "ifm_interestbill";
                }
                TransDetailHelper.showInnerDetails(getView(), entityName, selectedIdList);
                break;
            default:
                break;
        }
    }

    /**
     * For ifm_currentintbill or an empty selection, returns the selected ids unchanged. For any
     * other entity, it queries entry.intbillid of every entry of the selected bills, drops empty
     * values, keeps duplicates, and shows a tip when nothing remains. Example: two selected bills
     * with three entries in all, one lacking an intbillid, yield a list of two ids.
     */
    private List<Long> getCurrentintbillIds(String entityName) {
        List<Long> selectedIdList = getSelectedIdList();
        if(!EmptyUtil.isEmpty(selectedIdList) && !"ifm_currentintbill".equals(entityName)){
            DynamicObjectCollection currentBills = QueryServiceHelper.query(entityName, "entry.intbillid", new QFilter[]{new QFilter("id", "in", selectedIdList)});
            List<Long> intBillIds = currentBills.stream().filter(o->EmptyUtil.isNoEmpty(o.getLong("entry.intbillid")))
                    .map(o -> o.getLong("entry.intbillid"))
                    .collect(Collectors.toList());
            if(EmptyUtil.isEmpty(intBillIds)){
                this.getView().showTipNotification(IfmBizResource.getNoDetail());
            }
            return intBillIds;
        }

        return selectedIdList;
    }
}
