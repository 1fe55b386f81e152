/*
 * Shows pre-check information and drives the "back" step for an inner account acceptance bill on
 * its edit form. After data binding, a bill that is neither an open nor a change business type and
 * has a source id has its source close bill's bank account examined. Counts of related receipt,
 * payment and agent payment bills, non-zero cash balances per currency, and the journal check
 * result fill labels and raise warning icons. The e_changefield combo is filled with account
 * fields named in the change-apply config. A successful preback operation opens a modal reason
 * form, and its close callback runs the back operation on the stored bill.
 */
package kd.tmc.ifm.formplugin.accountacceptance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * - 内部账户受理表单插件
 */
public class InnerAccountAcceptanceEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InnerAccountAcceptanceEdit.class);
    private static final String BAR_BACK = "bar_back";
    private static final String BAR_HANDLE = "bar_handle";
    private static final String TMC_IFM_FORMPLUGIN = "tmc-ifm-formplugin";
    /**
     * Field keys handed to ExpressionFromHelper.getFieldColumn as hidden, so they never become
     * choices in the e_changefield combo even when the change-apply config lists them.
     */
    private static final String[] HIDE_FIELDS = new String[]{"sourcedata", "modifier", "netbank", "number", "scorg",
            "sourcebillid", "authquerpt", "acctstatus", "status", "modifytime", "financialchapter", "ismulcurrency",
            "createtime", "creator", "inneracct", "org", "bankaccountnumber", "closereason", "bitindex", "srcindex",
            "finorgtype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both steps run on every data bind, so the warning labels and the combo items are rebuilt
        // each time the form data is rebound.
        this.loadAcctCheckInfo();
        this.initBillBusinessFieldComboEditControl();
    }

    private void loadAcctCheckInfo() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long sourceid = dataEntity.getLong("sourceid");
        Object businesstype = dataEntity.get("businesstype");
        // Open and change bills, and bills whose sourceid is 0, have no close bill to inspect, so
        // the check labels keep the values they were given in the form design.
        if (Objects.equals(businesstype, BusinessTypeEnum.OPEN.getValue())
                || Objects.equals(businesstype, BusinessTypeEnum.CHANGE.getValue()) || sourceid == 0) {
            return;
        }
        // The sourceid is used as the id of an am_acctclosebill, and only its accountbank property
        // is loaded; all later lookups are keyed by that bank account.
        DynamicObject closeBill = BusinessDataServiceHelper.loadSingle(sourceid, "am_acctclosebill", "accountbank");
        DynamicObject bankAcctObj = (DynamicObject) closeBill.get("accountbank");
        if (null == bankAcctObj) {
            return;
        }
        long bankAcctId = bankAcctObj.getLong("id");
        // Any related bill switches the icon to the warning image, while the label always shows
        // the count followed by a localized suffix, e.g. 3 receipt bills give "3" plus the suffix
        // and 0 bills give "0" plus the suffix.
        Map<Object, DynamicObject> recBills = InnerAcctHelper.loadRelBill("cas_recbill", bankAcctId);
        if (!CollectionUtils.isEmpty(recBills)) {
            Image recbillimg = this.getView().getControl("recbillimg");
            recbillimg.setUrl("/icons/pc/state/warning34_34.png");
        }
        String countSuffix = ResManager.loadKDString("张", "InnerAccountAcceptance_0", TMC_IFM_FORMPLUGIN, new Object[0]);
        ((Label) this.getControl("recbill")).setText(recBills.size() + countSuffix);
        Map<Object, DynamicObject> payBills = InnerAcctHelper.loadRelBill("cas_paybill", bankAcctId);
        if (!CollectionUtils.isEmpty(payBills)) {
            Image payBillsimg = this.getView().getControl("paybillimg");
            payBillsimg.setUrl("/icons/pc/state/warning34_34.png");
        }
        ((Label) this.getControl("paybill")).setText(payBills.size() + countSuffix);
        Map<Object, DynamicObject> agentPayBills = InnerAcctHelper.loadRelBill("cas_agentpaybill", bankAcctId);
        if (!CollectionUtils.isEmpty(agentPayBills)) {
            Image agentpayimg = this.getView().getControl("agentpayimg");
            agentpayimg.setUrl("/icons/pc/state/warning34_34.png");
        }
        ((Label) this.getControl("agentpaybill")).setText(agentPayBills.size() + countSuffix);
        // Builds one text of the non-zero balances for each currency of the account, joined by " |
        // ", each as the currency sign followed by the amount formatted to that currency's
        // amtprecision, e.g. two currencies with balances 100 and 5 give "sign1 100.00 | sign2 5".
        DynamicObjectCollection currencys = bankAcctObj.getDynamicObjectCollection("currency");
        StringBuilder sb = new StringBuilder();
        if (null != currencys) {
            for (int i = 0; i < currencys.size(); ++i) {
                DynamicObject currency = currencys.get(i).getDynamicObject("fbasedataid");
                BigDecimal cashBalance = Constants.ZERO;
                // A failed balance lookup is logged and that currency counts as zero, so the
                // remaining currencies are still checked.
                try {
                    cashBalance = CasBusinessHelper.getBalance(bankAcctObj.getDynamicObject("company").getLong("id"),
                            bankAcctId, currency.getLong("id"));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                if (cashBalance.compareTo(Constants.ZERO) != 0) {
                    if (sb.length() != 0) {
                        sb.append(" | ");
                    }
                    sb.append(currency.getString("sign")).append(
                            TmcBusinessBaseHelper.formatDecimal(cashBalance, currency.getInt("amtprecision")));
                }
            }
        }
        // Any non-zero balance raises the day-bill warning; when every balance is zero or there
        // are no currencies the label shows "0".
        if (sb.length() != 0) {
            Image casmountimg = this.getView().getControl("daybillimg");
            casmountimg.setUrl("/icons/pc/state/warning34_34.png");
        } else {
            sb.append('0');
        }
        ((Label) this.getControl("casmount")).setText(sb.toString());
        // An unchecked journal raises the warning and shows the localized "有" text; a checked
        // journal shows "无" and leaves the icon as it is.
        boolean journalChecked = CasBusinessHelper.journalIsCheck(bankAcctObj);
        if (!journalChecked) {
            Image unreachimg = this.getView().getControl("unreachimg");
            unreachimg.setUrl("/icons/pc/state/warning34_34.png");
            ((Label) this.getControl("unreachmount"))
                    .setText(ResManager.loadKDString("有", "InnerAccountAcceptance_1", TMC_IFM_FORMPLUGIN, new Object[0]));
        } else {
            ((Label) this.getControl("unreachmount")).setText(
                    ResManager.loadKDString("无", "InnerAccountAcceptance_2", TMC_IFM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * The reason form's close is routed back to closedCallBack under the action id "back_action",
     * which reads the "reason" key from the map it returns.
     */
    private void popBackReasonWin() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId("ifm");
        parameter.setFormId("ifm_payacceptance_back");
        parameter.setCloseCallBack(new CloseCallBack(this, "back_action"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Objects.equals("back_action", actionId)) {
            // Null return data means the reason form closed without returning anything, so the
            // back operation is not run.
            Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // The bill is reloaded from storage by the form's primary key, so the back operation
            // works on the saved bill with only backreason set here, not on any unsaved edits in
            // the form.
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            DynamicObject dataEntity =
                    BusinessDataServiceHelper.loadSingle(pk, "ifm_accountacceptancebill");
            dataEntity.set("backreason", returnData.get("reason"));
            OperateOption param = OperateOption.create();
            // The strictvalidation option is passed as "true" to the back operation.
            param.setVariableValue("strictvalidation", "true");
            OperationResult result =
                    TmcOperateServiceHelper.execOperate("back", "ifm_accountacceptancebill",
                            new DynamicObject[]{dataEntity}, param);
            // Only success refreshes the form; a failure is reported.
            if (result.isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("退单成功。", "InnerAccountAcceptance_8", TMC_IFM_FORMPLUGIN,
                        new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("退单失败。", "InnerAccountAcceptance_9", TMC_IFM_FORMPLUGIN,
                        new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // A missing or failed result stops here, so the reason form opens only after preback
        // succeeds and the view refreshes only after unaudit succeeds.
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "unaudit":
                this.getView().invokeOperation("refresh");
                break;
            case "preback":
                this.popBackReasonWin();
                break;
            default:
                break;
        }
    }

    /**
     * Every item's value is the field key. Keys closedate and createorg are left out. Keys
     * managecurrency and acctmanageamt get fixed localized captions, and every other key uses the
     * display name from getFields.
     */
    private void initBillBusinessFieldComboEditControl() {
        ComboEdit businessBillComboEdit = this.getControl("e_changefield");
        Map<String, LocaleString> fieldColumn = this.getFields();
        List<ComboItem> businessBillComboItemList = new ArrayList(fieldColumn.size());
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            ComboItem businessBillComboItem = new ComboItem();
            if ("closedate".equals(key)) {
                continue;
            }
            if ("createorg".equals(key)) {
                continue;
            }
            if ("managecurrency".equals(key)) {
                businessBillComboItem.setCaption(new LocaleString(
                        ResManager.loadKDString("账户管理费币种", "InnerAccountAcceptanceEdit_0",
                                TMC_IFM_FORMPLUGIN, new Object[0])));
                businessBillComboItem.setValue(key);
            } else if ("acctmanageamt".equals(key)) {
                businessBillComboItem.setCaption(new LocaleString(
                        ResManager.loadKDString("账户管理费金额", "InnerAccountAcceptanceEdit_1",
                                TMC_IFM_FORMPLUGIN, new Object[0])));
                businessBillComboItem.setValue(key);
            } else {
                businessBillComboItem.setCaption(displayName);
                businessBillComboItem.setValue(key);
            }

            businessBillComboItemList.add(businessBillComboItem);
        }
        businessBillComboEdit.setComboItems(businessBillComboItemList);
    }

    /**
     * Reads the first am_changeapply_config row with no filter, splits its showfields on commas
     * and drops empty parts. It then keeps only the am_accountbank field columns whose key is in
     * that set. For example, showfields "acctname,,managecurrency" gives the key set {acctname,
     * managecurrency}, and a key survives only if getFieldColumn returned it outside HIDE_FIELDS.
     */
    private Map<String, LocaleString> getFields() {
        String businessBill = "am_accountbank";

        DynamicObject showFieldDy =
                QueryServiceHelper.queryOne("am_changeapply_config", "id,billno,showfields,company", null);
        if (EmptyUtil.isNoEmpty(showFieldDy)) {
            String showFieldStr = showFieldDy.getString("showfields");
            Set<String> keySet =
                    Arrays.stream(showFieldStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill,
                    false, true, HIDE_FIELDS);
            return fieldColumn.entrySet().stream().filter(entry -> {
                return keySet.contains(entry.getKey());
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        // Without a config row an empty map is returned, so the combo is given no items.
        return new HashMap(1);
    }
}
