/*
 * Edit plugin for initial loan bills that keeps dependent fields consistent. It narrows F7 lookups
 * for account banks, settlement center and financial product to match values already on the bill.
 * It reacts to changes of org, financial product and settlement center by clearing or filling
 * related fields. On a new ifm_initbill it defaults the creditor to the current org's
 * clearinghouse and the product to the preset internal loan product. Imports are rejected when the
 * row's rate type or currency disagrees with the product; after import it re-derives the creditor
 * fields, loan terms and guarantee sub-entry fields. Several steps run only when the form id is
 * ifm_initbill.
 */
package kd.tmc.ifm.formplugin.init;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

/**
 * 初始化单据编辑表单插件
 */
public class InitBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * 系统预置内部贷款财务产品id
     */
    public static final Long INNER_LOAN_FIN_PRODUCT_ID = 1312902938536014848L;

    @Override
    public void registerListener(EventObject e) {
        // The accountbank, settlecenter and loadacctbank controls are used without a null check;
        // only finproduct is checked, since that control may be absent from the form.
        BasedataEdit loanAcctBank = this.getControl("accountbank");
        loanAcctBank.addBeforeF7SelectListener(this);
        BasedataEdit settleCenter = this.getControl("settlecenter");
        settleCenter.addBeforeF7SelectListener(this);
        BasedataEdit eLoanAcctbank = this.getControl("loadacctbank");
        eLoanAcctbank.addBeforeF7SelectListener(this);
        BasedataEdit finProduct = this.getControl("finproduct");
        if (finProduct != null) {
            finProduct.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the enabled state reflects the product already stored on the bill.
        setProductView();
        //默认设置为系统预置的内部贷款财务产品
        setDefaultFinProduct();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Both account bank fields share the same settlement-center and currency filter.
        switch (key) {
            case "accountbank":
            case "loadacctbank": {
                initLoanerAcctBankFilter(evt);
                break;
            }
            case "settlecenter": {
                settleCenterF7Evt(evt);
                break;
            }
            case "finproduct": {
                finproductF7Evt(evt);
                break;
            }
            default: break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        // The creditor default is applied only to new ifm_initbill bills.
        if ("ifm_initbill".equals(formId)){
            setDefaultCenter();
        }
    }

    /**
     * 财务产品f7
     *
     * @param evt : {@link BeforeF7SelectEvent}
     */
    private void finproductF7Evt(BeforeF7SelectEvent evt) {
        // A product can only be picked after a settlement center is chosen; otherwise an error is
        // shown and the F7 is cancelled.
        DynamicObject center = (DynamicObject)this.getModel().getValue("settlecenter");
        if (center == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "请先选择债权人。",
                            "IfmLoanContractBillEdit_0",
                            "tmc-ifm-formplugin"
                    )
            );
            evt.setCancel(true);
            return;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        Object pkValue = center.getPkValue();
        // Offers only enabled products that have a currency (id greater than 0) and belong to the
        // chosen settlement center.
        QFilter filter = new QFilter("enable", "=","1")
                .and(new QFilter("currency", ">", 0).and(new QFilter("center.id", "=", pkValue)));
        sp.getCustomParams().put("containDefault", "true");
        sp.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 债权人f7
     *
     * @param evt : {@link BeforeF7SelectEvent}
     */
    private void settleCenterF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        //过滤已注册且当前用户有权限的债权人
        List<Long> settleCenterIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(), TmcAppEnum.IFM.getValue(), "ifm_initbill", "47150e89000000ac");
        // Restricts the lookup to the ids returned for the current user, the IFM app and the
        // ifm_initbill entity.
        QFilter filter = new QFilter("id", "in", settleCenterIds);
        sp.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 设置账户银行f7过滤条件
     *
     * @param evt : {@link BeforeF7SelectEvent}
     */
    private void initLoanerAcctBankFilter(BeforeF7SelectEvent evt) {
        // Cancels the F7 until a settlement center and a currency are entered.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "settlecenter", "currency")) {
            evt.setCancel(true);
            return;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        //过滤条件
        QFilter filter = new QFilter("bank.id", "=",settleCenter.getPkValue());
        filter.and(new QFilter("currency.fbasedataid","=",currency.getPkValue()));
        sp.getListFilterParameter().getQFilters().add(filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Only the first change-set entry is read, which is the value of the header field that
        // changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case "org": {
                orgChgEvt();
                break;
            }
            case "finproduct": {
                finProductChgEvt((DynamicObject)newValue);
                break;
            }
            case "settlecenter": {
                settleCenterChgEvt((DynamicObject)newValue);
                break;
            }
            default: break;
        }
    }

    /**
     * 债权人变更事件
     *
     * @param settleCenter : {@link DynamicObject} 债权人
     */
    private void settleCenterChgEvt(DynamicObject settleCenter) {
        // Clearing the settlement center leaves the creditor fields as they were.
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            // The form id here comes from the data entity type name, while other methods take it
            // from the show parameter.
            String formId = this.getModel().getDataEntityType().getName();

			if ("ifm_initbill".equals(formId)){
				this.getModel().setValue("creditorg", settleCenter.getDynamicObject("org"));
				// creditor stores the center's id, textcreditor its name, and creditortype is
				// fixed to settlecenter.
				this.getModel().setValue("creditor", settleCenter.getLong("id"));
				this.getModel().setValue("textcreditor", settleCenter.get("name"));
				this.getModel().setValue("creditortype", "settlecenter");
			}
        }
    }

    private void finProductChgEvt(DynamicObject finproduct) {
        //清空账户银行
        this.getModel().setValue("accountbank", null);
        if (EmptyUtil.isNoEmpty(finproduct)) {
            String formId = this.getModel().getDataEntityType().getName();
            if (!"ifm_initbill".equals(formId)) {
                return;
            }
            this.getModel().setValue("basis", finproduct.getString("basis"));
            // The bill currency follows the product's currency.
            this.getModel().setValue("currency", finproduct.getDynamicObject("currency").getPkValue());
            String rateType = finproduct.getString("ratetype");
            boolean isFloatRate = InterestTypeEnum.FLOAT.getValue().equals(rateType);
            this.getModel().setValue("interesttype", rateType);
            // A float-rate product copies reference rate, sign and float points and clears the
            // fixed rate; otherwise productprice becomes the interest rate and the float fields
            // are cleared.
            if (isFloatRate) {
                this.getModel().setValue("referencerate", finproduct.getDynamicObject("referrate"));
                this.getModel().setValue("ratesign", finproduct.getString("ratesignbp"));
                this.getModel().setValue("ratefloatpoint", finproduct.getBigDecimal("ratefloatpoints"));
                this.getModel().setValue("interestrate", null);
                this.getView().setEnable(Boolean.TRUE, new String[] {"ratesign", "ratefloatpoint"});
            } else {
                this.getModel().setValue("interestrate", finproduct.get("productprice"));
                this.getModel().setValue("referencerate", null);
                this.getModel().setValue("ratesign", null);
                this.getModel().setValue("ratefloatpoint", null);
                this.getView().setEnable(Boolean.TRUE, new String[] {"interestrate"});
            }
            // Re-evaluates which rate fields are editable for the newly chosen product.
            this.setProductView();
        }
    }

    /**
     * Rows without a finproduct, or whose product number matches no ifm_ldproduct, pass without
     * either check.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        JSONObject productDyn = (JSONObject)sourceData.get("finproduct");
        if (EmptyUtil.isEmpty(productDyn)) {
            return;
        }

        DynamicObject product = TmcDataServiceHelper.loadSingleFromCache("ifm_ldproduct", "ratetype,currency", new QFilter[]{
                new QFilter("number", "=", productDyn.getString("number"))
        });
        if (EmptyUtil.isNoEmpty(product)) {
            // 利率类型不一致，取消
            String inType = Optional.ofNullable((String) sourceData.get("interesttype")).orElse("");
            if (!inType.equals(product.getString("ratetype"))) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("利率类型与结算中心贷款产品的利率类型不一致，请检查。",
                        "InitBillEdit_10", "tmc-ifm-formplugin"));
                return;
            }
            
            // 币种不一致，取消
            JSONObject currencyDyn = (JSONObject)sourceData.get("currency");
            // A row without a currency skips only the currency check; the rate-type check has
            // already passed.
            if (EmptyUtil.isEmpty(currencyDyn)) {
                return;
            }
            String currencyNum = Optional.ofNullable(currencyDyn.getString("number")).orElse("");
            // Compares the row's currency number with the number of the product's currency.
            if (!currencyNum.equals(product.getString("currency.number"))) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("币种与结算中心贷款产品的币种不一致，请检查。",
                        "InitBillEdit_11", "tmc-ifm-formplugin"));
            }
        }

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Creditor fields are re-derived from the imported settlement center and cleared when it
        // is absent, so imported rows never keep creditor values that disagree with it.
        DynamicObject sc = (DynamicObject)this.getModel().getValue("settlecenter");
        //债权人
        if (sc != null){
            this.getModel().setValue("textcreditor", sc.getString("name"));
            this.getModel().setValue("creditor", sc.getLong("id"));
        } else {
            this.getModel().setValue("textcreditor", null);
            this.getModel().setValue("creditor", null);
        }

        this.setTermByImport();
        // 设置担保信息子单据中的 信用类担保，担保合同币种，担保合同额度，交叉汇率
        this.setGuaranteeEntryField();
    }

    /**
     * 设置财务产品视图
     */
    private void setProductView(){
        DynamicObject finProduct = (DynamicObject)this.getModel().getValue("finproduct");
        // Enabled only when the product's primary key equals the preset id; any other product, or
        // none, disables interesttype, basis and referencerate.
        boolean isEnable = EmptyUtil.isNoEmpty(finProduct) && finProduct.getPkValue().equals(INNER_LOAN_FIN_PRODUCT_ID);
        //当财务产品标识为系统预置的内部贷款时
        this.getView().setEnable(isEnable, new String[]{"interesttype", "basis", "referencerate"});
    }

    /**
     * 组织变更时清空账户银行
     */
    private void orgChgEvt() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // On other forms a change of org leaves the account bank untouched.
        if (!"ifm_initbill".equals(formId)) {
            return;
        }
        //清空账户银行
        this.getModel().setValue("accountbank", null);
    }

    /**
     * 默认债权人
     */
    private void setDefaultCenter(){
		long orgId = RequestContext.get().getOrgId();
		// Looks for a clearinghouse-type financial organization belonging to the current org; if
		// none exists the creditor fields stay empty.
		QFilter clearinghouseFilter =new QFilter("finorgtype.type","=",FinOrgTypeEnum.CLEARINGHOUSE.getValue());
		QFilter orgFilter = new QFilter("org","=",orgId);
		QFilter qFilters[] = new QFilter[]{clearinghouseFilter,orgFilter};
		DynamicObject clearinghouse = BusinessDataServiceHelper.loadSingle("bd_finorginfo","id,number,name,org",qFilters);
		if (clearinghouse != null){
			this.getModel().setValue("settlecenter",clearinghouse);
			this.getModel().setValue("textcreditor",clearinghouse.getString("name"));
			// creditorg receives the id of the clearinghouse's org, and creditor receives the
			// clearinghouse's own id.
			this.getModel().setValue("creditorg",clearinghouse.getDynamicObject("org").getLong("id"));
			this.getModel().setValue("creditor",clearinghouse.getLong("id"));
		}
	}

    /**
     * 设置默认财务产品为内部贷款
     */
    private void setDefaultFinProduct(){
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObject finproduct = (DynamicObject)this.getModel().getValue("finproduct");
        // Applies only when no product is set, so a bill opened with a product keeps it.
        if ("ifm_initbill".equals(formId) && EmptyUtil.isEmpty(finproduct)){
            this.getModel().setValue("finproduct",INNER_LOAN_FIN_PRODUCT_ID);
        }
    }

    /**
     * 通过导入模板导入数据以后，重新计算贷款期限term
     */
    private void setTermByImport(){
        Date endDate = (Date) this.getModel().getValue("enddate");
        Date startDate = (Date) this.getModel().getValue("startdate");
        // The header term is recomputed only when both dates exist and is written without firing
        // data-changed handling.
        if(!EmptyUtil.isAnyoneEmpty(new Object[]{startDate, endDate})){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "term", DateUtils.getDiff_ymd(startDate, endDate));
        }

        //重新计算分录的贷款期限
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        if(EmptyUtil.isEmpty(loanEntry)){
            return;
        }
        // Each loan entry row with both a start and an expiry date gets a fresh loanterm; rows
        // missing either keep their imported value.
        for(DynamicObject row: loanEntry){
            //贷款开始日期和贷款到期日
            Date loanStartDate = row.getDate("startinstdate");
            Date loanEndDate = row.getDate("expiredate");
            if(EmptyUtil.isAnyoneEmpty(new Object[]{loanStartDate, loanEndDate})){
                continue;
            }
            //设置贷款期限：loanterm
            row.set("loanterm", DateUtils.getDiff_ymd(loanStartDate, loanEndDate));
        }
    }

    /**
     * 设置担保信息子单据中的 信用类担保，担保合同币种，担保合同额度，交叉汇率
     */
    private void setGuaranteeEntryField(){
        // Walks each loan row's gmsubentry rows and fills contract currency, amount,
        // credit-guarantee flag and cross rate from the referenced guarantee contract. Rows
        // without a contract are skipped.
        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        if(EmptyUtil.isEmpty(loanEntry)){
            return;
        }

        for(DynamicObject parentRow: loanEntry){
            DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
            if(EmptyUtil.isEmpty(subEntry)){
                continue;
            }
            for(DynamicObject subRow: subEntry){
                DynamicObject gContract = subRow.getDynamicObject("gcontract");
                if(EmptyUtil.isEmpty(gContract)){
                    continue;
                }
                subRow.set("gcontractcurrency", gContract.getDynamicObject("currency"));
                subRow.set("gcontractamount", gContract.getBigDecimal("amount"));
                long gVarieId = gContract.getLong("guaranteevarieties.id");
                DynamicObject guaranteeVar= TmcDataServiceHelper.loadSingleFromCache("gm_guaranteevarieties", "id,creditguarantee",
                        new QFilter[] { new QFilter("id", "=", gVarieId)});
                // When the guarantee variety is not found, the currency and amount stay set but
                // the credit flag and exchange rate are left unset.
                if(EmptyUtil.isEmpty(guaranteeVar)){
                    continue;
                }

                subRow.set("gcreditguarantee", guaranteeVar.getBoolean("creditguarantee"));
                //担保币种
                DynamicObject gCcy = gContract.getDynamicObject("currency");
                DynamicObject bizCCy = (DynamicObject)this.getModel().getValue("currency");
                //交叉汇率
                BigDecimal rate = BigDecimal.ONE;
                // Example: a bill in one currency with a contract in another takes the rate from
                // bill currency to contract currency for the bill's org on today's date.
                boolean diffCurrency = bizCCy != null && !gCcy.getPkValue().equals(bizCCy.getPkValue());
                if(diffCurrency){
                    DynamicObject company = (DynamicObject)this.getModel().getValue("org");
                    //币种不同时，按组织取两币种之间的汇率作为交叉汇率
                    rate = TmcBusinessBaseHelper.getExchangeRate(bizCCy.getLong("id"), gCcy.getLong("id"), company.getLong("id"), DateUtils.getCurrentDate());
                }
                subRow.set("gexchrate", rate);
            }
        }
    }
}
