/*
 * Fills the entryentity grid with detail rows where an internal account was debited more than
 * LargeFundMonitorProp.MILLION over roughly the last month. Rows are limited to source transaction
 * handling bills and to settlement centers the current user may access. The grid is built when the
 * form's data is first created and rebuilt on each click of btn_refresh. Each rebuild clears the
 * grid before filling it.
 */
package kd.tmc.ifm.formplugin.home;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.model.LargeFundMonitorProp;

/**
 * @Description:   大额资金监控报警表单插件--查询最近一个月借方金额超过大额标准的支付记录
 */
public class LargeFundMonitorPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive the refresh button's events.
        addClickListeners("btn_refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads the grid once when the form opens, so it is populated before any refresh.
        refreshData();
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("btn_refresh".equals(key)){
            // The success notice is shown after the reload finishes, including when no rows match.
            refreshData();
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功","LargeFundMonitorPlugin_0", "tmc-ifm-formplugin"));
        }

    }

    private void refreshData(){
        String appId = this.getView().getFormShowParameter().getAppId();
        // Ids of registered settlement centers the current user is authorized for under this app;
        // they restrict the bank.id condition below.
        List<Long> ids = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(RequestContext.get().getCurrUserId(), appId, "ifm_transdetail", "47150e89000000ac");
        // Lower and upper bizdate bounds, derived from the date one month before today and from
        // today.
        Date monthAgoStart = DateUtils.getDataFormat(DateUtils.getLastMonth(DateUtils.getCurrentDate(),1),true);
        Date todayEnd = DateUtils.getDataFormat(DateUtils.getCurrentDate(),false);

        // All conditions are ANDed; the debit amount must be strictly greater than the threshold.
        QFilter qFilter = new QFilter("accountbank.acctclassify","=",AcctClassifyEnum.INNER_ACCOUNT.getValue());
        qFilter.and("bank.id","in",ids);
        qFilter.and("bizdate",">=",monthAgoStart);
        qFilter.and("bizdate","<=",todayEnd);
        qFilter.and("debitamount",">",LargeFundMonitorProp.MILLION);
        qFilter.and("sourcebilltype","=","ifm_transhandlebill");//付款业务单据：交易处理单
        // Results come newest first, so the grid shows the most recent payments at the top.
        DataSet dataSet = QueryServiceHelper.queryDataSet("largfundmonitor", "ifm_transdetail", "bizdate,currency,debitamount,oppunit,oppbank,description", qFilter.toArray(), "bizdate desc");
        // Existing rows are removed before re-filling so a refresh never duplicates rows; an empty
        // result therefore leaves the grid empty.
        this.getModel().deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        String[] fields = {"bizdate","currency","debitamount","oppunit","oppbank","description"};
        // Fields are added in the same order as the values in each addRow array below; changing
        // one order without the other misplaces columns.
        vs.addField(fields[0]);
        vs.addField(fields[1]);
        vs.addField(fields[2]);
        vs.addField(fields[3]);
        vs.addField(fields[4]);
        vs.addField(fields[5]);

        Iterator<Row> iterator = dataSet.iterator();
        int rowCount = 0;
        while(iterator.hasNext()){
            Row row = iterator.next();
            vs.addRow(new Object[]{row.getDate("bizdate"),row.get("currency"),row.getBigDecimal("debitamount"),row.getString("oppunit"),row.getString("oppbank"),row.get("description")});
            rowCount ++ ;
        }
        // Closed once iteration is done, before the rows are written into the model.
        dataSet.close();
        // Only when rows exist are they created in one batch between beginInit and endInit, after
        // which the grid view is refreshed.
        if(rowCount > 0){
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

}
