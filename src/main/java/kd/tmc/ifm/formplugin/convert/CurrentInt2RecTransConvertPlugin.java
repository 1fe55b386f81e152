/*
 * After a bill conversion, rewrites each generated ifm_rectransbill from interest-calculation
 * data. The bill's payee account is looked up through InterestCalcHelper.queryIntObject. When a
 * record comes back, the bill's payee account, scorg, payee org and payee bank are all taken from
 * that record's intinneracct.
 */
package kd.tmc.ifm.formplugin.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InterestCalcHelper;

public class CurrentInt2RecTransConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Only target entities keyed ifm_rectransbill are processed; any other target types
        // produced by the same conversion are left as converted.
        ExtendedDataEntity[] recTrancDatas = e.getTargetExtDataEntitySet().FindByEntityKey("ifm_rectransbill");
        for (ExtendedDataEntity recTrancExtend : recTrancDatas) {
            DynamicObject recTrancBill = recTrancExtend.getDataEntity();
            // 查询付本方信息
            DynamicObject payeeBankAcct = recTrancBill.getDynamicObject("payeeaccountbank");
            // 查询计息信息表
            DynamicObject intObject = InterestCalcHelper.queryIntObject(payeeBankAcct);
            // 回写付本方信息
            if (EmptyUtil.isNoEmpty(intObject)) {
                DynamicObject intInnerAcct = intObject.getDynamicObject("intinneracct");
                // The inner account replaces the payee account first, and the next three fields
                // are read from that same object, so the four values stay consistent with one
                // another.
                recTrancBill.set("payeeaccountbank", intInnerAcct);
                recTrancBill.set("scorg", intInnerAcct.getDynamicObject("scorg"));
                recTrancBill.set("payeeorg", intInnerAcct.getDynamicObject("company"));
                recTrancBill.set("payeebank", intInnerAcct.getDynamicObject("bank"));
            }
        }
    }
}
