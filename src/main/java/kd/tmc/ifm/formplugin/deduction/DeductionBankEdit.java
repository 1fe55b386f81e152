/*
 * Drives the bank-account form of a deduction transaction detail, keeping payer, payee, currency,
 * payment channel and balance fields consistent with the deduction type and the chosen paying
 * account. After data binding, afterBindData sets up icons, panel titles, field locks, channel
 * options, the balance label and label visibility. Later field edits go through propertyChanged to
 * helpers that clear or refill dependent fields. Clicks on the payer and payee labels open modal
 * forms, and closedCallBack writes their returned maps back by action id. All state lives in the
 * form model, so the helpers that read paybankaccount, paymentchannel, receivecurrency and
 * deductiontype must run after those values are set.
 */
package kd.tmc.ifm.formplugin.deduction;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;
import kd.tmc.ifm.helper.DeductionBankHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * @Description: 用于制单扣款交易明细-银行账号
 */
public class DeductionBankEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Registers clicks for the two labels and makes this plugin the before-F7 listener of
	 * receivecurrency, so that beforeF7Select can narrow the currency list.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("payerlab", "payeelab");
		BasedataEdit currency = this.getControl("receivecurrency");
		currency.addBeforeF7SelectListener(this);
	}

	/**
	 * setChannelVals(false) rebuilds the channel options without overwriting the stored channel,
	 * so a saved channel survives reopening. The two text labels mirror recaccbankname and
	 * recbanknumber because those values are shown through labels.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setPayPic();
		this.setPayeeField();
		this.setPanelText();
		controlCurrency();
		this.setChannelVals(false);
		DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("receivecurrency");
		this.setBalanceLab(account, currency);
		((Label) this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
		((Label) this.getControl("recbanknumbertext")).setText((String) this.getModel().getValue("recbanknumber"));
		controlByPayaccount();
		setPaymentIdeMustIpu();
	}

	/**
	 * Only receivecurrency is filtered here; any other F7 field opens its list unchanged.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
			case "receivecurrency":
				this.currencyF7Select(evt);
				break;
		}
	}

	/**
	 * Each case refreshes only the fields that depend on the changed property; a case not listed
	 * has no side effects in this plugin.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propKey = e.getProperty().getName();
		switch (propKey) {
			case "deductiontype":
				// 按原扣款类型清空付款信息
				final ChangeData[] changeSet = e.getChangeSet();
				// The old type, not the new one, decides what clearPayInfo clears, because that is
				// the type whose payer fields were filled. Only the first change record is read.
				String oldValue = (String) changeSet[0].getOldValue();
				clearPayInfo(oldValue);
				setPaymentIdeMustIpu();
				break;
			case "payeetype":
				payerTypeChange();
				break;
			case "paybankaccount":
				payerBankAccountChange();
				controlByPayaccount();
				break;
			case "scorg":
				scOrgChange();
				break;
			case "paymentchannel":
				controlByPayaccount();
				break;
			case "recaccbankname":
				((Label) this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
				break;
			case "recbanknumber":
				((Label) this.getControl("recbanknumbertext")).setText((String) this.getModel().getValue("recbanknumber"));
				break;
		}
	}

	/**
	 * Dispatches on the control key registered in registerListener; any other control only gets
	 * the base handling.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
			case "payerlab":
				this.changePayerInfo();
				break;
			case "payeelab":
				this.changePayeeInfo();
				break;
		}
	}

	/**
	 * The action ids match the ids passed to CloseCallBack in changePayerInfo and changePayeeInfo,
	 * so each dialog's result goes to its own setter.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			case "ifm_deduction_payer":    // 扣款方
				this.setPayerInfo(evt);
				break;
			case "ifm_deduction_payee":    // 收款方
				this.setPayeeInfo(evt);
				break;
		}
	}

	/**
	 * Failed operations, or those with no result, are ignored. Only a successful audit refreshes
	 * the balance label, using the current account and currency.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		switch (operateKey) {
			case "audit":
				//审核后刷新余额
				this.setBalanceLab((DynamicObject) this.getModel().getValue("paybankaccount"), (DynamicObject) this.getModel().getValue("receivecurrency"));
				break;
		}
	}

	/**
	 * 扣款账号币种非唯一时，进行控制（以方便录入币种）
	 */
	private void controlCurrency() {
		// The currency stays editable unless the account holds exactly one currency. For example,
		// one currency disables it, while zero or two enable it. With no account the enable state
		// is left as it was.
		DynamicObject payAcct = (DynamicObject) this.getModel().getValue("paybankaccount");
		if (payAcct != null) {
			DynamicObjectCollection currs = payAcct.getDynamicObjectCollection("currency");
			this.getView().setEnable(currs == null || currs.size() != 1, "receivecurrency");
		}
	}

	/**
	 * Clears every payee-side value when the payee type changes: text fields become empty strings
	 * and references become null. The old payee no longer fits the new type.
	 */
	private void payerTypeChange() {
		this.getModel().setValue("payeebanknum", "");
		this.getModel().setValue("receiveaccount", null);
		this.getModel().setValue("payeebank", null);
		this.getModel().setValue("payeebankname", "");
		this.getModel().setValue("payeename", "");
		this.getModel().setValue("receivecompany", null);
		this.getModel().setValue("payee", null);
		this.getModel().setValue("payeeaccountbank", null);

		this.getModel().setValue("recaccbankname", "");
		this.getModel().setValue("recbanknumber", "");
	}

	/**
	 * Clearing the settlement organisation also clears the paying account, bank and currency. A
	 * new organisation clears the payee and, for center-agent deductions only, fills in the
	 * organisation's default paying account.
	 */
	private void scOrgChange() {
		Object orgId = this.getObjId("scorg");
		controlByPayaccount();
		this.payerTypeChange();
		if (EmptyUtil.isEmpty(orgId)) {
			this.getModel().setValue("paybankaccount", null);
			this.getModel().setValue("paybank", null);
			this.getModel().setValue("receivecurrency", null);
			return;
		}
		String type = (String) this.getModel().getValue("deductiontype");
		if (!DeductionTypeEnum.CENTER_AGENT.getValue().equals(type)) {
			return;
		}
		// The helper is asked for the organisation's account flagged by "isdefaultpay"; a null
		// result empties the bank, currency and account below.
		DynamicObject defaultAccount = DeductionBankHelper.getDefaultAccount((Long) orgId, "isdefaultpay");
		DynamicObject bank = EmptyUtil.isNoEmpty(defaultAccount) ? defaultAccount.getDynamicObject("bank") : null;
		this.getModel().setValue("paybank", bank != null ? bank.getPkValue() : null);
		// The currency is set from the account's default currency before the account itself is
		// set, so both are present when the balance label is refreshed.
		this.getModel().setValue("receivecurrency", defaultAccount != null ? defaultAccount.getDynamicObject("defaultcurrency").getPkValue() : null);
		this.getModel().setValue("paybankaccount", defaultAccount != null ? defaultAccount.getPkValue() : null);
		this.setBalanceLab((DynamicObject) this.getModel().getValue("paybankaccount"), (DynamicObject) this.getModel().getValue("receivecurrency"));
		DynamicObjectCollection accountCurrs = defaultAccount != null ? defaultAccount.getDynamicObjectCollection("currency") : null;
		// Same rule as payerBankAccountChange: with no account, or more than one currency, the
		// currency stays editable; exactly one currency locks it.
		this.getView().setEnable((accountCurrs == null) || accountCurrs.size() > 1, "receivecurrency");
	}

	/**
	 * Reacts to a new paying account: shows or hides the receiving labels, rebuilds the channels
	 * and picks the default one. It then takes the account's default currency, locks or unlocks
	 * the currency field and refreshes the balance.
	 */
	private void payerBankAccountChange() {
		DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");
		controlByPayaccount();
		setChannelVals(true);
		DynamicObject accountOpenOrg = account != null ? account.getDynamicObject("openorg") : null;
		DynamicObjectCollection accountCurrs = account != null ? account.getDynamicObjectCollection("currency") : null;
		this.getModel().setValue("receivecurrency", account != null ? account.getDynamicObject("defaultcurrency").getPkValue() : null);
		this.getView().setEnable((accountCurrs == null) || accountCurrs.size() > 1, "receivecurrency");
		Object openOrg = this.getModel().getValue("openorg");
		// openorg is filled from the account only if it is still empty and the account's open org
		// has org function "10". The balance is refreshed in either case.
		if (openOrg == null && accountOpenOrg != null && OrgUnitServiceHelper.checkOrgFunction(accountOpenOrg.getLong("id"), "10")) {
			this.getModel().setValue("openorg", accountOpenOrg.get("id"));
		}
		DynamicObject currency = (DynamicObject) this.getModel().getValue("receivecurrency");
		this.setBalanceLab(account, currency);
	}

	/**
	 * 付款账户开通银企接口且支付渠道为银企直连时，才显示收款账户名、收款账户行号
	 */
	private void controlByPayaccount() {
		DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");
		String paymentChannel = (String) this.getModel().getValue("paymentchannel");
		boolean isBeiPay = false;
		if (EmptyUtil.isNoEmpty(account)) {
			boolean isBankInteFace = account.getBoolean("issetbankinterface");
			boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
			isBeiPay = isBankInteFace && isBei;
		}
		this.getView().setVisible(isBeiPay, "recaccbanknamelb","recbanknumberlb");
	}

    /**
     * Builds the channel options step by step. Counter is always offered, online bank is added
     * when isopenbank is set, and BEI when issetbankinterface is set. The last option added
     * becomes the default, so the preference is BEI, then online bank, then counter. Passive
     * payments return first and keep the existing options and value.
     */
    private void setChannelVals(boolean isDefault) {
        DynamicObject paymentIde = (DynamicObject) this.getModel().getValue("paymentidentify");
        if (TransBillHelper.isPassivePay(paymentIde, (String) this.getModel().getValue("deductiontype"))) {
            return;
        }
        DynamicObject payAccount = (DynamicObject) this.getModel().getValue("paybankaccount");
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChanEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(PaymentChanEnum.COUNTER.getName()));
        comboItems.add(comboItem);
        ComboItem defItem = comboItem;
        // With no account the only option is counter, and it is selected even when isDefault is
        // false, so the channel never points at an option that is gone.
        if (payAccount == null) {
            paymentChannel.setComboItems(comboItems);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "paymentchannel", defItem.getValue());
            return;
        }
        boolean isBankInteFace = payAccount.getBoolean("issetbankinterface");
        boolean isOpenBank = payAccount.getBoolean("isopenbank");
        if (isOpenBank) {
            comboItem = new ComboItem();
            comboItem.setValue(PaymentChanEnum.ONLINEBANK.getValue());
            comboItem.setCaption(new LocaleString(PaymentChanEnum.ONLINEBANK.getName()));
            comboItems.add(comboItem);
            defItem = comboItem;
        }
        if (isBankInteFace) {
            comboItem = new ComboItem();
            comboItem.setValue(PaymentChanEnum.BEI.getValue());
            comboItem.setCaption(new LocaleString(PaymentChanEnum.BEI.getName()));
            comboItems.add(comboItem);
            defItem = comboItem;
        }
        paymentChannel.setComboItems(comboItems);
        // When isDefault is false, as during binding, the stored channel is kept even if it is not
        // in the new list.
        if (isDefault) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "paymentchannel", defItem.getValue());
        }
    }


	/**
	 * Formats the balance with the current user's currency format, using the currency's sign and
	 * its amtprecision as the minimum number of fraction digits. For example, a precision of 2
	 * shows 1234.5 with two decimals.
	 */
	private void setBalanceLab(DynamicObject account, DynamicObject currency) {
		if (!EmptyUtil.isAnyoneEmpty(currency, account)) {
			FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
			String labCurrencySign = currency.getString("sign");
			int currencyAmtprecision = currency.getInt("amtprecision");
			fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
			fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
			Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			DynamicObject scorg = (DynamicObject) this.getModel().getValue("scorg");
			// The balance also needs the settlement organisation. With no organisation, or a null
			// balance, the label keeps its earlier text.
			if (EmptyUtil.isNoEmpty(account) && EmptyUtil.isNoEmpty(scorg) && EmptyUtil.isNoEmpty(currency)) {
				BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(account.getLong("id"), scorg.getLong("id"), currency.getLong("id"));
				if (bankBalance != null) {
					((Label) this.getControl("balancev")).setText(currencyFormat.format(bankBalance));
				}
			}
		} else {
			((Label) this.getControl("balancev")).setText("¥0.00");
		}
	}

	/**
	 * 如果为代理扣款，收款单位、收款账户取收款人及其账户，并锁定币种
	 */
	private void setPayeeField() {
		String deducType = (String) this.getModel().getValue("deductiontype");
		if (DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deducType)) {
			Map<String, Object> vals = new HashMap<>();
			vals.put("receivecompany", this.getModel().getValue("payee"));
			vals.put("receiveaccount", this.getModel().getValue("payeeaccountbank"));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), vals);
			this.getView().setEnable(false, "receivecurrency");
			this.getModel().setDataChanged(false);
		}
		// settletype and paymentchannel are mandatory only for center-agent deductions; other
		// types remove the requirement.
		TmcViewInputHelper.registerMustInput(this.getView(), DeductionTypeEnum.CENTER_AGENT.getValue().equals(deducType), "settletype", "paymentchannel");
	}

	/**
	 * 只获取付款账户对应的币种
	 */
	private void currencyF7Select(BeforeF7SelectEvent evt) {
		String deType = (String) this.getModel().getValue("deductiontype");
		if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
			DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("paybankaccount");
			if (bankAccount != null) {
				DynamicObjectCollection currencys = bankAccount.getDynamicObjectCollection("currency");
				Set<Object> ids = currencys.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
				ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
				sp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
			}
		}
	}

	/**
	 * Receives the previous deduction type. Payer fields are cleared only if the previous type was
	 * center agent, because only that type fills them from the settlement organisation. Payee
	 * fields are cleared for every type. Note that payee and payeeaccountbank are set to 0L, not
	 * null.
	 */
	private void clearPayInfo(String deductionType) {
		if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)) {
			this.getModel().setValue("openorg", null);
			this.getModel().setValue("paybankaccount", null);
			this.getModel().setValue("paybank", null);
		}
		this.getModel().setValue("receiveaccount", null);
		this.getModel().setValue("receivecompany", null);
		this.getModel().setValue("payeebanknum", "");
		this.getModel().setValue("payee", 0L);
		this.getModel().setValue("payeeaccountbank", 0L);
		this.getModel().setValue("payeename", "");
		this.getModel().setValue("paybank", null);
		this.getModel().setValue("payeebank", null);
		this.getModel().setValue("payeebankname", "");

		this.getModel().setValue("recbanknumber", "");
		this.getModel().setValue("recaccbankname", "");

		//清空后，收款单位类型清空 可录入
		this.getModel().setValue("payeetype", "");
		// The model already holds the new type at this point, so the checks below use the type
		// just chosen.
		String deType = (String) this.getModel().getValue("deductiontype");
		// payeetype is made optional first, then made mandatory again only for center agent, so
		// the required mark follows the new type in both directions.
		TmcViewInputHelper.registerMustInput(this.getView(), false, "payeetype");
		// For center agent the payee type is forced to bd_supplier, and scOrgChange refills the
		// default paying account for the current organisation.
		if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
			this.getModel().setValue("payeetype", "bd_supplier");
			TmcViewInputHelper.registerMustInput(this.getView(), true, "payeetype");
			scOrgChange();
		}
		TmcViewInputHelper.registerMustInput(this.getView(), DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType), "settletype", "paymentchannel");
		setPanelText();
	}

	/**
	 * Sets the titles of the two field sets from the deduction type. The detail title keeps its
	 * expenditure-side default unless the type is center refund. Center agent and center refund
	 * each get their own header title, and every other type gets the deduction-side title.
	 */
	private void setPanelText() {
		String deType = (String) this.getModel().getValue("deductiontype");
		Map<String, Object> props = new HashMap<>(1);
		Map<String, Object> entryProps = new HashMap<>(1);
		entryProps.put("text", new LocaleString(ResManager.loadKDString("扣款明细（支出方）", "DeductionBankEdit_6", "tmc-ifm-formplugin", new Object[0])));
		if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
			props.put("text", new LocaleString(ResManager.loadKDString("支付信息", "DeductionBankEdit_0", "tmc-ifm-formplugin", new Object[0])));
		} else if (DeductionTypeEnum.CENTER_REFUND.getValue().equals(deType)) {
			props.put("text", new LocaleString(ResManager.loadKDString("退款方（支出方）", "DeductionBankEdit_1", "tmc-ifm-formplugin", new Object[0])));
			entryProps.put("text", new LocaleString(ResManager.loadKDString("退款明细（收入方）", "DeductionBankEdit_7", "tmc-ifm-formplugin", new Object[0])));
		} else {
			props.put("text", new LocaleString(ResManager.loadKDString("扣款方（收入方）", "DeductionBankEdit_5", "tmc-ifm-formplugin", new Object[0])));
		}
		this.getView().updateControlMetadata("fs_deduction", props);
		this.getView().updateControlMetadata("fs_deduction_details", entryProps);
	}

	/**
	 * 设置扣款方信息
	 */
	private void setPayerInfo(ClosedCallBackEvent evt) {
		Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
		if (returnDataMap == null) return;
		this.getModel().setValue("paybankaccount", returnDataMap.get("paybankaccount"));
		this.getModel().setValue("paybank", returnDataMap.get("paybank"));
		this.getModel().setValue("openorg", returnDataMap.get("openorg"));
	}

	/**
	 * 设置收款方信息
	 */
	private void setPayeeInfo(ClosedCallBackEvent evt) {
		Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
		if (returnDataMap == null) return;
		this.getModel().setValue("payee", returnDataMap.get("payee"));
		this.getModel().setValue("payeeaccountbank", returnDataMap.get("payeeaccountbank"));
		this.getModel().setValue("payeebank", returnDataMap.get("payeebank"));
		this.getModel().setValue("payeename", returnDataMap.get("payeename"));
		this.getModel().setValue("payeebanknum", returnDataMap.get("payeebanknum"));
		this.getModel().setValue("payeebankname", returnDataMap.get("payeebankname"));

		this.getModel().setValue("recaccbankname", returnDataMap.get("recaccbankname"));
		this.getModel().setValue("recbanknumber", returnDataMap.get("recbanknumber"));

		if (isBeiEPay()) {
			this.getModel().setValue("reccity", returnDataMap.get("reccity"));
			boolean iscrosspay = (boolean) this.getModel().getValue("iscrosspay");
			if (iscrosspay) {
				this.getModel().setValue("reccountry", returnDataMap.get("reccountry"));
				this.getModel().setValue("recbankaddress", returnDataMap.get("recbankaddress"));
				this.getModel().setValue("recswiftcode", returnDataMap.get("recswiftcode"));
				this.getModel().setValue("recroutingnum", returnDataMap.get("recroutingnum"));
				this.getModel().setValue("recothercode", returnDataMap.get("recothercode"));
			} else {
				this.getModel().setValue("recprovince", returnDataMap.get("recprovince"));
			}
		}
	}

	/**
	 * 修改扣款方信息
	 */
	private void changePayerInfo() {
		Object scOrg = this.getModel().getValue("scorg");
		Object center = this.getModel().getValue("center");
		if (EmptyUtil.isAnyoneEmpty(scOrg, center)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择结算中心。", "DeductionBankEdit_2", "tmc-ifm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ifm_deduction_payer");
		Map<String, Object> payerMap = new HashMap<>(4);
		payerMap.put("scorg", this.getObjId("scorg"));
		payerMap.put("paybankaccount", this.getObjId("paybankaccount"));
		payerMap.put("paybank", this.getObjId("paybank"));
		payerMap.put("openorg", this.getObjId("openorg"));
		parameter.setCustomParams(payerMap);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "ifm_deduction_payer"));
		this.getView().showForm(parameter);
	}

	/**
	 * 修改收款方信息
	 */
	private void changePayeeInfo() {
		String payeeType = (String) this.getModel().getValue("payeetype");
		if (EmptyUtil.isEmpty(payeeType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "DeductionBankEdit_3", "tmc-ifm-formplugin", new Object[0]));
			return;
		}
		Object payBankAccount = this.getModel().getValue("paybankaccount");
		if (EmptyUtil.isEmpty(payBankAccount)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号。", "DeductionBankEdit_4", "tmc-ifm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ifm_deduction_payee");
		Map<String, Object> payeeMap = new HashMap<>(4);
		payeeMap.put("payee", this.getModel().getValue("payee"));
		payeeMap.put("payeeaccountbank", this.getModel().getValue("payeeaccountbank"));
		payeeMap.put("payeebank", this.getObjId("payeebank"));
		payeeMap.put("payeename", this.getModel().getValue("payeename"));
		payeeMap.put("payeebanknum", this.getModel().getValue("payeebanknum"));
		payeeMap.put("payeebankname", this.getModel().getValue("payeebankname"));
		payeeMap.put("payeetype", payeeType);

		payeeMap.put("recaccbankname", this.getModel().getValue("recaccbankname"));
		payeeMap.put("recbanknumber", this.getModel().getValue("recbanknumber"));

		String type = (String) this.getModel().getValue("deductiontype");
		String chanel = (String) this.getModel().getValue("paymentchannel");
		// Matches the controlByPayaccount rule plus the center-agent check; the result is passed
		// to the dialog as issetbankinterface.
		boolean isBeiPay = DeductionTypeEnum.CENTER_AGENT.getValue().equals(type) && ((DynamicObject) payBankAccount).getBoolean("issetbankinterface")
				&& PaymentChanEnum.BEI.getValue().equals(chanel);
		// The map already holds the values read above, so these two model fields are emptied after
		// the dialog parameters were captured.
		if (!isBeiPay) {
			this.getModel().setValue("recbanknumber", "");
			this.getModel().setValue("recaccbankname", "");
		}
		payeeMap.put("issetbankinterface", isBeiPay);
		parameter.setCustomParams(payeeMap);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "ifm_deduction_payee"));
		this.getView().showForm(parameter);
	}

	/**
	 * Returns the primary key of a reference field, or null when the field is empty.
	 */
	private Object getObjId(String prop) {
		DynamicObject val = (DynamicObject) this.getModel().getValue(prop);
		return EmptyUtil.isNoEmpty(val) ? val.getPkValue() : null;
	}

	/**
	 * Sets the fixed payer and payee icons each time data is bound.
	 */
	private void setPayPic() {
		String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
		Image pic = this.getControl("payerpic");
		pic.setUrl(defaultUrl);
		defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
		pic = this.getControl("payeepic");
		pic.setUrl(defaultUrl);
	}

	/**
	 * 中心代付时支付标识必录
	 */
	private void setPaymentIdeMustIpu() {
		String deductionType = (String) this.getModel().getValue("deductiontype");
		FieldEdit paymentIdentity = this.getControl("paymentidentify");
		paymentIdentity.setMustInput(DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType));
	}

	/**
	 * True only for a center-agent deduction on the BEI channel whose payment identification is
	 * present with type "0"; setPayeeInfo uses it to decide whether to copy the extra payee
	 * fields.
	 */
	private boolean isBeiEPay() {
		String deductionType = (String) this.getModel().getValue("deductiontype");
		String paymentchannel = (String) this.getModel().getValue("paymentchannel");
		DynamicObject paymentidentify = (DynamicObject) this.getModel().getValue("paymentidentify");
		return DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType) && PaymentChanEnum.BEI.getValue().equals(paymentchannel)
				&& (EmptyUtil.isNoEmpty(paymentidentify) && "0".equals(paymentidentify.getString("type")));
	}
}
