/*
 * Marks every ifm_rectransbill target of the conversion as audited by writing the audit status
 * value onto its data entity. Target entities of any other key in the set are left untouched.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * 
 * 业务申请单转收款交易单的转换插件，生成的单据状态为已审核
 *
 */
public class BizDeal2RecTransConvertPlugin extends AbstractConvertPlugIn {

	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] targeBills = targetExtDataEntitySet.FindByEntityKey("ifm_rectransbill");
        
        for (ExtendedDataEntity targeBill:targeBills) {
        	DynamicObject recTransBill = targeBill.getDataEntity();
        	recTransBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
	}
}
