/*
 * Builds the filter that limits which bank accounts an inner account may link to. It collects the
 * accounts already linked by other inner accounts of the same settlement center and excludes them
 * from the company's accounts, while keeping the accounts linked to this inner account selectable.
 */
package kd.tmc.ifm.formplugin.inneracct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内部账户可关联的银行账户
 */
public class FilterBankAccountsUtil {

    /**
     * 银行账户（bd_accountbanks）的过滤：内部账户所属公司的账户中未被同一结算中心的其他内部账户关联的，
     * 以及当前已关联的账户
     */
    public static QFilter getBankAccountsFilter(DynamicObject innerAccount, List<Long> currRelBankAccountIds) {
        // The other inner accounts are those with the same finorg, with this account excluded by
        // primary key.
        QFilter others = new QFilter("finorg", "=", innerAccount.getLong("finorg.id"))
                .and("id", "!=", innerAccount.getPkValue());
        List<Long> relatedByOthers = new ArrayList<>();
        for (DynamicObject acct : BusinessDataServiceHelper.load("ifm_inneracct", "id,relationacc", others.toArray())) {
            // relationacc is a collection; each row's fbasedataid.id is one linked bank account.
            acct.getDynamicObjectCollection("relationacc").forEach(r -> relatedByOthers.add(r.getLong("fbasedataid.id")));
        }
        // The current links are removed from the exclusion list so that an account shared with
        // another inner account is not filtered out while it is still linked here.
        relatedByOthers.removeAll(currRelBankAccountIds);
        return new QFilter("company", "=", innerAccount.getLong("company.id"))
                .and("id", "not in", relatedByOthers)
                .or("id", "in", currRelBankAccountIds);
    }
}
