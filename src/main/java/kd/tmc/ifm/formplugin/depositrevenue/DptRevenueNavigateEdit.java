/*
 * Restricts the settlement-center picker on the deposit revenue form to the centers the current
 * app is allowed to use. registerListener attaches this plugin to the "settlecenter" control, so
 * beforeF7Select runs each time its list opens. beforeF7Select then adds an id filter built from
 * getAuthorizedBankCenterIds.
 */
package kd.tmc.ifm.formplugin.depositrevenue;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description 存款计息导航插件
 */
public class DptRevenueNavigateEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {


	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// Without this registration the picker would open with no permission filter.
		BasedataEdit settleCenterF7 = this.getControl("settlecenter");
		settleCenterF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//结算中心过滤
		QFilter filter = new QFilter("id", "in", getAuthorizedBankCenterIds());
		// The cast assumes the picker shows a list; the filter is added to its existing filters,
		// so it narrows them instead of replacing them.
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.getListFilterParameter().getQFilters().add(filter);
	}

	/**
	 * 获取当前应用下有权限的结算中心
	 */

	private Set<Long> getAuthorizedBankCenterIds() {
		String appId = getView().getFormShowParameter().getAppId();
		// If there is no app id, no permission lookup is made and the picker is filtered on an
		// empty id set.
		if (EmptyUtil.isNoEmpty(appId)) {
			return SettleCenterHelper.hasPermissionSettleCenter(appId,"ifm_dptrevenuebatch","47150e89000000ac");
		}
		return Collections.emptySet();
	}
}
