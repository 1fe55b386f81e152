/*
 * Adjusts converted transaction handling bills after conversion. For each target bill it loads the
 * source repayment bill and sums the actual interest on loan entries marked for combined interest
 * payment. When that sum is positive, it sets actpayamt to the repayment amount plus that
 * interest.
 */
package kd.tmc.ifm.formplugin.transhandlebill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class RePayConvertTransHandlePlugin  extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity entity : entries) {
            DynamicObject dataEntity = entity.getDataEntity();
            // The target's sourcebillid is the key used to load the cfm_repaymentbill, reading
            // only the amount and loan entry fields used below.
            long billid = dataEntity.getLong("sourcebillid");
            QFilter qFilter = new QFilter("id", QCP.equals,billid);
            DynamicObject repaymentBill = TmcDataServiceHelper.loadSingle("cfm_repaymentbill", "amount,totalamt,loans,loans.e_combineinst,loans.e_actintamt", qFilter.toArray());
            DynamicObjectCollection loans = repaymentBill.getDynamicObjectCollection("loans");
            // 汇总分录中合并付息行的实付利息
            BigDecimal intAmt = loans.stream().filter(o -> o.getBoolean("e_combineinst"))
                    .map(o -> o.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 还款金额
            BigDecimal repayAmt = repaymentBill.getBigDecimal("amount");
            // Only a positive sum overrides actpayamt; with no combined-interest rows the mapped
            // value stays. For example, amount 1000 with combined interest 50 gives 1050.
            if (intAmt.compareTo(BigDecimal.ZERO) > 0) {
                // 有合并付息时，实付金额包含利息
                dataEntity.set("actpayamt", intAmt.add(repayAmt));
            }
        }
    }

}
