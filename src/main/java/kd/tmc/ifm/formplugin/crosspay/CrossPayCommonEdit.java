/*
 * Edit plugin for cross-border remittance fields on ifm_deduction and other bill forms. The "agent
 * bank" is paybank on ifm_deduction and agentfinorg on other forms. Changes to the payee bank or
 * the agent bank set the iscrosspay flag by comparing the two banks' countries. A changed agent
 * bank or flag then picks a default crosstrantype whose bank category matches the agent bank. The
 * crosstrantype F7 lookup is limited to the same category. The chosen type's bei_crosstrantype
 * entry rows decide which form fields are visible, which combo items they offer, and what default
 * values they receive.
 */
package kd.tmc.ifm.formplugin.crosspay;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 跨境汇款信息基础编辑插件
 */
public class CrossPayCommonEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the F7 listener for crosstrantype so that beforeF7Select can filter
     * the lookup list.
     */
    @Override
    protected void initControlEvi() {
        super.initControlEvi();

        BasedataEdit crossTypeEdit = this.getControl("crosstrantype");
        crossTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing true during load applies visibility and combo items only, so the record's stored
        // values and receive info are not overwritten by defaults.
        this.initFieldStyle(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change to iscrosspay or agentpayeraccount only re-picks the default type, while a
        // change to crosstrantype re-styles the fields and also writes defaults.
        switch (propName) {
            case "payeebank":
                handPayeeBankChange();
                break;
            case "paybank":
                handPayBankChange();
                break;
            case "agentfinorg":
                this.handAgentFinOrgChange();
                break;
            case "iscrosspay":
            case "agentpayeraccount":
                defaultCrossType();
                break;
            case "crosstrantype":
                this.initFieldStyle(false);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        if ("crosstrantype".equals(propName)) {
            handCrossTranTypeFilter(evt);
        }
    }

    /**
     * 收款行切换
     */
    private void handPayeeBankChange() {
        // Receive country, province and city are refreshed from the payee bank only on
        // ifm_deduction; other forms only recompute the cross-border flag.
        if (this.isDeduction()) {
            // 查询所属国家地区
            this.defaultRecInfo(false);
        }
        this.dealCrossPay();
    }

    /**
     * 付款行切换
     */
    private void handPayBankChange() {
        // paybank is the agent bank only on ifm_deduction, so on other forms a change to it has no
        // effect here.
        if (this.isDeduction()) {
            this.dealCrossPay();
            this.defaultCrossType();
        }

    }

    /**
     * 开户行切换
     */
    private void handAgentFinOrgChange() {
        this.dealCrossPay();
        this.defaultCrossType();
    }

    /**
     * 初始化字段样式
     */
    private void initFieldStyle(boolean isBindData) {
        defaultRecInfo(isBindData);
        IDataModel model = this.getModel();
        // Without a transfer type there are no entry rows, so field visibility is left as it is.
        DynamicObject crossTranType = (DynamicObject) model.getValue("crosstrantype");
        if (null == crossTranType) {
            return;
        }
        // The full bei_crosstrantype record is loaded so that its entry collection can be read.
        crossTranType = TmcDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        Map<String, String> fieldsMap = getFieldsMap();
        DynamicObjectCollection entries = crossTranType.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            String fieldKey = entry.getString("fieldkey");
            // 字段名transtype对应表单字段transtypes
            fieldKey = "transtype".equals(fieldKey) ? "transtypes" : fieldKey;
            // The map holds both header and entry field names, so entry rows that name a field
            // this form does not have are skipped.
            if (!fieldsMap.containsKey(fieldKey)) {
                continue;
            }
            setCrossFieldDefValue(isBindData, fieldKey, entry);
        }
    }

    /**
     * Handles one entry row. issee sets visibility, and a hidden field returns early with its
     * current value kept. For combo fields, comboxvalue holds "key:label" pairs; when islimitvalue
     * is set, virtualvalue narrows them to the listed keys. Basedata fields take their default
     * from defaultvalueid instead of defaultvalue.
     */
    private void setCrossFieldDefValue(boolean isBindData, String fieldName, DynamicObject entry) {
        boolean isVisible = entry.getBoolean("issee");
        this.getView().setVisible(isVisible, new String[]{fieldName});

        if (!isVisible) {
            return;
        }
        Control fieldControl = this.getControl(fieldName);
        Object defaultValue = entry.getString("defaultvalue");
        if (fieldControl instanceof ComboEdit) {
            ComboEdit fieldCombox = (ComboEdit) fieldControl;
            String limitValue = entry.getString("comboxvalue");
            String virtValue = null;
            if (entry.getBoolean("islimitvalue")) {
                virtValue = entry.getString("virtualvalue");
            }
            List<ComboItem> conmboxItems = buildCombox(limitValue, virtValue);
            ComboProp property = (ComboProp) this.getModel().getDataEntityType().getProperties().get(fieldName);
            // If the metadata property defines no combo items of its own, the built items are set
            // directly; otherwise only their keys are passed to resetComboItems.
            if (property != null && EmptyUtil.isEmpty(property.getComboItems())) {
                fieldCombox.setComboItems(conmboxItems);
            } else {
                List<String> comBoxItems = conmboxItems.stream().map(o -> o.getValue()).collect(Collectors.toList());
                TmcViewInputHelper.resetComboItems(comBoxItems, fieldName, this.getView());
            }
        } else if (fieldControl instanceof BasedataEdit) {
            defaultValue = entry.getString("defaultvalueid");
        }

        // 仅在非加载界面时设置默认值
        if (!isBindData && EmptyUtil.isNoEmpty(defaultValue)) {
            this.getModel().setValue(fieldName, defaultValue);
        }

    }

    /**
     * Example: limitValue "01:A,02:B,03:C" and virtValue "03,01" keep "03:C" then "01:A", in
     * virtValue order. Only the first pair per key is used, and keys with no match are ignored.
     * Each ComboItem gets the text after the first colon as its label and the text before it as
     * its value. Pairs without a colon are dropped.
     */
    private List<ComboItem> buildCombox(String limitValue, String virtValue) {
        List<String> valueStr = new ArrayList<>();
        String[] limitValues = limitValue.split(",");
        if (!StringUtil.isEmptyString(virtValue)) {
            String[] virtValues = virtValue.split(",");

            for (String kv : virtValues) {
                for (String ltKv : limitValues) {
                    if (ltKv.startsWith(kv + ":")) {
                        valueStr.add(ltKv);
                        break;
                    }
                }
            }
        } else {
            valueStr.addAll(Arrays.asList(limitValues));
        }

        List<ComboItem> comboxItems = new ArrayList<>(valueStr.size());

        for (String value : valueStr) {
            String[] keyValues = value.split(":");
            if (keyValues.length >= 2) {
                ComboItem item = new ComboItem(new LocaleString(keyValues[1]), keyValues[0]);
                comboxItems.add(item);
            }
        }
        return comboxItems;

    }

    private void handCrossTranTypeFilter(BeforeF7SelectEvent evt) {
        DynamicObject agentBank = this.getAgentBank();
        // Without an agent bank, the error names the bank field that applies to this form and the
        // lookup is cancelled; the filter below is still added.
        if (null == agentBank) {
            String errorMsg = this.isDeduction() ?
                    ResManager.loadKDString("请先选择付款银行。", "CrossPayCommonEdit_1",
                            "tmc-ifm-formplugin", new Object[0]) :
                    ResManager.loadKDString("请先选择开户行。", "CrossPayCommonEdit_2",
                            "tmc-ifm-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            evt.setCancel(true);
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(this.getBankCateFilter());
    }

    /**
     * Restricts crosstrantype to the agent bank's bank_cate and falls back to bankcate = 0 when
     * there is no agent bank or no category.
     */
    private QFilter getBankCateFilter() {
        DynamicObject agentBank = this.getAgentBank();
        DynamicObject bankCate = null == agentBank ? null : agentBank.getDynamicObject("bank_cate");
        if (null != bankCate) {
            return new QFilter("bankcate", "=", bankCate.getPkValue());
        }
        return new QFilter("bankcate", "=", 0);
    }

    /**
     * 跨境处理
     */
    private void dealCrossPay() {
        DynamicObject payeeBank = (DynamicObject) this.getModel().getValue("payeebank");
        DynamicObject agentBank = this.getAgentBank();

        DynamicObject payeeBankCountry = getCountry(payeeBank);
        DynamicObject agentBankCountry = getCountry(agentBank);

        // A missing bank or country counts as China. Example: payee bank country other than China
        // with the agent bank in China gives true, and the checkbox is locked on. When both are
        // domestic, the box is unticked but stays editable.
        boolean isCrossPay = !isChina(payeeBankCountry) || !isChina(agentBankCountry);

        // 设置跨境标识
        this.getView().setEnable(!isCrossPay, new String[]{"iscrosspay"});
        this.setValue("iscrosspay", isCrossPay);
    }

    /**
     * 收款信息
     *
     * @param isBindData
     */
    private void defaultRecInfo(boolean isBindData) {
        // Skipped while binding data, so saved receive values survive reopening the form.
        if (isBindData) {
            return;
        }
        DynamicObject payeeBank = (DynamicObject) this.getModel().getValue("payeebank");
        if (null == payeeBank) {
            return;
        }
        payeeBank = TmcDataServiceHelper.loadSingleFromCache(payeeBank.getPkValue(), "bd_bebank");
        this.setValue("reccountry", payeeBank.getDynamicObject("country").getPkValue());
        DynamicObject province = payeeBank.getDynamicObject("province");
        DynamicObject city = payeeBank.getDynamicObject("city");
        // When the bank has no province, the city name is also used as the province.
        if (null != province) {
            this.setValue("recprovince", province.getString("name"));
        } else if (null != city) {
            this.setValue("recprovince", city.getString("name"));
        }
        if (null != city) {
            this.setValue("reccity", city.getString("name"));
        }
    }

    /**
     * 默认汇款类型
     */
    private void defaultCrossType() {
        // A non-cross-border bill always has its type cleared. A cross-border bill keeps its
        // current type unless isNeedUpdate says the type no longer fits. In that case it takes the
        // default of the agent bank's category, or clears the type when that category has no
        // types.
        boolean isCrossPay = (Boolean) this.getModel().getValue("iscrosspay");
        if (isCrossPay) {
            if (isNeedUpdate()) {
                //查询取第一个，是否存在默认
                QFilter filter = this.getBankCateFilter();
                DynamicObjectCollection crossTranTypes = QueryServiceHelper.query("bei_crosstrantype",
                        "id,isdefault",
                        new QFilter[]{filter});
                DynamicObject defaultCrossType = getDefaultCrossType(crossTranTypes.toArray(new DynamicObject[0]));
                if (null != defaultCrossType) {
                    this.setValue("crosstrantype", defaultCrossType.getLong("id"));
                } else {
                    this.setValue("crosstrantype", null);
                }
            }
        } else {
            this.setValue("crosstrantype", null);
        }
    }

    /**
     * DynamicObject values are written by primary key; any other value is written as given.
     */
    private void setValue(String key, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            this.getModel().setValue(key, dy.getPkValue());
        } else {
            this.getModel().setValue(key, value);
        }
    }

    private boolean isDeduction() {
        return this.getView().getEntityId().equals("ifm_deduction");
    }

    /**
     * Treats a null country as China. Otherwise it matches on number "001", the English name, or
     * the localized name from the resource string.
     */
    private boolean isChina(DynamicObject country) {
        return null == country
                || "001".equals(country.getString("number"))
                || "China".equals(country.getString("name"))
                || ResManager.loadKDString("中国", "CrossPayCommonEdit_0",
                "tmc-ifm-formplugin", new Object[0]).equals(country.getString("name"));
    }

    private DynamicObject getCountry(DynamicObject bank) {
        if (null == bank) {
            return null;
        }
        // Reloads the bank by its own entity type from cache, because the referenced object may
        // not carry its country.
        bank = TmcDataServiceHelper.loadSingleFromCache(bank.getPkValue(), bank.getDynamicObjectType());
        return bank.getDynamicObject("country");
    }

    private DynamicObject getAgentBank() {
        DynamicObject agentBank;
        if (!this.isDeduction()) {
            agentBank = (DynamicObject) this.getModel().getValue("agentfinorg");
        } else {
            agentBank = (DynamicObject) this.getModel().getValue("paybank");
        }

        // 从缓存加载完整的金融机构信息
        if (null != agentBank) {
            // The reference is reloaded as bd_finorginfo so that bank_cate and country are
            // available to its callers.
            agentBank = TmcDataServiceHelper.loadSingleFromCache(agentBank.getPkValue(), "bd_finorginfo");
        }
        return agentBank;
    }

    /**
     * Maps every header property name to "head" and every entry field name to "entry". A later
     * name overwrites an earlier one, and callers only test membership.
     */
    private Map<String, String> getFieldsMap() {
        Map<String, String> fieldMap = new HashMap<>(16);
        MainEntityType entity = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        DataEntityPropertyCollection properties = entity.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProps = p.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(prop -> fieldMap.put(prop.getName(), "entry"));
            } else {
                fieldMap.put(property.getName(), "head");
            }
        }

        return fieldMap;
    }

    /**
     * Returns the first type with isdefault set; if none is flagged, it returns the first row in
     * query order, and it returns null for a null or empty array.
     */
    private DynamicObject getDefaultCrossType(DynamicObject[] crossTranTypes) {

        if (crossTranTypes == null || crossTranTypes.length == 0) {
            return null;
        }
        DynamicObject defaultObj = crossTranTypes[0];
        for (DynamicObject crossTranType : crossTranTypes) {
            if (crossTranType.getBoolean("isdefault")) {
                return crossTranType;
            }
        }

        return defaultObj;
    }

    /**
     * Returns true when there is no agent bank, no bank category or no current type. Otherwise it
     * is true only if the current type's bankcate differs from the agent bank's category, so a
     * user-chosen type that still matches is kept.
     */
    private boolean isNeedUpdate() {
        DynamicObject agentBank = this.getAgentBank();
        if (null == agentBank) {
            return true;
        }
        DynamicObject bankCate = agentBank.getDynamicObject("bank_cate");
        if (null == bankCate) {
            return true;
        }
        DynamicObject crossTranType = (DynamicObject) this.getModel().getValue("crosstrantype");
        if (null == crossTranType) {
            return true;
        }
        return crossTranType.getDynamicObject("bankcate").getLong("id") != bankCate.getLong("id");
    }
}
