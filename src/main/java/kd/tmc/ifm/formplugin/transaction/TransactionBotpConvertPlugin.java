/*
 * Runs during bill conversion after fields are mapped: each converted bill of the target main
 * entity type gets its billstatus set to the value of BillStatusEnum.PAY, replacing whatever value
 * the mapping put there.
 */
package kd.tmc.ifm.formplugin.transaction;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.ifm.enums.BillStatusEnum;

public class TransactionBotpConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            billDataEntity.setValue("billstatus", BillStatusEnum.PAY.getValue());
        }
    }
}
