/*
 * Runs after the platform converts source bills into ifm_loancontractbill targets, and fills each
 * target in place. It first links the loan apply found by lenderapplyno. Only when issyncdraw is
 * set and that apply carries a credit limit does it copy the limit and derive syncterm from the
 * contract's start-interest and expiry dates. Each step depends on the one before it, so a missing
 * apply skips everything and a missing date skips only the term.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 业务申请单转借款合同的转换插件
 * 1、按 lenderapplyno 查询放款申请单，填充 loanapply_id
 * 2、勾选同步动用时填充 synccreditlimit_id 及 syncterm
 *
 */
public class BizDeal2ContractConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] targeBills = targetExtDataEntitySet.FindByEntityKey("ifm_loancontractbill");
        
        for (ExtendedDataEntity targeBill:targeBills) {
        	DynamicObject contractBill = targeBill.getDataEntity();
        	
        	//1、填充放款申请单lenderapplyno
        	String billNo = contractBill.getString("lenderapplyno");
        	// queryOne returns at most one row; when no billno matches lenderapplyno, the contract
        	// gets no loanapply_id and the rest of the loop body is skipped for this bill.
        	DynamicObject applyDyn = QueryServiceHelper.queryOne("cfm_loan_apply", "id,creditlimit", new QFilter[]{new QFilter("billno", "=", billNo)});
        	if(EmptyUtil.isEmpty(applyDyn)){
        		continue;
        	}
        	contractBill.set("loanapply_id", applyDyn.getLong("id"));
        	
        	//2、勾选同步动用且放款申请单有额度时，填充同步额度
        	boolean isSyncDraw = contractBill.getBoolean("issyncdraw");
        	long creditLimitId = applyDyn.getLong("creditlimit");
        	
        	// EmptyUtil decides whether the creditlimit id counts as empty; if it does, neither
        	// synccreditlimit_id nor syncterm is written.
        	if(!isSyncDraw || EmptyUtil.isEmpty(creditLimitId)){
        		continue;
        	}
        	contractBill.set("synccreditlimit_id", creditLimitId);
        	
        	//3、由起息日和到期日计算同步期限
        	Date startDate = contractBill.getDate("startintdate");
        	Date expireDate = contractBill.getDate("expiredate");
        	
        	if(EmptyUtil.isAnyoneEmpty(startDate,expireDate)){
        		continue;
        	}
        	// The term is built by the same DateUtils.getDiff_ymd call that the apply form uses
        	// for its own term field.
        	String term = DateUtils.getDiff_ymd(startDate, expireDate);
    		contractBill.set("syncterm", term);
        }
	}

}
