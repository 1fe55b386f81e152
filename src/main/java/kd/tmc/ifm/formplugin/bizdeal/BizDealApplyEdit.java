/*
 * Drives the loan business application form. It keeps the start date, end date and term
 * consistent, and fills the rate fields from the chosen financing product. It also switches which
 * fields are mandatory according to interest type, rate adjust style and repayment way. Property
 * changes funnel through propertyChanged into small handlers; the date and term handlers write
 * back through setValWithoutPropChgEvt, so a written term or end date does not re-enter
 * propertyChanged. beforeBindData applies the mandatory rules when the form opens, beforeItemClick
 * guards submit, beforeF7Select filters lookups, and a hint follows a successful audit.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * <p>
 * 功能定位：借款业务申请单表单插件
 * </p>
 * 
 *
 */
public class BizDealApplyEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

	/**
	 * Subscribes this plugin to the F7 lookups of accountbank and finproduct; beforeF7Select then
	 * tells the two apart by property name.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
        BasedataEdit bankAcct = getControl("accountbank");
        bankAcct.addBeforeF7SelectListener(this);
        BasedataEdit finproduct = getControl("finproduct");
        finproduct.addBeforeF7SelectListener(this);
	}
	
	/**
	 * On load, enddate and rateadjustdate are filled only if they are still blank, so values
	 * already stored on the bill are kept.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		setContractEndDate(this.getModel().getDataEntity().getDate("startdate"));
	}

	/**
	 * Cancels the finproduct lookup with an error until a creditor is chosen; otherwise it narrows
	 * the list to products whose center is that creditor.
	 */
	private void financingTypeF7Evt(BeforeF7SelectEvent evt) {
		IDataModel model = this.getModel();
		DynamicObject center = (DynamicObject) model.getValue("creditor");
		if (center == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择债权人。", "BizDealApplyEdit_0",
					"tmc-ifm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
		sp.getCustomParams().put("containDefault", "true");
		// The filter is added to the list's existing filters, so any filter already set stays in
		// force.
		sp.getListFilterParameter().getQFilters().add(new QFilter("center.id", "=", center.getPkValue()));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String field = e.getProperty().getName();
		// Only the first entry of the change set is read, so each handler works on a single new
		// value.
		Object newValue = e.getChangeSet()[0].getNewValue();
		
		switch (field) {
		case "startdate":
			calcTerm();
			// Changing the start date also resets rateadjustdate to the new start date, replacing
			// any earlier value.
			this.getModel().setValue("rateadjustdate", (Date) newValue);
			break;
		
		case "enddate":
			calcTerm();
			break;
			
		// Editing term moves enddate, while editing either date recomputes term; neither write
		// fires a change event, so the two do not bounce back and forth.
		case "term":
			calcEndDate();
			break;
		case "rateadjuststyle":
			registerMustInputByAdustStyle();
			break;	
		case "repaymentway":
			setSettleIntModeByRepayWay();
			registerMustInputByRepaymentway();
			break;
		case "finproduct":
			this.finProductChgEvt(e);
			break;	
		case "creditor":
			// Clearing finproduct fires this handler again with a null value, which
			// finProductChgEvt returns on, so rate fields filled from the old product are left as
			// they are.
			this.getModel().setValue("finproduct", null);
			break;
		case "issyncdraw":
			syncdrawChangedEvent();
			break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Only the audit operation has follow-up handling here; other operations end after the
		// base class handling.
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "audit":
			afterAuditOperation(args);
			break;
		}
	}
	
	/**
	 * Fills interest type, basis and the rate fields from the selected product, then reapplies the
	 * mandatory rules for the new interest type.
	 */
	public void finProductChgEvt(PropertyChangedArgs e) {

		DynamicObject finproduct = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (finproduct == null) {
			return;
		}

		
		// Rereads the product by id to get its rate settings; if no row is found, the form is left
		// unchanged.
		DynamicObject ldProduct = QueryServiceHelper.queryOne("ifm_ldproduct",
				"id,ratetype,basis,floatrate,productprice,referrate,ratesignbp,ratefloatpoints",
				new QFilter[] { new QFilter("id", "=", finproduct.getLong("id")) });
		if (ldProduct==null) {
			return;
		}

		
		String ratetype = ldProduct.getString("ratetype");						//利率类别 :  描述 ： 固定 、浮动、协定
		// Any ratetype other than the float value, including an empty one, takes the else branch
		// and copies productprice into loanrate.
		boolean isFloatRate = InterestTypeEnum.FLOAT.getValue().equals(ratetype);
		this.getModel().setValue("interesttype", ratetype);
		this.getModel().setValue("basis", ldProduct.getString("basis"));
		BigDecimal productRate = ldProduct.getBigDecimal("productprice");
		
		//利率带出
		if (isFloatRate) {
			// A float product supplies the reference rate, sign and float points, and loanrate is
			// cleared, so only one kind of rate stays filled.
			this.getModel().setValue("ratetype", ldProduct.getLong("referrate"));
			this.getModel().setValue("ratesign", ldProduct.getString("ratesignbp"));
			this.getModel().setValue("ratefloatpoint", ldProduct.get("ratefloatpoints"));
			this.getModel().setValue("loanrate", null);
			this.getView().setEnable(Boolean.TRUE, new String[]{"ratesign", "ratefloatpoint"});
		}else{
			this.getModel().setValue("loanrate", productRate);
			this.getModel().setValue("ratetype", null);
			this.getModel().setValue("ratesign", null);
			this.getModel().setValue("ratefloatpoint", null);
			this.getView().setEnable(Boolean.TRUE, new String[]{"loanrate"});
		}
		// Must run after interesttype is set above, because it reads that field back from the
		// model.
		registerMustInputByInterestType();
	}
	
	
	/**
	 * Needs both dates; with either one blank, the current term is left unchanged.
	 */
	private void calcTerm() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Date startdate = dataEntity.getDate("startdate");
		Date endDate = dataEntity.getDate("enddate");
		if (null != startdate && null != endDate) {
			String term = DateUtils.getDiff_ymd(startdate, endDate);
			// Written without a change event, so the term case in propertyChanged does not fire
			// and move enddate again.
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", term);
		}
	}
	
	private void calcEndDate() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Date startDate = dataEntity.getDate("startdate");
		String termStr = dataEntity.getString("term");
		if (null != startDate && !EmptyUtil.isEmpty(termStr)) {
			// Derives the end date from termStr counted from startDate; a blank term or start date
			// leaves enddate as it is.
			Date endDate = TermHelper.getDateByTerm(termStr, startDate);
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", endDate);
		}
	}

	/**
	 * 按借款期限计算合同到期日；合同到期日、利率调整日为空时分别填入计算结果与起息日。
	 * 
	 * @param startDate 起息日期
	 */
	private void setContractEndDate(Date startDate) {
		if (startDate == null)
			return;
		String term = (String) this.getModel().getValue("term");
		if (EmptyUtil.isEmpty(term))
			return;
		Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
		// The end date is always computed once a term exists, but it is written only when enddate
		// is blank.
		if (EmptyUtil.isEmpty(this.getModel().getValue("enddate"))) {
			this.getModel().setValue("enddate", endDate);
		}
		if(EmptyUtil.isEmpty(this.getModel().getValue("rateadjustdate"))) {
			this.getModel().setValue("rateadjustdate", startDate);
		}
	}
	
	// 提交前校验限制条款说明、日期先后及合同编号是否重复
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the submit toolbar item is checked. Each failed check shows its own tip and
        // cancels, but checking goes on, so one click can show several tips.
        if ("bar_submit".equals(itemKey)) {
            IfmBizResource ifmBizResource = new IfmBizResource();
            boolean islimitclause = this.getModel().getDataEntity().getBoolean("islimitclause");
            if (islimitclause) {
                ILocaleString limitclauseexplain = this.getModel().getDataEntity().getLocaleString("limitclauseexplain");
                // Only the text returned for the current locale is tested, so an explanation
                // filled in only under another locale still counts as missing.
                if (EmptyUtil.isEmpty(limitclauseexplain.getLocaleValue())) {
                    this.getView().showTipNotification(ifmBizResource.checkLimitClauseExplain());
                    evt.setCancel(true);
                }
            }
            Date signDate = (Date) this.getModel().getValue("signdate");
            Date startDate = (Date) this.getModel().getValue("startdate");
            // after is strict, so a sign date equal to the start date passes; the start and end
            // date check below works the same way.
            if (signDate != null && startDate != null && signDate.after(startDate)) {
                this.getView().showTipNotification(ifmBizResource.checkSignDateAndStartDate());
                evt.setCancel(true);
            }
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (endDate != null && startDate != null && startDate.after(endDate)) {
                this.getView().showTipNotification(ifmBizResource.checkEndDateAndStartDate());
                evt.setCancel(true);
            }
            String contractNo = (String) this.getModel().getValue("contractno");
            if (EmptyUtil.isNoEmpty(contractNo)) {
                QFilter qFilter = new QFilter("contractno", "=", contractNo);
                // Any existing loan contract with the same contractno blocks submit; a blank
                // contractno skips this lookup.
                boolean exists = QueryServiceHelper.exists("ifm_loancontractbill", qFilter.toArray());
                if (exists) {
                    this.getView().showTipNotification(ifmBizResource.checkContractNo());
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Sets the fixed mandatory fields first, then the conditional ones.
        // setSettleIntModeByRepayWay also writes settleintmode on every bind, replacing a stored
        // value whenever the repayment way falls in one of its two groups.
        this.setControlMustInput();
		registerMustInputByInterestType();
		setSettleIntModeByRepayWay();
		registerMustInputByRepaymentway();
    }
	
	/**
	 * 利率类别 注册字段是否必录
	 */
	private void registerMustInputByInterestType() {
		// When interesttype is blank or any other value, neither branch runs and the earlier flags
		// on these fields stay as they were.
		String intRateType = (String) this.getModel().getValue("interesttype");
		if (InterestTypeEnum.FIXED.getValue().equals(intRateType) 		//固定 
				|| InterestTypeEnum.AGREE.getValue().equals(intRateType)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true,
					new String[] {"loanrate"});
			TmcViewInputHelper.registerMustInput(this.getView(), false,
					new String[] { "ratetype", "ratesign", "ratefloatpoint", "rateadjuststyle" });
		} else if (InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true,
					new String[] { "ratetype", "ratesign", "ratefloatpoint","rateadjuststyle" });
			TmcViewInputHelper.registerMustInput(this.getView(), false,
					new String[] {"loanrate"});
		}
		
		
		// Called last because the cycle fields depend on the interest type as well as the adjust
		// style.
		registerMustInputByAdustStyle();
	}
	
	/**
	 * 按还款方式设置默认的利息结算模式
	 */	
	private void setSettleIntModeByRepayWay() {
		// Five repayment ways map to lsbq and two map to gdpljx; any other way, or none, leaves
		// settleintmode unchanged.
		String repayWay = (String)this.getModel().getValue("repaymentway");
		Set<String> repayWayLSBQ = new HashSet(5); 
		repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
		repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
		repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
		repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
		repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());
		Set<String> repayWayFIX = new HashSet(2);
		repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
		repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());
		if(repayWayLSBQ.contains(repayWay)) {
			this.getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
		}else if(repayWayFIX.contains(repayWay)) {
			this.getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
		}
	}
		
	/**
	 * 按还款方式注册结息方案、分期计划是否必录
	 */	
	private void registerMustInputByRepaymentway() {
		// dqhbdqhx is in both sets, so that way makes both interestsettledplan and stageplan
		// mandatory, while zdyhk makes only interestsettledplan mandatory.
		String repayWay = (String)this.getModel().getValue("repaymentway");
		Set<String> repayWaysShowIntSettlePlan = new HashSet(16);
		repayWaysShowIntSettlePlan.add(RepaymentWayEnum.bqhbdqhx.getValue());
		repayWaysShowIntSettlePlan.add(RepaymentWayEnum.dqhbdqhx.getValue());
		repayWaysShowIntSettlePlan.add(RepaymentWayEnum.zdyhk.getValue());
		
		Set<String> repayWaysShowStageplan = new HashSet(16);
		repayWaysShowStageplan.add(RepaymentWayEnum.dqhblsbq.getValue());
		repayWaysShowStageplan.add(RepaymentWayEnum.dqhbdqhx.getValue());
		repayWaysShowStageplan.add(RepaymentWayEnum.debx.getValue());
		repayWaysShowStageplan.add(RepaymentWayEnum.debj.getValue());
		repayWaysShowStageplan.add(RepaymentWayEnum.dbdx.getValue());

		// Both calls always run, so a way outside a set turns that field's mandatory flag off
		// rather than leaving it as it was.
		TmcViewInputHelper.registerMustInput(this.getView(), repayWaysShowIntSettlePlan.contains(repayWay),
				new String[] {"interestsettledplan"});
		TmcViewInputHelper.registerMustInput(this.getView(), repayWaysShowStageplan.contains(repayWay),
				new String[] {"stageplan"});
	
	}
	
	
	/**
	 * 利率调整方式 注册字段是否必录
	 */
	private void registerMustInputByAdustStyle() {
		String intRateType = (String) this.getModel().getValue("interesttype");
		String adjustStyle = (String) this.getModel().getValue("rateadjuststyle");

		// The three cycle fields are mandatory only for a float rate whose adjust style is cycle;
		// every other combination, blank values included, clears the flag.
		if ("cycle".equals(adjustStyle) && InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
			TmcViewInputHelper.registerMustInput(this.getView(), true,
					new String[] { "rateadjustcycletype", "rateadjustcycle", "rateadjustdate" });
		} else {
			TmcViewInputHelper.registerMustInput(this.getView(), false,
					new String[] { "rateadjustcycletype", "rateadjustcycle", "rateadjustdate" });
		}
	}
	
	/**
	 * The baseline of required fields is set on every bind, regardless of the conditional rules
	 * that beforeBindData applies after it.
	 */
	private void setControlMustInput(){
		TmcViewInputHelper.registerMustInput(this.getView(), true,
				new String[] { "signdate", "startdate", "term", "enddate",
						"accountbank","repaymentway","finproduct","amount","basis"
						 } );
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String field = beforeF7SelectEvent.getProperty().getName();//获取f7字段标识

		ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

		// Handlers add to this live filter list, which the lookup list uses when it opens;
		// accountbank filtering is left to BizDealHelper, working from the current model.
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		switch (field) {
		case "accountbank":
			BizDealHelper.setBankAccountF7(getModel(), qFilters);
			break;
		case "finproduct":
			this.financingTypeF7Evt(beforeF7SelectEvent);
			break;
		}
	}
	
	/**
	 * 融资业务申请单上勾选同步动用时带出同步动用信息，取消勾选时清空
	 */
	private void syncdrawChangedEvent() {
		Boolean issyncdraw = (Boolean) this.getModel().getValue("issyncdraw");
		String formId = this.getView().getFormShowParameter().getFormId();
		// Sync-draw fields are filled or cleared only on the ifm_bizdealbill_fin form; on any
		// other form, ticking the box changes nothing here.
		switch (formId) {
		case "ifm_bizdealbill_fin":
			fillorClearSyncDrawInfo(issyncdraw);
			break;
		}
		
	}

	private void fillorClearSyncDrawInfo(boolean issyncdraw) {
		IDataModel model = this.getModel();
		if (issyncdraw) {
			// Currency, amount and dates are copied once, when the box is ticked; later edits to
			// the source fields are not mirrored into these copies.
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "syncdrawcurrency", model.getValue("currency"));
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "syncdrawamount", model.getValue("amount"));
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "syncdrawdate", model.getValue("startdate"));
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "startintdate", model.getValue("startdate"));
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expiredate", model.getValue("enddate"));
			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] { "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate" });
		} else {
			// Clearing and unflagging use the same five fields as the fill branch, so a field
			// added to one branch must be added to the other.
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
					new String[] { "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate" });
			TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] { "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate" });
		}
	}
	
	/**
	 * 审核成功后，若勾选了同步动用，提示将生成已审核状态的放款单
	 */
	private void afterAuditOperation(AfterDoOperationEventArgs args) {
		if (args.getOperationResult().isSuccess()) {
			Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
			if (pkValue != null && pkValue != 0) {
				// Reloads only issyncdraw from the database by the bill's id, so the hint follows
				// the saved value rather than the form; a bill with a null or zero id gets no
				// hint.
				DynamicObject dataFromDB = TmcDataServiceHelper.loadSingle(pkValue, this.getModel().getDataEntityType().getName(), "issyncdraw");
				if (dataFromDB.getBoolean("issyncdraw")) {
					this.getView().showTipNotification(ResManager.loadKDString("合同审核确认完成后，系统将生成已审核状态的放款单，请关注。", "BizDealApplyEdit_1",
							"tmc-ifm-formplugin", new Object[0]));
				}
			}
		}
	}

}
