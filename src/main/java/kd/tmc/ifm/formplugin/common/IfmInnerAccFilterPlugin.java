/*
 * Sets up the filters for an inner-account transaction list and restricts its rows. It pre-fills
 * common filters from custom parameters sent by the opener. It also builds combo items for the
 * bank filter from authorized settlement centers and for the account filter from inner accounts
 * that are not closed. setColFilters adds the same conditions to the column-filter and F7 hooks,
 * so both offer the same candidates. setFilter limits every list query to inner accounts held at
 * registered settlement centers the user is authorized for.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

public class IfmInnerAccFilterPlugin extends AbstractTmcBillBaseList {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Each of company, bank, accountbank and bizdate is optional and is used as a default only
        // when it is not empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent arg = args.getFilterContainerInitEvent();
        for (FilterColumn filter : arg.getCommonFilterColumns()) {
            CommonFilterColumn filterCol = (CommonFilterColumn) filter;
            String fieldName = filterCol.getFieldName();
            // Columns are matched by prefix, so any company sub-field column receives the same
            // default.
            if (fieldName.startsWith("company")) {
                if(EmptyUtil.isNoEmpty(customParams.get("company"))) {
                    filter.setDefaultValue(String.valueOf(customParams.get("company")));
                }
            }else if (fieldName.startsWith("bank.")) {
                bankFilters(filterCol, customParams.get("bank"));
            } else if (fieldName.startsWith("accountbank.")) {
                accountBankFilters(filterCol, customParams.get("accountbank"));
            } else if (fieldName.startsWith("bizdate")) {
                if(EmptyUtil.isNoEmpty(customParams.get("bizdate"))){
                    // The date parameter must be a yyyy-MM-dd string. If it is today, the preset
                    // value "13" is used. Otherwise the default is a range from that date to the
                    // same date, such as 2-to-2 of one day.
                    String selDate = (String)customParams.get("bizdate");
                    boolean isSameDay = DateUtils.isSameDay(DateUtils.stringToDate(selDate, "yyyy-MM-dd"),DateUtils.getCurrentDate());
                    if(isSameDay) {
                        filter.setDefaultValue("13");
                    } else {
                        filter.setDefaultValues(Arrays.asList(selDate, selDate));
                    }
                }

            }
        }

    }

    private void accountBankFilters(CommonFilterColumn filterCol, Object defVal) {
        // Combo items come from am_accountbank rows that are inner accounts and whose status is
        // not closed.
        QFilter innerAccQFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        QFilter statusQFilter = new QFilter("acctstatus", QCP.not_equals, BankAcctStatusEnum.CLOSED.getValue());
        DynamicObjectCollection innerAccountColl = QueryServiceHelper.query("am_accountbank","id,name,bankaccountnumber", new QFilter[]{innerAccQFilter, statusQFilter});
        filterCol.setComboItems(initAccItemsList(innerAccountColl));
        if (EmptyUtil.isNoEmpty(defVal)) {
            filterCol.setDefaultValue(String.valueOf(defVal));
        }
    }

    private void bankFilters(CommonFilterColumn filterCol, Object defVal) {

        // Centers are those authorized for the ifm app on ifm_transdetail under a fixed permission
        // item. Null entries are dropped and the rest are sorted by id, so the item order is
        // stable between loads.
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters("ifm", "ifm_transdetail", "47150e89000000ac");
        List<DynamicObject> settleCenterList = settleCenters.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(e -> e.getLong("id")))
                .collect(Collectors.toList());

        filterCol.setComboItems(initBankItemsList(settleCenterList));
        if (EmptyUtil.isNoEmpty(defVal)) {
            filterCol.setDefaultValue(String.valueOf(defVal));
        }

    }

    private List<ComboItem> initBankItemsList(List<DynamicObject> settleCenters) {
        // Each item shows the center's name and carries its id as a string; an empty or null list
        // gives no items.
        List<ComboItem> sCItems = new ArrayList<>(10);

        if (!CollectionUtils.isEmpty(settleCenters)) {
            for (DynamicObject settleCenter : settleCenters) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(settleCenter.getString("name")));
                item.setValue(settleCenter.getString("id"));
                sCItems.add(item);
            }
        }

        return sCItems;
    }

    private List<ComboItem> initAccItemsList(List<DynamicObject> innerAccounts) {
        List<ComboItem> accItems = new ArrayList<>(10);

        if (!CollectionUtils.isEmpty(innerAccounts)) {
            for (DynamicObject innerAccount : innerAccounts) {
                ComboItem item = new ComboItem();
                // Account items show the bank account number as caption, with the id as value.
                item.setCaption(new LocaleString(innerAccount.getString("bankaccountnumber")));
                item.setValue(innerAccount.getString("id"));
                accItems.add(item);
            }
        }

        return accItems;
    }
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The event source is assumed to be a CommonFilterColumn so its field name can be read.
        CommonFilterColumn filterColumn = (CommonFilterColumn)args.getSource();
        setColFilters(filterColumn.getFieldName(), args.getQFilters());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        setColFilters(fieldName, args.getQfilters());
    }

    /**
     * The bank condition keeps only financial orgs of clearing-house type. The account condition
     * keeps inner accounts that are not closed, which matches the combo items built in
     * accountBankFilters.
     */
    private void setColFilters(String fieldName, List<QFilter> filters) {

        // 银行过滤为银企联账户体系下对应结算中心
        if (StringUtils.startsWith(fieldName, "bank.")) {
            QFilter innerAccQFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            filters.add(innerAccQFilter);
        }

        // 对象过滤为内部账户
        if (StringUtils.startsWith(fieldName, "accountbank.")) {
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
            innerAccQFilter.and(new QFilter("acctstatus", QCP.not_equals, BankAcctStatusEnum.CLOSED.getValue()));
            filters.add(innerAccQFilter);
        }

    }

    /**
     * 设置银行过滤为银企联账户体系下对应结算中心
     * 对象过滤为内部账户
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // 对象过滤为内部账户
        qFilters.add(new QFilter("accountbank.acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()));

        // 银行过滤为银企联账户体系下对应结算中心
        String appId = this.getView().getFormShowParameter().getAppId();
        // Ids are the registered settlement centers authorized to the current user in this app for
        // ifm_transdetail, under the same permission item used for the bank combo items.
        List<Long> ids = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(Long.valueOf(RequestContext.get().getUserId()),
                appId, "ifm_transdetail", "47150e89000000ac");
        // This condition is added on every query, together with the inner-account condition, so
        // the list never shows rows outside these centers.
        qFilters.add(new QFilter("bank.id", "in", ids));

    }
}
