/*
 * Shapes the account balance list's filters and drill-down. When the company or account filter is
 * set, the chosen settle-center values from the "accountbank.bank.name" common filter are stored
 * in the page cache as comma-joined ids. addQfilter then reads them, removes them and turns them
 * into a company or account restriction. The same addQfilter builds the extra conditions for both
 * applied filters and F7 pick lists. The "transdetail" operation opens the transaction detail list
 * for the focused balance row, passing its company, account, currency, settle center and date as
 * custom parameters.
 */
package kd.tmc.ifm.formplugin.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class AccountBalanceList extends AbstractTmcListPlugin {

    /**
     * Page-cache key for the comma-joined settle-center ids; written in filterColumnSetFilter and
     * removed by addQfilter or companyFilter once read, so each cached selection is used at most
     * once.
     */
    private static final String BANKID = "bankid";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // Every common filter on a company field starts with no default value, so no company
            // is preselected.
            if(fieldName.startsWith("company")){
                commonFilter.setDefaultValue("");
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 缓存已选的结算中心,供公司和账户过滤使用
        String fieldName = args.getFieldName();
        // Only these two filters depend on the settle-center choice, so the cache is refreshed
        // just before addQfilter reads it below. Example: selected values 101 and 102 are cached
        // as "101,102". Duplicates collapse because they pass through a Set first.
        if ("company.name".equals(fieldName) || "accountbank.name".equals(fieldName)) {
            List<Object> commonFilterValue = ((FilterColumnSetFilterEvent) args).getCommonFilterValue("accountbank.bank.name");
            if(EmptyUtil.isEmpty(commonFilterValue)){
                this.getPageCache().remove(BANKID);
            }else {
                this.getPageCache().put(BANKID, String.join(",", commonFilterValue.stream().map(String::valueOf).collect(Collectors.toSet())));
            }
        }
        // addQfilter returns null for fields it does not handle, and that value is added here as
        // is.
        args.getQFilters().add(addQfilter(fieldName));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // F7 pick lists get the same restrictions as the applied filter, so the choices match what
        // the list would show.
        args.getQfilters().add(addQfilter(fieldName));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "transdetail": // 跳转到交易明细列表
                IListView listview = (IListView) this.getView();
                // Reloads the focused row with only the fields the detail list needs.
                DynamicObject accountBalance = TmcDataServiceHelper.loadSingle(listview.getFocusRowPkId(), "ifm_accountbalance",
                        "company,accountbank,bank,currency,bizdate");
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("ifm_transdetail");
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> customParams = showParameter.getCustomParams();
                // 按公司、账户、币种、结算中心联查交易明细
                DynamicObject company = accountBalance.getDynamicObject("company");
                // Each reference is passed as its primary key, or null when it is not set on the
                // balance row.
                customParams.put("company", company != null ? company.getPkValue() : null);
                DynamicObject accountBank = accountBalance.getDynamicObject("accountbank");
                customParams.put("accountbank", accountBank != null ? accountBank.getPkValue() : null);
                DynamicObject currency = accountBalance.getDynamicObject("currency");
                customParams.put("currency", currency != null ? currency.getPkValue() : null);
                DynamicObject bank = accountBalance.getDynamicObject("bank");
                customParams.put("bank", bank != null ? bank.getPkValue() : null);
                // 带上日期参数
                customParams.put("bizdate", accountBalance.getDate("bizdate"));
                this.getView().showForm(showParameter);
                break;
        }
    }

    private QFilter addQfilter(String fieldName) {
        QFilter filter = null;
        // Checked first because "accountbank.bankaccountnumber" also starts with
        // "accountbank.bank". That field is excluded here and falls through to no filter.
        if (fieldName.startsWith("accountbank.bank") && !"accountbank.bankaccountnumber".equals(fieldName)) {
            filter = bankFilter();
        } else if(fieldName.startsWith("company")){
            filter = companyFilter();
        } else if(fieldName.startsWith("accountbank.id")||fieldName.startsWith("accountbank.name")){
            String bankid = this.getPageCache().get(BANKID);
            filter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
            if(EmptyUtil.isNoEmpty(bankid)){
                this.getPageCache().remove(BANKID);
                Set<Long> bankIds = Arrays.stream(bankid.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                filter.and(new QFilter("bank", "in", bankIds));
            }
        }
        return filter;
    }

    private QFilter bankFilter() {
        // 只显示已授权的结算中心
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters(this.getView().getFormShowParameter().getAppId(), "ifm_accountbalance", "47150e89000000ac");
        // Null entries are dropped, and each remaining settle center contributes its primary key
        // to the "id in" condition.
        Set<Object> settleIds = settleCenters.parallelStream().filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        return new QFilter("id", "in", settleIds);
    }

    /**
     * Returns null when no settle center is cached, so the company filter is left unrestricted.
     */
    private QFilter companyFilter() {
        String bankid = this.getPageCache().get(BANKID);
        if(EmptyUtil.isNoEmpty(bankid)){
            this.getPageCache().remove(BANKID);
            Set<Long> bankIds = Arrays.stream(bankid.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            // Finds inner accounts whose finorg is one of the cached settle centers. The companies
            // owning those accounts become the allowed company ids.
            Map<Object, DynamicObject> innerBank = TmcDataServiceHelper.loadFromCache("ifm_inneracct", "company", new QFilter[]{new QFilter("finorg", "in", bankIds)});
            Set<Object> companys = innerBank.values().parallelStream().map(o -> o.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
            return new QFilter("id", "in", companys);
        }
        return null;
    }

}
