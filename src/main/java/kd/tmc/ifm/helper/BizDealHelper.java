/*
 * Adds filters for a loan bill's borrowing-account selector, based on the org, currency and
 * settlement center values in the model.
 */
package kd.tmc.ifm.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;

/**
 * 内部贷款业务单据工具
 */
public class BizDealHelper {

    /**
     * 借款账户f7：申请组织的、单据币种的、在结算中心开立的账户；未填的条件不过滤
     */
    public static void setBankAccountF7(IDataModel model, List<QFilter> qFilters) {
        // Each condition is added only when its header field is filled, so an empty header adds no
        // filters.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            qFilters.add(TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id")));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            // The bill currency is matched through the fbasedataid sub-field of the account's
            // currency.
            qFilters.add(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
        }
        DynamicObject settleCenter = (DynamicObject) model.getValue("settlecenter");
        if (settleCenter != null) {
            // The account's bank must be the bill's settlement center, so only accounts opened in
            // that center are listed.
            qFilters.add(new QFilter("bank.id", "=", settleCenter.getPkValue()));
        }
    }
}
