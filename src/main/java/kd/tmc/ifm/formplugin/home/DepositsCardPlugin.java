/*
 * Shows the current user's followed internal accounts as cards, one row each in the
 * "acctbankcardentry" entry, with the account name, the last four digits of its number, its
 * financial organization, a background image and its latest balance. The followed accounts are
 * kept per user in ifm_deposits_setting. When the form is created, those settings are turned into
 * cards. Picking accounts in the multi-select "accountbankf7" field saves new settings and adds
 * cards, and a confirmed delete removes both the setting and the card. Buttons refresh balances
 * from ifm_accountbalance or open a ledger report or a transaction list; all of these resolve the
 * matching am_accountbank record through getBdIdByInner.
 */
package kd.tmc.ifm.formplugin.home;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.LspWapper;

import org.apache.commons.lang.StringUtils;

/**
 * Implements BeforeF7SelectListener so the account picker's list can be narrowed before it opens;
 * formatAmount writes the two fields below, and initFormat reads them.
 */
public class DepositsCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    //货币符号
    private String labCurrencySign;
    //小数位数
    private int currencyAmtprecision;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons and card controls share the click handler, which dispatches on the
        // control key.
        this.addClickListeners(new String[]{"refresh_btn", "refreshall_btn", "lookupjournal_btn", "lookuptransaction_btn"
                , "addaccountbank_btn", "closeup_btn", "open_btn"});
        this.addClickListeners(new String[]{"add_pic", "add_label", "delete"});
        BasedataEdit accountF7 = this.getControl("accountbankf7");
        // Registers this plugin on the picker so beforeF7Select runs for it.
        accountF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Cards are rebuilt from the saved settings each time new data is created, so the entry
        // always starts from what ifm_deposits_setting holds for this user.
        List<DynamicObject> userSettings = getUserSetting();
        List<Long> acctBankIds = new ArrayList<>(userSettings.size());
        for (DynamicObject userSetting : userSettings) {
            Long acctBankId = userSetting.getLong("accountbank.id");
            acctBankIds.add(acctBankId);
        }
        addAttentionCard(acctBankIds);
        // The last-update time stays hidden until refreshAll fills it in.
        this.getView().setVisible(Boolean.FALSE,"lastupdatetime","open_btn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "addaccountbank_btn":
            case "add_pic":
            case "add_label":
                //打开账户选择框
                BasedataEdit acctBankF7 = this.getControl("accountbankf7");
                // Clicking the picker in code opens the selection list; the chosen accounts come
                // back through propertyChanged into acctBankChanged.
                acctBankF7.click();
                break;
            //联机查询当前卡片
            case "refresh_btn":
                refreshSingle();
                break;
            //联机查询所有余额关注卡片
            case "refreshall_btn":
                refreshAll();
                break;
            //取消关注当前卡片
            case "delete":
                // Deleting takes two steps: this shows a confirm dialog, and confirmCallBack does
                // the actual removal.
                confirmBeforeDelete();
                break;
            //查询会计核算明细表
            case "lookupjournal_btn":
                lookUpJournal();
                break;
            //查询交易明细
            case "lookuptransaction_btn":
                lookUpTransDetail();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Removes the card only when the answer is Yes and the callback id matches the "delete" id
        // set in confirmBeforeDelete.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delete".equals(callBackId)) {
            this.deleteAttentionItem();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();

        if ("accountbankf7".equals(key)) {
            acctBankChanged(newValue);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch (propName) {
            case "accountbankf7":
                //账户过滤
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                String appId = this.getView().getFormShowParameter().getAppId();
                // Limits the picker to settlement centers the current user is authorized for in
                // this app on ifm_inneracct, using the fixed permission item id passed here.
                List<Long> settleIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(), appId, "ifm_inneracct", "47150e89000000ac");
                QFilter settleFilter = new QFilter("finorg", "in", settleIds);
                qFilters.add(settleFilter);
                //账户状态=正常
                QFilter acctStatusFilter = new QFilter("acctstatus", "=", InnerAcctStatusEnum.NORMAL.getValue());
                qFilters.add(acctStatusFilter);
                break;
        }
    }

    /**
     * 获取用户关注的内部户
     */
    private List<DynamicObject> getUserSetting() {
        Long userId = RequestContext.get().getCurrUserId();
        // No sort is requested here, so cards appear in whatever order load returns the settings,
        // not by their "order" field.
        DynamicObject[] userSettings = BusinessDataServiceHelper.load("ifm_deposits_setting", "user,accountbank,currency,order", new QFilter[]{
                new QFilter("user", "=", userId)});
        List<DynamicObject> attentionSettings = new ArrayList<>(userSettings.length);
        attentionSettings.addAll(Arrays.asList(userSettings));
        return attentionSettings;
    }

    /**
     * 选择了新的账户时，增加新卡片
     */
    private void acctBankChanged(Object newValue) {
        if (newValue != null) {
            // A multi-select basedata value is a collection of link rows, and each row holds the
            // selected account under "fbasedataid".
            DynamicObjectCollection acctBanks = (DynamicObjectCollection)newValue;
            List<Long> acctBankIds = new ArrayList<>(acctBanks.size());
            for (Iterator<DynamicObject> iterator = acctBanks.iterator() ;iterator.hasNext();) {
                DynamicObject row = iterator.next();
                row = row.getDynamicObject("fbasedataid");
                //新的账户就存入当前用户的设置中
                this.saveAttentionSetting(row);
                //收集账户id，后续批量处理
                acctBankIds.add(row.getLong("id"));
            }
            //批量处理
            addAttentionCard(acctBankIds);
            // If clearing the field raises another change, that pass gets an empty collection,
            // saves nothing, and addAttentionCard returns at its empty-result check.
            this.getModel().setValue("accountbankf7", new Object[0]);
        }
    }

    /**
     * 通过内部户id查询所需属性
     */
    private void addAttentionCard(List<Long> acctBankIds) {
        // Batch path: loads the accounts, then their financial organizations' bank_cate, then the
        // bank_cate-to-image mapping, and passes each account id with its bank and image path to
        // the single-card overload.
        QFilter[] filters = {new QFilter("id", QCP.in, acctBankIds)};
        DynamicObjectCollection acctBanks = QueryServiceHelper.query("ifm_inneracct", "id,finorg,currency_dflt", filters);
        // An empty id list or ids that match no account end here with no cards added.
        if (acctBanks == null || acctBanks.isEmpty()) {
            return;
        }
        Set<Long> bankIds = acctBanks.stream().map(o -> o.getLong("finorg")).collect(Collectors.toSet());
        QFilter   bankFilter = new QFilter("id", QCP.in, bankIds);
        DynamicObjectCollection banks   = QueryServiceHelper.query("bd_finorginfo", "id,bank_cate", new QFilter[]{bankFilter});
        //将银行id和银行绑定
        Map<Long, DynamicObject> idToBankMap = banks.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (a, b) -> a));
        //设置项，关联代码和后台金融机构图片地址
        QFilter[] filters2 = {new QFilter("type", QCP.equals, "finorgimg")};
        DynamicObjectCollection finOrgImgs = QueryServiceHelper.query("cas_settingmapper", "type,key,value",filters2);
        Map<String, DynamicObject> idToFinOrgImgMap = finOrgImgs.stream()
                .collect(Collectors.toMap(o -> o.getString("key"), o -> o, (a, b) -> a));
        for (DynamicObject acctBank : acctBanks) {
            DynamicObject bank = idToBankMap.get(acctBank.getLong("finorg"));
            String url = null;
            //获取金融机构图片地址
            if (bank != null) {
                // Example: an account whose finorg has bank_cate "X" gets the "value" of the
                // mapping row with key "X"; if no row matches, url stays null and the default
                // image is used later.
                DynamicObject finOrgImg = idToFinOrgImgMap.get(bank.getString("bank_cate"));
                if (finOrgImg != null) {
                    url = finOrgImg.getString("value");
                }
            }
            // Passes the id as a Long, so the overload loads the full account through the entry's
            // basedata field.
            addAttentionCard(acctBank.getLong("id"), bank, url);
        }
    }

    /**
     * 增加新的卡片
     * @param accountBank 内部账户对象或内部账户id
     */
    private void addAttentionCard(Object accountBank, DynamicObject bank, String url) {
        // Does nothing for null or for an account that already has a card, so the same account is
        // never shown twice.
        if (accountBank != null && !existCard(accountBank)) {
            int newIndex = this.getModel().createNewEntryRow("acctbankcardentry");
            this.getModel().setValue("accountbank",accountBank,newIndex);
            //内部账户对象
            DynamicObject acctBank = null;
            if (accountBank instanceof  DynamicObject) {
                acctBank = (DynamicObject)accountBank;
            }
            else if (accountBank instanceof  Long) {
                // For a Long id, setting the basedata field loads the account, and reading it back
                // gives the full object; an id that cannot be resolved reads back null, and the
                // row is removed below.
                acctBank = (DynamicObject)this.getModel().getValue("accountbank",newIndex);
            }

            if (acctBank == null) {
                this.getModel().deleteEntryRow("acctbankcardentry",newIndex);
            }
            else {
                //币种取账户默认币种
                this.getModel().setValue("currency",acctBank.getLong("currency_dflt.id"),newIndex);
                //卡片展示银行名称为账户名称
                String bankName = acctBank.getString("name");
                // The card title is the account's own name, not a bank name.
                this.getModel().setValue("bankname",bankName,newIndex);

                //给卡片设置背景

                if (bank != null) {
                    //没有图片地址时使用默认背景
                    String imageUrl = url != null ? url : "/images/pc/cardbackground/card_otherbank_280_150.png";
                    String rootUrl = UrlService.getDomainContextUrl();
                    // The trailing slash is trimmed so that the root joined with an image path
                    // starting with "/" has a single slash between them.
                    if (rootUrl.endsWith("/")) {
                        rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
                    }
                    this.getModel().setValue("backgroundimg", rootUrl + imageUrl, newIndex);
                }

                String acctBankNumber = acctBank.getString("number");
                //只展示账号后4位
                if (acctBankNumber.length() > 4) {
                    acctBankNumber = acctBankNumber.substring(acctBankNumber.length() - 4);
                }
                acctBankNumber = String.format("(%s)", acctBankNumber);
                this.getModel().setValue("banknumber",acctBankNumber,newIndex);
                String bankOrgName = null;
                DynamicObject bankOrg = acctBank.getDynamicObject("finorg");
                if (EmptyUtil.isNoEmpty(bankOrg)) {
                    bankOrgName = bankOrg.getLocaleString("name").toString();
                }
                this.getModel().setValue("bankorg",bankOrgName,newIndex);
                // Reads the currency back from the row to get its primary key for the balance
                // query.
                Long currencyId = (Long) ((DynamicObject) this.getModel().getValue("currency",newIndex)).getPkValue();
                //查询最新余额
                DynamicObject bdAcctBank = this.getBdIdByInner(acctBank);
                QFilter qFilter = new QFilter("accountbank.id", "=", bdAcctBank.getPkValue())
                        .and("currency", "=", currencyId)
                        .and("bizdate", "<=", DateUtils.getDataFormat(DateUtils.getCurrentDate(), false));
                // Finds balances on or before today, sorts them newest bizdate first and then
                // newest modifytime, and keeps one row; with no rows, showBalance leaves the
                // balance empty.
                DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire", "ifm_accountbalance", "amount,bizdate,modifytime",qFilter.toArray(),"bizdate desc, modifytime desc",1);
                DynamicObject lastestBalanceInquire = balanceInquires.isEmpty() ? null : balanceInquires.get(0);
                showBalance(newIndex, lastestBalanceInquire);

                //隐藏添加新卡片
                this.getView().setVisible(false, "add_card");
            }
        }
    }

    /**
     * 根据内部账户获取对应的账户(am_accountbank)
     * @param innerAcct 内部账户
     * @return 内部账户对应的账户
     */
    private DynamicObject getBdIdByInner(DynamicObject innerAcct) {
        // Looks for the am_accountbank record linked to this internal account with classification
        // "I"; loadSingle returns a single record with only its id.
        QFilter qFilter = new QFilter("inneracct", QCP.equals, innerAcct.getPkValue())
                .and("acctclassify", "=", "I");
        DynamicObject innerAcctBank = TmcDataServiceHelper.loadSingle("am_accountbank", "id", qFilter.toArray());
        if (EmptyUtil.isEmpty(innerAcctBank)) {
            throw new KDBizException(ResManager.loadKDString("\u5185\u90e8\u8d26\u6237\u4e0d\u5b58\u5728", "DepositsCardPlugin_5", "tmc-ifm-formplugin"));
        }
        return innerAcctBank;
    }

    /**
     * 检查是否已经有该卡片
     */
    private boolean existCard(Object acctBank) {
        // The account may be given as an object or a Long id; any other type leaves the id null,
        // and the method then reports false.
        int rowCount = this.getModel().getEntryRowCount("acctbankcardentry");
        Long acctBankId = null;
        if (acctBank instanceof DynamicObject) {
            acctBankId = Long.valueOf(((DynamicObject)acctBank).getPkValue().toString());
        }
        else if (acctBank instanceof Long) {
            acctBankId = (Long)acctBank;
        }
        for (int i = 0;i < rowCount;i++) {
            DynamicObject entryAccountBank = (DynamicObject)this.getModel().getValue("accountbank",i);
            if (entryAccountBank != null && acctBankId != null) {
                // Cards are compared by account id only, not by currency.
                if (acctBankId.equals(entryAccountBank.getLong("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 显示余额
     */
    private void showBalance(int rowIndex, DynamicObject lastestBalanceInquire) {
        // A null query result changes nothing, so the row keeps its earlier balance and update
        // time.
        if (lastestBalanceInquire != null) {
            BigDecimal balance = lastestBalanceInquire.getBigDecimal("amount");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", rowIndex);
            //显示余额
            String balanceStr = formatAmount(balance,currency);
            this.getModel().setValue("balance",balanceStr, rowIndex);
            initFormat();
            Date lastUpdateTime = lastestBalanceInquire.getDate("modifytime");
            this.getModel().setValue("updatetime",lastUpdateTime,rowIndex);
        }
    }

    /**
     * 保存用户关注的设置
     * @param acctBank 添加的卡片对应的内部账户
     */
    private void saveAttentionSetting(DynamicObject acctBank) {
        Long userId = RequestContext.get().getCurrUserId();
        // Sorted ascending by order, so the last row holds the highest order value.
        DynamicObjectCollection userSettings = QueryServiceHelper.query("ifm_deposits_setting", "order", new QFilter[] {new QFilter("user", "=", userId)},"order");
        //取下一个排序号
        int order = 0;
        if (!userSettings.isEmpty()) {
            // Example: existing orders 0, 1 and 3 give a new order of 4; a user with no settings
            // starts at 0.
            order = userSettings.get(userSettings.size() - 1).getInt("order") + 1;
        }
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("ifm_deposits_setting");
        DynamicObject attentionItem = new DynamicObject(dt);
        attentionItem.set("user", userId);
        attentionItem.set("accountbank", acctBank.getPkValue());
        // The setting records the account's default currency, the same value the card shows.
        attentionItem.set("currency", acctBank.getLong("currency_dflt.id"));
        attentionItem.set("order", order);
        SaveServiceHelper.save(new DynamicObject[]{attentionItem});
    }

    /**
     * 初始化格式
     */
    private void initFormat() {
        // Copies the last formatted currency sign and precision into the user's currency format
        // object.
        FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        fobj.getCurrencyFormat().setCurrencySymbols(this.labCurrencySign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(this.currencyAmtprecision);
    }


    /**
     * 金额格式化
     *
     * @param amount 金额
     * @param currency 金额对应的币种
     * @return 带币种符号的金额文本
     */
    private String formatAmount(BigDecimal amount, DynamicObject currency) {
        // A null amount is shown as zero; with no currency, there is no sign and the precision
        // defaults to 4.
        amount = amount == null ? BigDecimal.ZERO : amount;
        String currencySign = "";
        int amountPrecition = 4;
        if (currency != null) {
            //币种符号
            currencySign = currency.getString("sign");
            //币种精度
            amountPrecition = currency.getInt("amtprecision");
            //金额精度处理
            amount = amount.setScale(amountPrecition, RoundingMode.HALF_UP);
            this.labCurrencySign = currencySign;
            this.currencyAmtprecision = amountPrecition;
        }

        // Example: 1234.5 with precision 2 and sign "¥" is scaled to 1234.50, formatted with
        // "###,##0.00" as "1,234.50", and returned as "¥1,234.50"; precision 0 uses "###,##0" with
        // no decimal point.
        String formatStr = amountPrecition > 0 ? "###,##0." + StringUtils.repeat("0", amountPrecition) : "###,##0";
        DecimalFormat decimalFormat = new DecimalFormat(formatStr);
        String amountStr = decimalFormat.format(amount);
        return currencySign + amountStr;
    }

    /**
     * 刷新当前
     */
    private void refreshSingle() {
        // Refreshes only the card the user is currently on.
        int index = this.getModel().getEntryCurrentRowIndex("acctbankcardentry");
        this.refreshBalance(new int[]{index});
    }

    /**
     * 更新全部余额
     */
    private void refreshAll() {
        int rowCount = this.getModel().getEntryRowCount("acctbankcardentry");
        // With no cards, an error notification is shown and the timestamp is not set.
        if (rowCount == 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u6210\u5458\u5355\u4f4d\u5b58\u6b3e\u8d26\u6237\uff0c\u8bf7\u6dfb\u52a0\u6210\u5458\u5355\u4f4d\u5b58\u6b3e\u8d26\u6237", "DepositsCardPlugin_1", "tmc-ifm-formplugin"));
            return;
        }
        int[] indexArr = new int[rowCount];
        for (int i = 0;i < rowCount;i++) {
            indexArr[i] = i;
        }
        this.refreshBalance(indexArr);
        // After a full refresh, shows the page-level last-update time set to now and fills the
        // "premsg" label.
        this.getView().setVisible(Boolean.TRUE,"lastupdatetime");
        this.getModel().setValue("lastupdatetime",new Date());
        String msg = ResManager.loadKDString("\u66f4\u65b0\u4e8e", "DepositsCardPlugin_2", "tmc-ifm-formplugin");
        Label preMsgLabel = this.getView().getControl("premsg");
        preMsgLabel.setText(msg);
    }

    /**
     * 更新余额属性
     * @param rowIndexs 需要更新余额的行
     */
    private void refreshBalance(int[] rowIndexs) {
        // Only accounts flagged "beiinterf" are refreshed. Each is keyed by account number with
        // the value "currencyId_rowIndex", so currency 7 on row 2 gives "7_2". If two rows share
        // an account number, the later row overwrites the earlier one and only it is refreshed.
        Map<String, String> accountCurrencyIdMap = new LinkedHashMap<>();
        for (int rowIndex : rowIndexs) {
            DynamicObject acctBank = (DynamicObject)this.getModel().getValue("accountbank", rowIndex);
            if (acctBank.getBoolean("beiinterf")) {
                Long currencyId = (Long)this.getModel().getValue("currency.id", rowIndex);
                accountCurrencyIdMap.put(acctBank.getString("number"), currencyId + "_" + rowIndex);
            }
        }
        Iterator<Map.Entry<String, String>> iterator = accountCurrencyIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // Splits the packed value back apart: "7_2" gives currency 7 and row 2.
            Long currencyId = Long.valueOf(entry.getValue().split("_")[0]);
            int rowIndex = Integer.parseInt(entry.getValue().split("_")[1]);
            QFilter[] filters = {
                    new QFilter("accountbank.bankaccountnumber", QCP.equals, entry.getKey()),
                    new QFilter("currency", QCP.equals, currencyId)
            };
            DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire", "ifm_accountbalance", "amount,bizdate,modifytime",filters,"bizdate desc, modifytime desc",1);
            DynamicObject lastestBeBalance = balanceInquires.isEmpty() ? null : balanceInquires.get(0);
            showBalance(rowIndex, lastestBeBalance);
        }
        // The success notification appears after the loop even when no row was eligible to
        // refresh.
        this.getView().showSuccessNotification(ResManager.loadKDString("\u8054\u673a\u67e5\u8be2\u6210\u529f", "DepositsCardPlugin_3", "tmc-ifm-formplugin"));
    }

    /**
     * 确认删除
     */
    private void confirmBeforeDelete() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("acctbankcardentry");
        String bankNumber = (String)this.getModel().getValue("banknumber", rowIndex);
        // The message is filled with the card's displayed number, for example "(1234)".
        String confirmMessage = ResManager.loadKDString("\u786e\u8ba4\u4e0d\u518d\u5173\u6ce8\u5c3e\u53f7\u4e3a%s\u7684\u5185\u90e8\u8d26\u6237\uff1f", "DepositsCardPlugin_0", "tmc-ifm-formplugin", new Object[]{bankNumber});
        // The "delete" id here is the one confirmCallBack checks before deleting.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
        this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * 删除当前关注项
     */
    private void deleteAttentionItem() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("acctbankcardentry");
        DynamicObject acctBank = (DynamicObject)this.getModel().getValue("accountbank", rowIndex);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rowIndex);
        Long userId = RequestContext.get().getCurrUserId();
        QFilter acctBankFilter = new QFilter("accountbank", "=", acctBank.getPkValue());
        QFilter currencyFilter = new QFilter("currency", "=", currency.getPkValue());
        QFilter userFilter = new QFilter("user", "=", userId);
        // Deletes every setting row for this user, account and currency, so duplicate settings are
        // removed together, before the card row itself is removed.
        DeleteServiceHelper.delete("ifm_deposits_setting", new QFilter[] {userFilter, acctBankFilter, currencyFilter});
        this.getModel().deleteEntryRow("acctbankcardentry", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("acctbankcardentry");
        if (rowCount == 0) {
            //没有卡片时再显示添加卡片
            this.getView().setVisible(Boolean.TRUE,"add_card");
        }
    }

    /**
     * 查询会计核算明细表
     */
    private void lookUpJournal() {
        int index = this.getModel().getEntryCurrentRowIndex("acctbankcardentry");

        DynamicObject acctBank = (DynamicObject)this.getModel().getValue("accountbank", index);
        DynamicObject bdAcctBank = this.getBdIdByInner(acctBank);
        //核算单元
        Long orgId = acctBank.getLong("company.id");
        //结算中心
        Long scOrgId = acctBank.getLong("finorg.id");
        DynamicObject period = this.getPeriodByDate(orgId, DateUtils.getCurrentDate());
        // Opening fails with an error naming the account when no period covers today.
        if (EmptyUtil.isEmpty(period)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:\u6ca1\u6709\u7ef4\u62a4\u5f53\u524d\u65e5\u671f\u4f1a\u8ba1\u671f\u95f4","DepositsCardPlugin_6", "tmc-ifm-formplugin"), acctBank.getString("name")));
        }
        //查询会计核算明细
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.setFormId("ifm_subsidiaryledger");
        fsp.setCustomParam("setDefaultFilters",Boolean.TRUE);
        // Company and bank account are passed as one-element JSON arrays.
        fsp.setCustomParam("filter_company", JSONArray.toJSON(new Long[]{orgId}));
        fsp.setCustomParam("filter_settlementcenter", scOrgId);
        fsp.setCustomParam("filter_close",false);
        fsp.setCustomParam("filter_bankaccount", JSONArray.toJSON(new Long[]{bdAcctBank.getLong("id")}));
        fsp.setCustomParam("filter_orgcurrency",acctBank.getLong("currency_dflt.id"));
        fsp.setCustomParam("filter_beginperiod",period.getPkValue());
        // Begin and end period are both the current period, and with query type "period" the
        // explicit dates are passed as null.
        fsp.setCustomParam("filter_endperiod",period.getPkValue());
        fsp.setCustomParam("filter_querytype","period");
        fsp.setCustomParam("filter_begindate",null);
        fsp.setCustomParam("filter_enddate",null);
        OpenStyle openStyle = new OpenStyle();
        // The report opens in a new main tab.
        openStyle.setShowType(ShowType.MainNewTabPage);
        fsp.setOpenStyle(openStyle);
        this.getView().showForm(fsp);
    }

    /**
     * 依据日期获取会计期间
     * @param orgId 组织内码
     * @param date 日期
     * @return 返回这个日期是哪个会计期间
     */
    private DynamicObject getPeriodByDate(Long orgId, Date date) {
        // If the organization has no system status record or no period type, the filter uses 0 as
        // the period type id.
        Long periodTypeId = 0L;
        DynamicObject casInit = TmcBusinessBaseHelper.getSystemStatusCtrol(orgId);
        if (casInit != null) {
            DynamicObject periodType = casInit.getDynamicObject("periodtype");
            if (periodType != null) {
                periodTypeId = periodType.getLong("id");
            }
        }

        // Selects the non-adjusting period of that type whose begin and end dates enclose the
        // date.
        QFilter[] filters = {new QFilter("begindate",QCP.less_equals, date),
                new QFilter("enddate", QCP.large_equals, date),
                new QFilter("periodtype", QCP.equals, periodTypeId),
                new QFilter("isadjustperiod", QCP.equals, "0")};
        // Returns a single period, read from cache; the result may be null, which lookUpJournal
        // checks.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 查询交易明细
     */
    private void lookUpTransDetail() {
        int index = this.getModel().getEntryCurrentRowIndex("acctbankcardentry");
        DynamicObject acctBank = (DynamicObject)this.getModel().getValue("accountbank", index);
        //组织
        Long orgId = acctBank.getLong("company.id");
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("ifm_transdetail");
        fsp.setCustomParam("setDefaultFilters",Boolean.TRUE);
        // Each filter value is passed as a single-element list except the currency, and
        // "setDefaultFilters" is set, as for the journal report.
        fsp.setCustomParam("company.id",Collections.singletonList(orgId));
        fsp.setCustomParam("bank.id",Collections.singletonList(acctBank.getLong("finorg.id")));
        // Throws the same error as on card creation when the internal account has no
        // am_accountbank record.
        DynamicObject bdAcctBank = this.getBdIdByInner(acctBank);
        fsp.setCustomParam("accountbank.id", Collections.singletonList(bdAcctBank.getLong("id")));
        fsp.setCustomParam("currency.id",acctBank.getLong("currency_dflt.id"));
        LspWapper lspWapper = new LspWapper(fsp);
        // Plugins are cleared through the wrapper, and then only IfmInnerHyperlinkList is
        // registered for the list.
        lspWapper.clearPlugins();
        lspWapper.registerPlugin("kd.tmc.ifm.formplugin.home.IfmInnerHyperlinkList");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        fsp.setOpenStyle(openStyle);
        // The list gets its own localized caption and opens in a new main tab.
        fsp.setCaption(ResManager.loadKDString("\u4ea4\u6613\u660e\u7ec6\u5217\u8868","DepositsCardPlugin_4", "tmc-ifm-formplugin"));
        this.getView().showForm(fsp);
    }
}
