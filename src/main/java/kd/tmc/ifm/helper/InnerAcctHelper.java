/*
 * Loads the unfinished cashier bills on a bank account, used when checking what still depends on
 * an account linked to an inner account.
 */
package kd.tmc.ifm.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * 内部账户的关联业务
 */
public class InnerAcctHelper {

    /**
     * 银行账户上未完成（未付款）的出纳单据，如收款单、付款单、代发单，按单据id
     */
    public static Map<Object, DynamicObject> loadRelBill(String billEntity, long bankAcctId) {
        QFilter filter = new QFilter("accountbank", "=", bankAcctId)
                .and("billstatus", "!=", BillStatusEnum.PAY.getValue());
        // The result map is keyed by primary key, with only id and billstatus loaded on each bill.
        return BusinessDataServiceHelper.loadFromCache(billEntity, "id,billstatus", filter.toArray());
    }
}
