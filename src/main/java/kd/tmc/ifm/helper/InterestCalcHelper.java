package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计息相关查询
 */
public class InterestCalcHelper {

    /**
     * 查询银行账户的计息对象（带实际计息内部账户），账户为空或没有计息对象时为null
     */
    public static DynamicObject queryIntObject(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("ifm_bankacctintobject", "id,intobject,intinneracct",
                new QFilter("intobject", "=", bankAcct.getPkValue()).toArray());
    }
}
