/*
 * Drives the electronic receipt list. afterDoOperation turns the chosen rows' primary keys into
 * receipt numbers through getReceiptNos and opens the receipt view. The filter panel is limited to
 * inner accounts of the user's authorized orgs. getAccountBankFilter builds that condition, and it
 * is used both for the account F7 and for the account-number dropdown built at init.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.helper.ElecReceiptViewHelper;

/**
 * @Description 电子回单列表插件
 */
public class ElecReceiptList extends AbstractTmcBillBaseList {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		BillList billList = this.getControl("billlistap");
		switch (key) {
			case "receiptinner":
				// "receiptinner" uses only the row that has focus, while "elecprintpreview" below
				// uses every selected row; both go through getReceiptNos.
				ListSelectedRow currRow = billList.getCurrentSelectedRowInfo();
				List<String> receiptNos = getReceiptNos(Collections.singletonList(currRow.getPrimaryKeyValue()));
				ElecReceiptViewHelper.openElecView(receiptNos, this.getView());
				break;
			case "elecprintpreview":
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				receiptNos = getReceiptNos(selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList()));
				ElecReceiptViewHelper.openElecView(receiptNos, this.getView());
				break;
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// startsWith matches the account field itself and any of its sub-properties, such as
		// "accountbank.bankaccountnumber".
		if (fieldName.startsWith("accountbank")) {
			// 内部账户，基础资料列表F7，设置内部账户过滤条件
			args.getQfilters().add(getAccountBankFilter());
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The dropdown options come from the same filter as the F7, so both offer the same
		// accounts; each item shows the account number and holds the account id as a string.
		DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber",
				new QFilter[]{getAccountBankFilter()});
		List<ComboItem> acctItems = new ArrayList<>(accountBanks.size());
		for (DynamicObject accountBank : accountBanks) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(accountBank.getString("bankaccountnumber")));
			item.setValue(accountBank.getString("id"));
			acctItems.add(item);
		}
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only common filter columns on the account number field get the new options; every
			// other column keeps its own.
			if (fieldName.startsWith("accountbank.bankaccountnumber")) {
				List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
				listcomitem.clear();//去掉之前的
				commonFilterColumn.setComboItems(acctItems);
			}
		}
	}

	/**
	 * 获取内部账户过滤条件
	 */
	private QFilter getAccountBankFilter() {
		String appId = getView().getFormShowParameter().getAppId();
		// Looks up the orgs that the current user may access in this app for this list's entity,
		// using the fixed key passed here.
		List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
				appId, this.getDataEntityName(), "47150e89000000ac");
		// With no authorized org, "1!=1" matches no row, so the F7 and the dropdown come out empty
		// instead of unfiltered.
		if (EmptyUtil.isEmpty(orgIds)) {
			return QFilter.of("1!=1");
		}
		// Example: for orgIds [100, 200], only inner-classified accounts whose company is 100 or
		// 200 pass.
		return new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue())
				.and(new QFilter("company", "in", orgIds));
	}

	/**
	 * 获取单据回单编号
	 */
	private List<String> getReceiptNos(List<Object> ids) {
		// Ids without a receipt row add nothing, so the result can be shorter than ids. The
		// parallel stream's collect keeps the query's row order.
		DynamicObjectCollection receipts = QueryServiceHelper.query("ifm_elecreceipt",
				"receiptno",
				new QFilter[] { new QFilter("id", "in", ids)});
		return receipts.parallelStream().map(o -> o.getString("receiptno")).collect(Collectors.toList());
	}

}
