/*
 * Finds an organization's default bank account of a given kind among its accounts in normal
 * status.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 扣款单银行账户
 */
public class DeductionBankHelper {

    /**
     * 组织的默认银行账户
     *
     * @param orgId 组织
     * @param flag  默认标识字段：isdefaultpay 默认付款账户，isdefaultrec 默认收款账户
     * @return 账户（含开户行、币种），没有时返回 null
     */
    public static DynamicObject getDefaultAccount(Object orgId, String flag) {
        // A null or empty orgId returns null before any query.
        if (EmptyUtil.isEmpty(orgId)) {
            return null;
        }
        // orgId is parsed through its string form, so a Long or numeric String both work, but a
        // non-numeric value throws NumberFormatException.
        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(Long.valueOf(orgId.toString()))
                .and(new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue()))
                .and(new QFilter(flag, "=", Boolean.TRUE));
        // Only the listed fields are loaded, so other fields of the returned account are not
        // available.
        return BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,bankaccountnumber,acctname,currency,defaultcurrency,openorg", filter.toArray());
    }
}
