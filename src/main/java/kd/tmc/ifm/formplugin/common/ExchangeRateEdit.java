/*
 * Abstract base that keeps base currency, rate table, exchange rate and local amount in step with
 * the settlement org in "scorg". A new bill or a change of scorg loads the org's standard currency
 * and rate table from its system status record. It also decides whether the rate fields are shown
 * and made mandatory. A change to the rate table or the rate recomputes the local amount from the
 * business amount, whose field subclasses can rename through getBizAmount.
 */
package kd.tmc.ifm.formplugin.common;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.helper.TransBillHelper;

public abstract class ExchangeRateEdit extends AbstractTmcBillEdit {

    //业务金额
    protected String getBizAmount() {
        return "actpayamt";
    }

    /**
     * Fields that controlRateByBaseCurrencyRate shows, hides and makes mandatory as one group.
     */
    private static final String[] RATE_PROP = new String[]{"basecurrency", "exratetable", "exrate", "localamt", "quotation"};

    @Override
    public void afterCreateNewData(EventObject e) {
        setBaseCurrencyAndRateTable();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object scorg = getModel().getValue("scorg");
        if (EmptyUtil.isNoEmpty(scorg)) {
            this.controlRateByBaseCurrencyRate(((DynamicObject) scorg).getLong("id"));
        } else {
            // With no settlement org on bind, the rate fields stay hidden.
            this.getView().setVisible(false, RATE_PROP);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "scorg":
                setBaseCurrencyAndRateTable();
                break;
            case "exratetable":
            case "exrate":
                setLocalAmt();
                break;
            default:
                break;
        }
    }

    private void setBaseCurrencyAndRateTable() {
        DynamicObject scorg = (DynamicObject) getModel().getValue("scorg");
        if (scorg != null) {
            this.controlRateByBaseCurrencyRate(scorg.getLong("id"));
            DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(scorg.getLong("id"));
            if (systemStatusCtrol != null) {
                DynamicObject currency = systemStatusCtrol.getDynamicObject("standardcurrency");
                DynamicObject exrateTable = systemStatusCtrol.getDynamicObject("exratetable");
                // Each missing value is written as null, and if either the currency or the table
                // is missing the rate falls back to 1.
                getModel().setValue("basecurrency", currency != null ? currency.getPkValue() : null);
                getModel().setValue("exratetable", exrateTable != null ? exrateTable.getPkValue() : null);
                if (EmptyUtil.isAnyoneEmpty(currency, exrateTable)) {
                    getModel().setValue("exrate", BigDecimal.ONE);
                }
            } else {
                // With no status record, or no org at all, the currency and table are cleared and
                // the rate is reset to 1.
                removeRate();
            }
        } else {
            removeRate();
        }
    }

    protected void setLocalAmt() {
        BigDecimal exrate = (BigDecimal) getModel().getValue("exrate");
        // An empty rate is treated as 1 and written back so the field shows the value that was
        // used.
        if (EmptyUtil.isEmpty(exrate)) {
            exrate = BigDecimal.ONE;
            getModel().setValue("exrate", exrate);
        }
        BigDecimal actPayamt = (BigDecimal) getModel().getValue(getBizAmount());
        String quotaTion = (String) getModel().getValue("quotation");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        // With no base currency, the local amount is rounded to 10 decimal places.
        int round = baseCurrency != null ? baseCurrency.getInt("amtprecision") : 10;
        getModel().setValue("localamt", TransBillHelper.getLocalAmt(actPayamt, exrate, quotaTion, round));
    }

    /**
     * 根据是否本币汇率控制汇率字段的显示与必录
     *
     * @param orgId
     */
    private void controlRateByBaseCurrencyRate(Long orgId) {
        boolean isBaseCurrencyRate = TransBillHelper.isBaseCurrencyRate(orgId);
        this.getView().setVisible(isBaseCurrencyRate, RATE_PROP);
        // Mandatory input is registered only when the fields are made visible.
        if (isBaseCurrencyRate) {
            TmcViewInputHelper.registerMustInput(this.getView(), RATE_PROP);
        }
    }

    private void removeRate() {
        getModel().setValue("basecurrency", null);
        getModel().setValue("exratetable", null);
        getModel().setValue("exrate", BigDecimal.ONE);
    }

}
