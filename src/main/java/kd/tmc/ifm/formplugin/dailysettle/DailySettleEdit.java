/*
 * Runs a settlement center's daily settle (type A) or reverse daily settle (type B) from an entry
 * form. On a new form, the settle center defaults to the first started setting for the current
 * org, and initFormData seeds the dates, days and type. propertyChanged keeps the fields in step:
 * a change to the operation type, business date or days recomputes the accept date, and a change
 * to the accept date recomputes days and type. Clicking btnok runs a check for the chosen type. A
 * non-empty warning goes through a Yes/No confirm whose callback leads to execDailySettle;
 * otherwise it executes at once.
 */
package kd.tmc.ifm.formplugin.dailysettle;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

/**
 * @Description 日结单新增插件
 */

public class DailySettleEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both registrations are needed: without them, click and beforeF7Select are never reached
        // for these controls.
        this.addClickListeners("btnok");
        BasedataEdit basedataEdit = this.getControl("settlecenter");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据当前组织，查询已启用的结算中心参数
        Long orgId = RequestContext.get().getOrgId();
        // Only settings in started status that belong to the login org are candidates.
        QFilter[] qFilters = {new QFilter("scorg.id", "=", orgId), new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue())};
        DynamicObject[] settings = TmcDataServiceHelper.load("ifm_settcentersetting", "settlecenter", qFilters);

        // 如果存在，取第一个作为默认的结算中心，不然为空 -- 仅取1个
        if(EmptyUtil.isNoEmpty(settings)){
            // Only element 0 is used when several match. When none match, the field stays empty
            // and no defaults are written here.
            getModel().setValue("settlecenter", settings[0].getDynamicObject("settlecenter"));
            // 结算中心赋值，控制发生变化 -> 默认日期/操作
            initFormData();
        }
    }

    /**
     * @param e 属性改变监听事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch (key){
            case "settlecenter":
                // 结算中心赋值，控制发生变化 -> 默认日期/操作
                initFormData();
                break;
            // 根据日结单操作类型、业务日期等，刷新受理日期
            case "operatetype":
            case "bizdate":
            case "days":
                updateAcceptDate();
                break;
            // 根据日结单操作类型、受理日期等，刷新天数
            case "acceptdate":
                updateDays();
                break;
        }
    }

    /**
     * 结算中心赋值，控制发生变化 -> 默认日期/操作
     */
    private void initFormData() {
        // The days and type are reset on every center change. The dates depend on the new value:
        // cleared when the center is empty.
        DynamicObject selectItem = (DynamicObject) getModel().getValue("settlecenter");
        getModel().setValue("days", 1);
        getModel().setValue("operatetype", "A");
        if(EmptyUtil.isNoEmpty(selectItem)) {
            Long finOrgId = selectItem.getLong("id");
            Date acceptDate = IfmSettleCenterHelper.getAcceptDate(finOrgId);
            getModel().setValue("bizdate", acceptDate);
            // Writes the same accept date that updateAcceptDate would derive from days 1 and type
            // A, so the fields agree whichever handler writes last.
            getModel().setValue("acceptdate", DateUtils.getNextDay(acceptDate, 1));
        }else {
            getModel().setValue("bizdate", null);
            getModel().setValue("acceptdate", null);
        }
    }

    /**
     * 根据日结单操作类型、业务日期、天数，刷新受理日期
     * 日结: 业务日期 + 天数
     * 反日结: 业务日期 - 天数
     */
    private void updateAcceptDate() {
        // With no business date, the accept date is set to null rather than left stale.
        Date bizdate = (Date)getModel().getValue("bizdate");
        Date accetpdate = null;
        if(EmptyUtil.isNoEmpty(bizdate)){
            String operateType = (String)getModel().getValue("operatetype");
            // The model holds days as a BigDecimal, so it is narrowed to int before use as a day
            // offset.
            int days = ((BigDecimal)getModel().getValue("days")).intValue();
            // 反日结：天数为负值
            if(StringUtils.equals(operateType, "B")){
                // Example: business date the 10th, days 3, type B gives an offset of -3, while
                // type A gives +3.
                days = -days;
            }
            accetpdate = DateUtils.getNextDay(bizdate, days);
        }
        getModel().setValue("acceptdate", accetpdate);
    }

    /**
     * 根据业务日期、受理日期，刷新天数和操作类型
     * 业务日期、受理日期都存在的情况下，天数由两个日期的差值计算，取绝对值，最小为1，最大为1000
     * 差值不小于0，是日结操作；否则是反日结操作
     */
    private void updateDays() {
        // These defaults (1 day, type A) are written back when either date is empty.
        int days = 1;
        Date bizdate = (Date)getModel().getValue("bizdate");
        Date acceptdate = (Date)getModel().getValue("acceptdate");
        String operateType = "A";
        if(EmptyUtil.isNoEmpty(bizdate) && EmptyUtil.isNoEmpty(acceptdate)){
            // Day count (both ends counted) minus one, so an accept date exactly one day after the
            // business date gives 1 and counts as daily settle (A). Example: bizdate 2nd, acceptdate
            // 3rd gives 1, so days is 1; acceptdate 1st gives a negative value, so reverse settle (B)
            // is chosen.
            int diffDays = DateUtils.getDiffDays(bizdate, acceptdate) - 1;
            // A negative difference means the accept date precedes the business date, which is the
            // reverse settle case.
            operateType = diffDays < 0 ? "B" : "A";
            int absDays = Math.abs(diffDays);
            // Clamps the value to the range 1 to 1000. Examples: a difference of -5 gives type B
            // and 5 days; 1500 gives 1000; 0 gives 1.
            days = absDays == 0 ? 1 : Math.min(1000, absDays);
        }
        getModel().setValue("days", days);
        getModel().setValue("operatetype", operateType);
    }

    /**
     * 日结单 -> 结算中心 F7 过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if(StringUtils.equals("settlecenter", fieldKey)){
            // 根据权限方案得到有权限的结算中心
            List<Long> scIds = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(),
                    TmcAppEnum.IFM.getValue(), "ifm_settcentersetting", "47150e89000000ac");
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // The filter is added to the picker's existing filter list, so only centers whose id
            // is in scIds can be chosen.
            QFilter scFilter = new QFilter("id", "in", scIds);
            // 设置过滤条件
            showParameter.getListFilterParameter().getQFilters().add(scFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Events from sources that are not controls are ignored, since a control key is needed to
        // match btnok.
        if(!(evt.getSource() instanceof Control)){
            return;
        }

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(StringUtils.equals("btnok", key)){
            DynamicObject settleCenter = (DynamicObject) getModel().getValue("settlecenter");
            // Stops before any check, because both checks and execDailySettle need the center's
            // id.
            if (EmptyUtil.isEmpty(settleCenter)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一个要操作的结算中心", "DailySettleEdit_7",
                        "tmc-ifm-formplugin", new Object[0]));
                return;
            }
            Long scId = (Long)settleCenter.getPkValue();
            String desc = null;
            Date bizdate = (Date) getModel().getValue("bizdate");
            Date acceptdate = (Date) getModel().getValue("acceptdate");
            String operateType = (String) getModel().getValue("operatetype");
            // Only the exact value A takes the daily check; any other value, including null, takes
            // the reverse check.
            if("A".equals(operateType)){
                desc = checkForDailySettle(scId, bizdate);
            }else {
                desc = checkForUnDailySettle(scId, bizdate, acceptdate);
            }

            if(EmptyUtil.isNoEmpty(desc)){
                // The callback id must match the one tested in confirmCallBack, or a Yes answer
                // would do nothing.
                this.getView().showConfirm(desc, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("DAILY_SETTLE_CALLBACK", this));
            }else{
                execDailySettle();
            }
        }
    }

    /**
     * @Description 执行日结操作前校验数据
     * @param pkId 结算中心
     * @param bizdate 业务日期
     * @return java.lang.String 提示信息
     */
    private String checkForDailySettle(Long pkId, Date bizdate) {
        // 判断是否有未受理的内部账户受理单
        Date queryDate = DateUtils.truncateDate(DateUtils.getNextDay(bizdate, 1));

        // Unaccepted account bills are counted for the center with no date limit, unlike the two
        // queries below.
        DynamicObject[] accountbills = TmcDataServiceHelper.load("ifm_accountacceptancebill", "id,billno,company",
                new QFilter[]{new QFilter("bank.id", "=", pkId),new QFilter("businessstatus", "=", "A")});
        // 判断是否有：业务日期小于当前受理日期的，未受理的结算单
        DynamicObject[] paybills = TmcDataServiceHelper.load("ifm_payacceptancebill", "id,billno,org",
                new QFilter[]{new QFilter("payeracctbank.bank.id", "=", pkId), new QFilter("bizstatus", "=", "A"), new QFilter("bizdate", "<", queryDate)});
        // 判断是否有：申请日期小于当前受理日期的，未受理的内部贷款单据
        DynamicObject[] loanbills = TmcDataServiceHelper.load("ifm_bizdealbill", "id,billno,org",
                new QFilter[]{new QFilter("settlecenter.id", "=", pkId), new QFilter("businessstatus", "=", "A"), new QFilter("applidate", "<", queryDate)});

        // 如果上述都不存在，不需要提示信息
        if(EmptyUtil.isEmpty(accountbills) && EmptyUtil.isEmpty(paybills) && EmptyUtil.isEmpty(loanbills)){
            // A null result tells click to execute without asking.
            return null;
        }

        String accTip = "", payTip = "", loanTip = "";
        if(EmptyUtil.isNoEmpty(accountbills)){
            // Each bill becomes "name:billno", joined with ";", so the tip lists every pending
            // bill along with its company.
            String accInfoList = Arrays.stream(accountbills).map(d -> d.getDynamicObject("company").getString("name") + ":" + d.getString("billno")).collect(Collectors.joining(";"));
            accTip = String.format(ResManager.loadKDString("存在未受理的内部账户账户%1$s个【%2$s】；", "DailySettleEdit_0",
                    "tmc-ifm-formplugin", new Object[0]), accountbills.length, accInfoList);
        }
        if(EmptyUtil.isNoEmpty(paybills)){
            String payInfoList = Arrays.stream(paybills).map(d -> d.getDynamicObject("org").getString("name") + ":" + d.getString("billno")).collect(Collectors.joining(";"));
            payTip = String.format(ResManager.loadKDString("业务日期小于等于当前受理日期的未受理结算单据%1$s条【%2$s】；", "DailySettleEdit_4",
                    "tmc-ifm-formplugin", new Object[0]), paybills.length, payInfoList);
        }
        if(EmptyUtil.isNoEmpty(loanbills)){
            String loanInfoList = Arrays.stream(loanbills).map(d -> d.getDynamicObject("org").getString("name") + ":" + d.getString("billno")).collect(Collectors.joining(";"));
            loanTip = String.format(ResManager.loadKDString("申请日期小于等于当前受理日期的未受理贷款单据%1$s条【%2$s】；", "DailySettleEdit_5",
                    "tmc-ifm-formplugin", new Object[0]), loanbills.length, loanInfoList);
        }

        // Sections with no bills contribute an empty string, so the message shows only the kinds
        // found.
        return String.format(ResManager.loadKDString("%1$s%2$s%3$s请问是否继续？", "DailySettleEdit_6",
                "tmc-ifm-formplugin", new Object[0]), accTip, payTip, loanTip);
    }

    /**
     * 日结单，检查反日结时间范围内是否有计息，仅提示，不拦截
     * @param scId 结算中心
     * @param bizdate 业务日期
     * @param acceptdate 受理日期
     * @return java.lang.String  提示信息
     */
    public String checkForUnDailySettle(Long scId, Date bizdate, Date acceptdate) {
        // Matches interest bills of this center whose begin date is on or after the accept date
        // and whose interest day is before the business date. For a reverse settle, that is the
        // span being rolled back.
        QFilter[] qFilters = {new QFilter("settlecenter.id", "=", scId), new QFilter("begindate", ">=", acceptdate), new QFilter("interestday", "<", bizdate)};
        // Only existence is checked, so the message names the date range but no bills.
        boolean exists = TmcDataServiceHelper.exists("ifm_currentintbill", qFilters);

        String str = null;
        if (exists){
            str = String.format(ResManager.loadKDString("【%1$s~%2$s】时间范围内存在存款结息的业务，请问是否继续？注：如若发生历史业务补录，请检查存款结息是否需要重新计算。",
                    "DailySettleEdit_1", "tmc-ifm-formplugin", new Object[0]),
                    DateUtils.formatString(acceptdate, "yyyy-MM-dd"),
                    DateUtils.formatString(bizdate, "yyyy-MM-dd"));
        }
        return str;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A No answer, or any other callback id, leaves the form open with nothing executed.
        if(StringUtils.equals(callBackId, "DAILY_SETTLE_CALLBACK") && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            execDailySettle();
        }
    }

    /**
     * 执行结算中心日结/反日结操作
     */
    private void execDailySettle() {
        // 调用结算中心日结服务
        DynamicObject settlecenter = (DynamicObject) getModel().getValue("settlecenter");
        String operateType = (String) getModel().getValue("operatetype");
        Date acceptdate = (Date) getModel().getValue("acceptdate");
        // 加载系统参数
        DynamicObject[] settings = TmcDataServiceHelper.load("ifm_settcentersetting", "id,settlecenter,acceptdate,usestatus",
                new QFilter[]{new QFilter("settlecenter","=",settlecenter.getLong("id"))});
        OperateOption operateOption = OperateOption.create();
        // The operation receives only the target accept date as a yyyy-MM-dd string. The type is
        // used here only to pick the success message.
        operateOption.setVariableValue("acceptdate", DateUtils.formatString(acceptdate, "yyyy-MM-dd"));

        // 执行日结操作
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("dailysettle", "ifm_settcentersetting", settings, operateOption);
        // On failure, no message is shown here and the form stays open.
        if(operationResult.isSuccess()){
            // 日结提示：日结操作成功，关闭当前页面
            if(StringUtils.equals("A", operateType)){
                this.getView().showMessage(ResManager.loadKDString("日结操作成功。",
                        "DailySettleEdit_2", "tmc-ifm-formplugin", new Object[0]));
            }else{
                // 反日结提示：反日结操作成功，关闭当前页面
                this.getView().showMessage(ResManager.loadKDString("反日结操作成功。",
                        "DailySettleEdit_3", "tmc-ifm-formplugin", new Object[0]));
            }
            // Closes only after a success message, so a failed run leaves the entered values for
            // another try.
            this.getView().close();
        }
    }

}
