/*
 * Edit-form plugin that keeps org, accounting org, interest object, currency and the entry of
 * accounting items consistent while the user edits, and prepares the batch save. A change of org
 * clears the accounting org and interest object, fills the accounting org when exactly one
 * candidate exists, rebuilds the entry and resets the currency. A change of interest object asks
 * for confirmation, and the old and new primary keys wait in the page cache until confirmCallBack
 * either rebuilds the entry or restores the old value. Before batchsave, the selected rows are
 * expanded to detail ids, ids already held by matching stored objects are removed, and the rest is
 * passed to the operation as JSON. An "isAllLegal" cache flag then tells afterDoOperation whether
 * to return "partsave" or "allsave" to the parent. The same plugin serves the single form and the
 * "ifm_extintobjectbatch" entity, which differ in row selection and in how the name is built.
 */
package kd.tmc.ifm.formplugin.extintobject;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.intobject.IntObjectBaseEdit;
import kd.tmc.ifm.helper.GLBalanceHelper;

/**
 * @Description 关联计息对象编辑插件
 */
public class ExtIntObjectEdit extends IntObjectBaseEdit implements
        BeforeF7SelectListener, ClickListener {

	/**
	 * Used both as the confirm callback id for switching the interest object and as the page-cache
	 * key that holds the new object's primary key as a string.
	 */
	public static final String CHANGE_INTOBJECT_CALLBACK = "change_intobject_callback";

	/**
	 * Confirm callback id for the prompt about rows without a detail range; a Yes answer runs
	 * batchsave.
	 */
	public static final String BATCHSAVE_CALLBACK = "batchsave_callback";

	/**
	 * Page-cache key holding the previous interest object's primary key, which is written back if
	 * the user declines the switch.
	 */
	public static final String CHANGE_INTOBJECT_OLD = "change_intobjectold";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each of these keys must be a BasedataEdit control, because addBeforeF7SelectListener
		// casts every control to that type.
		addBeforeF7SelectListener("org", "intobject", "referrate", "accountorg");
		addClickListeners("detail");
		addItemClickListeners("toolbarap");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 清空核算组织
		getModel().setValue("accountorg", null);
		setDefaultOrg();
		setCurrency();
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initModelView();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		switch (propName) {
			case "relateitem":
				// 是否关联计息项目
				setItemEntryView();
				setIntobjectName();
				break;
			case "select":
				// 切换选中行
				selectItemChgEvt();
				break;
			case "detail":
				setIntobjectName();
				break;
			case "intobject":
				intobjectChgEvt(e);
				break;
			case "org":
				// 组织切换
				orgChgEvt();
				break;
			case "accountorg":
				// 核算组织切换
				AccountOrgChgEvt();
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		// Both callbacks end in setIntobjectName below, so the name is rebuilt whatever the
		// answer.
		if (callBackId.equals(CHANGE_INTOBJECT_CALLBACK)) {
			if (result == MessageBoxResult.Yes) {
				String newValue = this.getPageCache().get(CHANGE_INTOBJECT_CALLBACK);
				// Written without a change event so that intobjectChgEvt does not run again and
				// open a second prompt; the entry is then rebuilt for the new object.
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intobject", newValue);
				// 切换计息对象
				createAssItems();
				getPageCache().remove(CHANGE_INTOBJECT_CALLBACK);
			} else {
				// Any answer other than Yes restores the previous key. intobjectChgEvt only
				// prompts when an old value existed, so this cache entry is set whenever this
				// branch runs.
				String oldData = this.getPageCache().get(CHANGE_INTOBJECT_OLD);
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intobject", oldData);
				getPageCache().remove(CHANGE_INTOBJECT_OLD);
			}
		} else if (callBackId.equals(BATCHSAVE_CALLBACK)) {
			if (result == MessageBoxResult.Yes) {
				getView().invokeOperation("batchsave");
			}
		}
		setIntobjectName();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		// Only batchsave with "relateitem" ticked is checked here; the Boolean is unboxed, so the
		// field must hold a value.
		if (StringUtils.equals(operate.getOperateKey(), "batchsave")
			&& ((Boolean) this.getModel().getValue("relateitem"))) {
			// Besides returning the remaining ids, this call writes the "isAllLegal" flag that
			// afterDoOperation reads once the save succeeds.
			Map<Object, List<Object>> validateResult = this.getUnRepeatFlex();
			// 没有可生成的核算项目明细时提示并取消操作
				if (validateResult.size() == 0) {
					// An empty map means that no selected row produced ids, or that every id
					// already exists on a stored object.
					this.getView().showErrorNotification(ResManager.loadKDString("保存失败，计息对象均已存在，请确认。", "ExtIntObjectEdit_4", "tmc-ifm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			// 将待生成的核算项目明细传给批量保存操作
			operate.getOption().setVariableValue("legalResult", JSON.toJSONString(validateResult));
		}
	}

	/* 获取未重复的核算项目明细 */
	private Map<Object, List<Object>> getUnRepeatFlex() {
		// Keys are the primary keys of the selected rows' accounting items and values are their
		// detail ids. Two rows with the same item overwrite each other, and the later row wins.
		Map<Object, List<Object>> result = new HashMap<>(12);
		// 1.取计息对象所有已选中的核算项目
		DynamicObjectCollection entry = getModel().getEntryEntity("entry");
		for (DynamicObject row : entry) {
			if (!row.getBoolean("select")) {
				continue;
			}
			String detailIdStr = row.getString("detailid");
			List<Object> ids = new ArrayList<>(12);
			DynamicObject asstActItem = row.getDynamicObject("asstactitem");
			// The item's value source names the entity that holds its detail records; it is used
			// only when the row has no explicit detail ids.
			String valueSource = asstActItem.getDynamicObject("valuesource").getString("number");
			if (EmptyUtil.isNoEmpty(detailIdStr)) {
				// detailid uses the ";"-joined format written by closedCallBack, so "101;102"
				// becomes [101, 102]. A part that is not numeric makes Long.valueOf throw.
				String[] idParts = detailIdStr.split(";");
				for (String idPart : idParts) {
					ids.add(Long.valueOf(idPart));
				}
			} else {
				// 核算明细维值为空，获取核算项目类型下所有的可用的核算项目主键
				Map<Object, DynamicObject> flexMap = TmcDataServiceHelper.loadFromCache(valueSource,
					new QFilter[]{new QFilter("enable", QCP.equals, "1")});
				if (EmptyUtil.isNoEmpty(flexMap)) {
					flexMap.entrySet().stream().forEach(v -> ids.add(v.getKey()));
				}
			}
			// Rows that yield no ids at all are left out of the result.
			if (EmptyUtil.isNoEmpty(ids)) {
				result.put(asstActItem.getPkValue(), ids);
			}
		}
		// 2.统计移除前的明细个数
		int initCount = getElementCount(result);
		// 3.移除重复核算项目
		removeRepeatFlex(result);
		int legalCount = getElementCount(result);
		// Example: 5 ids before removal and 3 after gives "false", which leads to "partsave"; 5
		// and 5 gives "true". 0 after also gives "true", but in that case beforeDoOperation
		// cancels the save.
		getPageCache().put("isAllLegal", legalCount == 0 ? "true" :
				(legalCount == initCount ? "true" : "false"));
		return result;
	}

	/*
	* 统计集合元素个数
	* */
	private int getElementCount(Map<Object, List<Object>> data) {
		// Sums the sizes of all value lists, so {A:[1,2], B:[3]} gives 3. A null or empty map, and
		// null or empty lists, count as 0.
		if (null == data || data.size() == 0) {
			return 0;
		}
		int count = 0;
		for (Map.Entry<Object, List<Object>> entry : data.entrySet()) {
			List<Object> value = entry.getValue();
			if (EmptyUtil.isNoEmpty(value)) {
				count += value.size();
			}
		}
		return count;
	}

	/*
	 * 移除重复的计息对象明细中的核算项目
	 * */
	private void removeRepeatFlex(Map<Object, List<Object>> data) {
		// Changes data in place. Each early return below leaves it untouched, so all ids are then
		// treated as new.
		if (CollectionUtils.isEmpty(data)) {
			return;
		}
		IDataModel model = getModel();
		// 核算对象，限制条件
		DynamicObject intobject = (DynamicObject) model.getValue("intobject");
		if (EmptyUtil.isEmpty(intobject)) {
			return;
		}
		DynamicObject accountOrg = (DynamicObject)model.getValue("accountorg");
		QFilter qfilter = new QFilter("intobject", QCP.equals, intobject.getPkValue());
		// Stored objects match only if they share the interest object and accounting org, are
		// enabled and linked to items, and contain one of the items selected now.
		qfilter.and("accountorg", QCP.equals, accountOrg.getPkValue());
		qfilter.and("relateitem", QCP.equals, "1");
		qfilter.and("enable", QCP.equals, "1");
		DynamicObjectCollection entrys = model.getEntryEntity("entry");
		List<Object> selectIterms = entrys.stream().filter(v -> v.getBoolean("select"))
			.map(v -> v.getDynamicObject("asstactitem").getPkValue())
			.collect(Collectors.toList());
		if (EmptyUtil.isEmpty(selectIterms)) {
			return;
		}
		qfilter.and("entry.asstactitem.id", QCP.in, selectIterms);
		Map<Object, DynamicObject> extIntobjectFromDB = TmcDataServiceHelper.loadFromCache(
				"ifm_extintobject", qfilter.toArray());
		if (EmptyUtil.isEmpty(extIntobjectFromDB)) {
			return;
		}
		List<DynamicObject> flexEntrys = new ArrayList<>(12);
		for (Map.Entry<Object, DynamicObject> entry : extIntobjectFromDB.entrySet()) {
			// Entry rows of all matching stored objects are flattened into one list before they
			// are grouped by item.
			DynamicObjectCollection flexs = entry.getValue().getDynamicObjectCollection("entry");
			if (EmptyUtil.isEmpty(flexs)) {
				continue;
			}
			flexEntrys.addAll(flexs);
		}
		// Only selected rows of stored objects count as existing; "detailid" holds their ids joined by ";".
		Map<Object, List<Object>> flexEntryMap = flexEntrys.stream().filter(v -> v.getBoolean("select"))
				.collect(Collectors.groupingBy(v -> v.getDynamicObject("asstactitem").getPkValue(),
						Collectors.mapping(v -> v.get("detailid"), Collectors.toList())));
		List<Object> waitRemoveItems = new ArrayList<>(12);
		for (Map.Entry<Object, List<Object>> entry : data.entrySet()) {
			Object itemId = entry.getKey();
			// Example: data {A:[101,102,103]} and a stored row for A with detailid "101;103"
			// leaves A:[102]. A stored row with an empty detailid removes nothing.
			List<Object> repeatFlex = flexEntryMap.getOrDefault(itemId, new ArrayList<>());
			for (Object repeatIds : repeatFlex) {
				if (EmptyUtil.isNoEmpty(repeatIds)) {
					entry.getValue().removeAll(Arrays.stream(repeatIds.toString().split(";")).map(Long::valueOf)
						.collect(Collectors.toList()));
				}
			}
			// Items left without ids are collected here and removed after the loop, because
			// removing from data while iterating its entry set would fail.
			if (EmptyUtil.isEmpty(entry.getValue())) {
				waitRemoveItems.add(itemId);
			}
		}
		// 移除已没有需要生成明细的核算项目
		for (Object waitRemoveItem : waitRemoveItems) {
			data.remove(waitRemoveItem);
		}
	}

	/**
	 * 组织切换，清空核算组织和计息对象，设置默认核算组织和币种
	 */
	private void orgChgEvt() {
		// Both fields are cleared without events, so neither AccountOrgChgEvt nor intobjectChgEvt
		// runs and no confirmation opens.
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "accountorg", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intobject", null);
		// 自动取当前组织对应的核算组织
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (EmptyUtil.isNoEmpty(org)) {
			List<Long> accountOrgs = getAccountOrgIds(org);
			// The accounting org is filled only when exactly one candidate exists; with none or
			// several, the user chooses from the picker limited by initAccountOrgControlEvi.
			if (EmptyUtil.isNoEmpty(accountOrgs) && accountOrgs.size() == 1) {
				getModel().setValue("accountorg", accountOrgs.get(0));
			}
		}
		// The interest object is now null, so createAssItems just empties the entry.
		createAssItems();
		setCurrency();
	}

	/**
	 * 核算组织切换，清空计息对象的数据
	 */
	private void AccountOrgChgEvt() {
		// The interest-object picker is filtered by accounting org, so the old choice is dropped
		// silently and the entry emptied instead of prompting.
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intobject", null);
		// 重新生成核算项目录入项
		createAssItems();
	}

	/**
	 * 行选择切换时，需要设置其他行都不选中
	 */
	private void selectItemChgEvt() {
		IDataModel model = getModel();
		// 点击选中，其他行都清空；
		int currentRow = model.getEntryCurrentRowIndex("entry");
		DynamicObject currentEntry = model.getEntryRowEntity("entry", currentRow);
		if (EmptyUtil.isEmpty(currentEntry)) {
			return;
		}
		boolean isBatchAdd = getModel().getDataEntityType().getName().equals("ifm_extintobjectbatch");
		// The batch entity allows several ticked rows: each row's detail fields are editable
		// exactly when it is ticked, and unticking the current row clears its values.
		if (isBatchAdd) {
			int entryRow = model.getEntryRowCount("entry");
			for (int i = 0; i < entryRow; i++) {
				DynamicObject entryRowEntity = model.getEntryRowEntity("entry", i);
				getView().setEnable(entryRowEntity.getBoolean("select"), i, "detail", "detailid");
			}
			if (currentEntry.getBoolean("select")) {
				getView().setEnable(Boolean.TRUE, currentRow, "detail");
			} else {
				// 清空录入的值
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "detailid", null, currentRow);
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "detail", null, currentRow);
				getView().setEnable(Boolean.FALSE, currentRow, "detail");
			}
			return;
		}
		// The single form works like a radio button: only the current row, when ticked, stays
		// editable, while every other row is unticked and its detail values are cleared without
		// events.
		int entryRow = model.getEntryRowCount("entry");
		for (int i = 0; i < entryRow; i++) {
			if (i == currentRow && currentEntry.getBoolean("select")) {
				getView().setEnable(Boolean.TRUE, i, "detail", "detailid");
			} else {
				// 清空录入的值
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "select", Boolean.FALSE, i);
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "detailid", null, i);
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "detail", null, i);

				getView().setEnable(Boolean.FALSE, i, "detail", "detailid");
			}
		}
		setIntobjectName();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals(evt.getItemKey(), "btn_batchsave")) {
			DynamicObjectCollection entry = getModel().getEntryEntity("entry");
			// Saves directly when there are no rows, or when every ticked row already has detail
			// ids; unticked rows are never considered here.
			if (EmptyUtil.isEmpty(entry)) {
				getView().invokeOperation("batchsave");
				return;
			}
			List<DynamicObject> selectDetails = entry.stream().filter(v -> v.getBoolean("select"))
				.filter(v -> EmptyUtil.isEmpty(v.get("detailid"))).collect(Collectors.toList());
			if (EmptyUtil.isEmpty(selectDetails)) {
				getView().invokeOperation("batchsave");
				return;
			}
			// Lists each ticked item type that has no detail range, in 【】 joined by full-width
			// commas, and the same text fills both placeholders of the message.
			StringJoiner sj = new StringJoiner("，");
			for (DynamicObject selectDetail : selectDetails) {
				DynamicObject itemType = selectDetail.getDynamicObject("asstactitem");
				if (EmptyUtil.isEmpty(itemType)) {
					continue;
				}
				sj.add("【" + itemType.getDynamicObject("valuesource").getString("name") + "】");
			}
			// On Yes, confirmCallBack runs batchsave; on No, nothing is saved.
			ConfirmCallBackListener listener = new ConfirmCallBackListener(BATCHSAVE_CALLBACK, this);
			this.getView().showConfirm(
				String.format(ResManager.loadKDString("核算项目类型为%1$s的明细范围未维护，会将该组织核算项目为%2$s下的所有明细项进行创建计息对象，是否确认？",
					"ExtIntObjectEdit_3",
					"tmc-ifm-formplugin", new Object[0]), sj.toString(), sj.toString()),
				MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 依赖核算项目引用：弹出核算项目，根据项目类型进行获取
		if (evt.getSource() instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) evt.getSource();
			if (StringUtils.equals(textEdit.getKey(), "detail")) {
				showAsstDetailF7();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// 刷新核算项目F7多选返回数据
		if (StringUtils.equals(evt.getActionId(), "detail")) {
			ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) evt.getReturnData();
			if (EmptyUtil.isEmpty(selectedRow)) {
				return;
			}
			IDataModel model = getModel();
			List<Object> billIds = selectedRow.stream().map(row -> row.getPrimaryKeyValue())
				.collect(Collectors.toList());
			int currRowIndex = model.getEntryCurrentRowIndex("entry");
			// Primary keys are joined with ";" into the format that getUnRepeatFlex,
			// removeRepeatFlex and showAsstDetailF7 split again.
			String billIdStr = selectedRow.stream().map(row -> row.getPrimaryKeyValue().toString()).collect(Collectors.joining(";"));
			// 回填存储主键字符串
			getModel().setValue("detailid", billIdStr, currRowIndex);
			// 回填核算项目名称
			DynamicObject entry = model.getEntryRowEntity("entry", currRowIndex);
			DynamicObject asstActItem = entry.getDynamicObject("asstactitem");
			String itemType = asstActItem.getDynamicObject("valuesource").getString("number");
			// Display names are loaded from the value-source entity of the current row's item and
			// shown joined with ",".
			DynamicObject[] asstDetails = TmcDataServiceHelper.load(itemType,
				"name", new QFilter[]{new QFilter("id", QCP.in, billIds)});
			List<String> names = Arrays.stream(asstDetails).map(v -> v.getString("name"))
				.collect(Collectors.toList());
			model.setValue("detail", String.join(",", names));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propName = evt.getProperty().getName();
		// Each case adds list filters to, or cancels, the picker that is about to open for that
		// field.
		switch (propName) {
			case "intobject":
				// 计息对象，根据核算组织过滤
				initAcctControlEvi(evt);
				break;
			case "referrate":
				// 参考利率，根据币种和起息日过滤
				initReferRateControlEvi(evt);
				break;
			case "accountorg":
				// 核算组织
				initAccountOrgControlEvi(evt);
				break;
			case "org":
				// 组织
				initCompanyControlEvi(evt);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		OperationResult result = evt.getOperationResult();
		// A failed or missing operation result changes nothing on the form.
		if (null != result && result.isSuccess()) {
			switch (operateKey) {
				// Disabling returns the record to the saved status and unlocks the editable and
				// visible keys; enabling sets the audited status and locks them again.
				case "disable":
					// 禁用
					getModel().setValue("status", BillStatusEnum.SAVE.getValue());
					getView().setEnable(Boolean.TRUE, ENABLE_KEYS);
					getView().setVisible(Boolean.TRUE, VISIBLE_KEYS);
					break;
				case "enable":
					// 启用
					getModel().setValue("status", BillStatusEnum.AUDIT.getValue());
					getView().setEnable(Boolean.FALSE, ENABLE_KEYS);
					getView().setVisible(Boolean.FALSE, VISIBLE_KEYS);
					break;
				case "save":
					// 保存成功后
					String enable = (String) getModel().getValue("enable");
					getView().setVisible(enable.equals("0"), VISIBLE_KEYS);
					getView().updateView("entry");
					break;
				case "batchsave":
					// A missing flag also leads to "allsave"; only the exact string "false"
					// written by getUnRepeatFlex gives "partsave".
					String isAllLegal = getPageCache().get("isAllLegal");
					if (StringUtils.equals("false", isAllLegal)) {
						getView().returnDataToParent("partsave");
					} else {
						getView().returnDataToParent("allsave");
					}
				default:
					break;
			}
		}
	}

	/**
	 * 控件设置监听
	 *
	 * @param controls
	 */
	private void addBeforeF7SelectListener(String... controls) {
		for (String controlName : controls) {
			BasedataEdit controlF7 = this.getControl(controlName);
			controlF7.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 关联计息项目---设置分录是否可见
	 */
	private void setItemEntryView() {
		// Ticking the box shows the entry and builds one row per item of the interest object.
		// Unticking deletes all rows and hides the entry.
		IDataModel model = getModel();
		boolean relateItem = (boolean) model.getValue("relateitem");
		if (relateItem) {
			getView().setVisible(true, "entry");
			// 生成计息项目录入
			createAssItems();
		} else {
			model.deleteEntryData("entry");
			getView().setVisible(false, "entry");
		}
	}

	/**
	 * 计息对象根据核算组织过滤
	 *
	 * @param evt
	 */
	private void initAcctControlEvi(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		DynamicObject accountorg = (DynamicObject) getModel().getValue("accountorg");
		// Without an accounting org the picker is cancelled with a tip, since the filters below
		// depend on it.
		if (EmptyUtil.isEmpty(accountorg)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
				"ExtIntObjectEdit_0", "tmc-ifm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// 控制策略为5或分配给核算组织使用的科目，并按核算组织账簿的科目表过滤
		SqlBuilder sqlBuilder = new SqlBuilder();
		List<Object> params = new ArrayList<>();
		params.add(accountorg.getPkValue());
		sqlBuilder.append("select fdataid from t_bd_account_u where fuseorgid = ?", params);
		// Reads, on the "fi" route, the ids linked to the accounting org as use org; the data set
		// is closed once all rows are read.
		DataSet result = DB.queryDataSet("GLBanlanceQuery", new DBRoute("fi"), sqlBuilder);
		List<Object> dataIds = new ArrayList<>(16);
		QFilter qfilter = new QFilter("ctrlstrategy", QCP.equals, "5");
		while (result.hasNext()) {
			dataIds.add(result.next().getLong("fdataid"));
		}
		result.close();
		// When no linked ids are found, only the control-strategy condition remains.
		if (EmptyUtil.isNoEmpty(dataIds)) {
			qfilter.or(new QFilter("id", QCP.in, dataIds));
		}
		qFilters.add(qfilter);
		// The account-table restriction is added only when the accounting org has an account book.
		DynamicObject accountBook = GLBalanceHelper.getAccountBook(accountorg.getLong("id"));
		if (null != accountBook) {
			qFilters.add(new QFilter("accounttable", QCP.equals, accountBook.getDynamicObject("accounttable").getPkValue()));
		}
	}


	/**
	 * 参考利率根据币种和起息日过滤
	 *
	 * @param evt
	 */
	private void initReferRateControlEvi(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		DynamicObject intCurrency = (DynamicObject) getModel().getValue("currency");
		if (EmptyUtil.isEmpty(intCurrency)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择币种。",
				"ExtIntObjectEdit_1", "tmc-ifm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// The start-interest date must be filled as well; otherwise the picker is cancelled.
		if (!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "startintdate")) {
			evt.setCancel(true);
			return;
		}
		QFilter qfilter = new QFilter("currency", QCP.equals, intCurrency.getPkValue());
		// Keeps rates in the form's currency whose history entry has an effective date on or
		// before the start-interest date.
		qfilter.and(new QFilter("hist_entry.e_effectivedate", QCP.less_equals,
			getModel().getValue("startintdate")));
		qFilters.add(qfilter);
	}


	/*
	 * 核算组织
	 * */
	private void initAccountOrgControlEvi(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// Without an org or any candidate accounting org, the list is restricted to id 0 instead
		// of being left unfiltered.
		if (EmptyUtil.isEmpty(org)) {
			qFilters.add(new QFilter("id", QCP.equals, 0));
			return;
		}
		List<Long> accountOrgIds = getAccountOrgIds(org);
		if (EmptyUtil.isEmpty(accountOrgIds)) {
			qFilters.add(new QFilter("id", QCP.equals, 0));
			return;
		}
		qFilters.add(new QFilter("id", QCP.in, accountOrgIds));
	}

	/**
	 * 组织根据当前用户有权限的资金组织过滤
	 *
	 * @param evt
	 */
	private void initCompanyControlEvi(BeforeF7SelectEvent evt) {
		Long userPK = RequestContext.get().getCurrUserId();
		String appId = getView().getFormShowParameter().getAppId();
		// The org picker is limited to the orgs that getAuthorizedBankOrgId returns for the
		// current user, this app and this entity with the given permission item.
		List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId,
			"ifm_extintobject", "47156aff000000ac");
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, authorizedBankOrgId));
	}

	/*
	* 核算项目明细多选引用
	* */
	private void showAsstDetailF7() {
		IDataModel model = getModel();
		DynamicObject entry = model.getEntryRowEntity("entry",
			model.getEntryCurrentRowIndex("entry"));
		DynamicObject valueSource = entry.getDynamicObject("asstactitem").getDynamicObject("valuesource");
		// An item without a value source opens no picker.
		if (EmptyUtil.isEmpty(valueSource)) {
			return;
		}
		String itemType = valueSource.getString("number");
		// Multi-select is offered only on the batch entity; the single form picks one detail per
		// row.
		boolean isMultiSelect = getModel().getDataEntityType().getName().equals("ifm_extintobjectbatch");
		// 获取明细引用
		ListShowParameter parameter = ShowFormHelper.createShowListForm(itemType,
			isMultiSelect, 0, true);
		// 设置选中行
		String selectDetailIdStr = entry.getString("detailid");
		// Ids already stored in the row are pre-selected in the picker, except when the stored
		// value is "0".
		if (EmptyUtil.isNoEmpty(selectDetailIdStr) && !StringUtils.equals(selectDetailIdStr, "0")) {
			Object[] selectDetailIds = Arrays.stream(selectDetailIdStr.split(";"))
				.map(Long::valueOf).toArray();
			parameter.setSelectedRows(selectDetailIds);
		}
		parameter.setCloseCallBack(new CloseCallBack(this, "detail"));
		// Only enabled detail records are offered, which matches the enabled filter used in
		// getUnRepeatFlex.
		parameter.getListFilterParameter().getQFilters().add(new QFilter("enable",
			QCP.equals, "1"));
		getView().showForm(parameter);
	}

	/**
	 * 切换计息对象时，确认后清空并重新生成辅助核算项录入，取消则恢复原计息对象
	 *
	 * @param e
	 */
	private void intobjectChgEvt(PropertyChangedArgs e) {
		// Only the first change-set entry is read; the model already holds the new value while the
		// prompt is open.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// A first choice with no previous object rebuilds the entry at once without asking.
		if (oldValue == null) {
			getPageCache().put(CHANGE_INTOBJECT_OLD, null);
			createAssItems();
			return;
		}
		getPageCache().put(CHANGE_INTOBJECT_OLD, ((DynamicObject) oldValue).getPkValue().toString());
		Object propValue = e.getChangeSet()[0].getNewValue();
		// Clearing the object stores no new key and opens no prompt, so the existing rows stay as
		// they are.
		if (propValue == null) {
			getPageCache().put(CHANGE_INTOBJECT_CALLBACK, null);
			return;
		}
		// The new key is kept so confirmCallBack can write it back on Yes; the old key stored
		// above is written back otherwise.
		getPageCache().put(CHANGE_INTOBJECT_CALLBACK, ((DynamicObject) propValue).getPkValue().toString());
		ConfirmCallBackListener listener = new ConfirmCallBackListener(CHANGE_INTOBJECT_CALLBACK, this);
		String confirmMsg = ResManager.loadKDString("计息对象切换，将清除部分信息，是否确认切换？",
			"ExtIntObjectEdit_2", "tmc-ifm-formplugin", new Object[0]);
		getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
	}

	/**
	 * 生成核算项目录入项
	 */
	private void createAssItems() {
		// 1.清除原录入
		getModel().deleteEntryData("entry");
		// 2.生成当前计息项目类型涉及的核算项目录入
		DynamicObject accountview = (DynamicObject) getModel().getValue("intobject");
		// Without an interest object the entry stays empty and the name is not rebuilt.
		if (null == accountview) {
			return;
		}
		DynamicObjectCollection asstItemEntry = accountview.getDynamicObjectCollection(
			"checkitementry");
		if (CollectionUtils.isEmpty(asstItemEntry)) {
			setIntobjectName();
			return;
		}
		TableValueSetter vs = new TableValueSetter();
		vs.addField("asstactitem");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// One row per non-empty item in the object's check-item entry, in that entry's order; all
		// rows are created in one batch.
		for (DynamicObject row : asstItemEntry) {
			DynamicObject asstactItem = row.getDynamicObject("asstactitem");
			if (EmptyUtil.isEmpty(asstactItem)) {
				continue;
			}
			vs.addRow(new Object[]{asstactItem.getPkValue()});
		}
		model.batchCreateNewEntryRow("entry", vs);
		// Sets the enabled state of the new rows before the name is rebuilt.
		selectItemChgEvt();
		setIntobjectName();
	}

	/**
	 * 计息对象名称根据核算对象、核算项目设置名称
	 */
	private void setIntobjectName() {
		IDataModel model = getModel();
		DynamicObject accountiew = (DynamicObject) model.getValue("intobject");
		boolean relate = (boolean) model.getValue("relateitem");
		// Name starts from the interest object's name, or "" when no object is set.
		String name = EmptyUtil.isEmpty(accountiew) ? "" : accountiew.getString("name");
		if (!relate) {
			model.setValue("name", name);
			return;
		}
		boolean isBatchAdd = getModel().getDataEntityType().getName().equals("ifm_extintobjectbatch");
		// 只有单据形态才拼接
		if (!isBatchAdd) {
			DynamicObjectCollection entry = model.getEntryEntity("entry");
			for (DynamicObject row : entry) {
				if (!row.getBoolean("select")) {
					continue;
				}
				name += row.getString("detail");
				break;
			}
		}
		model.setValue("name", name);
	}

	/**
	 * 设置当前用户有权限的默认组织
	 */
	private void setDefaultOrg() {
		// An org that is already set, such as one passed in by the caller, is kept.
		if (EmptyUtil.isNoEmpty(getModel().getValue("org"))) {
			return;
		}
		String appId = getView().getFormShowParameter().getAppId();
		DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId,
			"ifm_extintobject", "47156aff000000ac");
		this.getModel().setValue("org", currentPermOrg);
	}
	/*
	*  根据所属组织设置币种
	* */
	private void setCurrency() {
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		// With no org the currency is cleared; otherwise it becomes the org's base currency.
		if (EmptyUtil.isEmpty(org)) {
			getModel().setValue("currency", null);
			return;
		}
		DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
		getModel().setValue("currency", baseCurrency);
	}

	/*
	* 根据组织查询核算组织（本组织 和 下级核算组织）
	* */
	private List<Long> getAccountOrgIds(DynamicObject org) {
		Long orgId = org.getLong("id");
		// Candidates come from OrgUnitServiceHelper.getFromOrgs with the codes shown, and the org
		// itself is appended when its "fisaccounting" flag is set.
		List<Long> accountOrgIds = OrgUnitServiceHelper.getFromOrgs("08", orgId, "10");
		if (org.getBoolean("fisaccounting")) {
			accountOrgIds.add(orgId);
		}
		return accountOrgIds;
	}

	/*
	* 根据单据状态，界面元素设置
	* */
	private void initModelView() {
		// 仅单个维护界面处理启用状态
		boolean isSingle = "ifm_extintobject".equals(getView().getFormShowParameter().getFormId());
		// Enable-state handling applies only to the single form and only to records already
		// stored: "0" keeps the keys visible and editable, and any other value locks them.
		if (isSingle && checkupdate()) {
			String enable = (String) getModel().getValue("enable");
			boolean isDisable = enable.equals("0");
			getView().setVisible(isDisable, VISIBLE_KEYS);
			getView().setEnable(isDisable, ENABLE_KEYS);
		}
		boolean relateItem = (boolean) getModel().getValue("relateitem");
		// 未关联则不显示关联分录
		getView().setVisible(relateItem, "entry");
	}

	/*
	* 判断当前计息对象是否已保存
	* */
	private boolean checkupdate() {
		// Looks up the current data entity's id in the stored records; a record that has not been
		// saved yet yields nothing, so the method returns false.
		DynamicObject exitIntObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject",
			"id,lastintdate", new QFilter[]{new QFilter("id", QCP.equals,
				getModel().getDataEntity().getLong("id"))});
		return EmptyUtil.isNoEmpty(exitIntObject);
	}

}
