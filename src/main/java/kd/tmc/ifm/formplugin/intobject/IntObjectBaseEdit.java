/*
 * Form plugin for interest-object bills. It keeps the overdue sign and points fields required or
 * cleared according to "iscaloverint". It links the start and last interest dates and decides
 * whether "initaccum" may be edited. It also maintains two tiered amount-range entries,
 * "depositint_entry" and "overint_entry". In each entry, row n's begin equals row n-1's end, an
 * empty end on the last row means positive infinity, and there are 2 to 10 rows.
 * afterCreateNewData sets up a new bill, propertyChanged routes header edits, and
 * beforeFieldPostBack, beforeDoOperation, afterAddRow and beforeDeleteRow keep that chain of
 * ranges consistent.
 */
package kd.tmc.ifm.formplugin.intobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.enums.IntEntryTypeEnum;
import kd.tmc.ifm.enums.InterestWayEnum;
import kd.tmc.ifm.formplugin.resource.IfmFormResource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计息对象表单插件基类
 */
public class IntObjectBaseEdit extends AbstractTmcBillEdit {

    protected static final String[] ENABLE_KEYS = new String[] {"fs_baseinfo", "fieldsetpanelap2", "depositintconfigap", "overintconfigap", "flexpanelap1"};
    protected static final String[] VISIBLE_KEYS = new String[]{"bar_save", "advcontoolbarap1", "advcontoolbarap"};

    /**
     * Fewest rows a progressive entry may keep, and the number of rows seeded by
     * initDepositIntEntry and initOverIntEntry; the maximum below is checked on end edits, on
     * insert and before an automatic append.
     */
    private static final int INT_ENTRY_MIN_ROW = 2;
    private static final int INT_ENTRY_MAX_ROW = 10;

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new bill the last interest date is capped at today; startIntDateChgEvt later
        // replaces this cap with the start date.
        DateEdit lastDateEdit = this.getControl("lastintdate");
        lastDateEdit.setMaxDate(DateUtils.getCurrentDate()); // 计息截止日不能晚于当前日
        // 初始化是否计算逾期利息
        callOverIntChgEvt();
        // 初始化当前计息区间的期初累计计息本金
        disableInitAccum();
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the range-end fields of the two entries are checked before post-back; the deposit
        // entry pairs "depositamtend" with "depositamtbegin", and the overdue entry pairs
        // "depositend" with "depositbegin".
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "depositamtend":
                depositEndBeforeChgEvt(e, "depositint_entry", "depositamtbegin", key);
                break;
            case "depositend":
                depositEndBeforeChgEvt(e, "overint_entry", "depositbegin", key);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, so handlers see a single new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "iscaloverint":
                callOverIntChgEvt();
                // The overdue entry is seeded only if the entry is empty, interest is progressive
                // and the flag is now true.
                initOverIntEntry();
                break;
            case "startintdate":
                startIntDateChgEvt(newValue);
                break;
            case "lastintdate":
                lastIntDateChgEvt(newValue);
                break;
            case "interestway":
                // Switching to a progressive way seeds whichever entry is still empty; each init
                // method returns early otherwise.
                initDepositIntEntry();
                initOverIntEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "insertdepintentry":
                // Validation runs before the row is inserted, so cancelling leaves the grid
                // untouched.
                beforeDoAddIntEntryRow(args, "depositint_entry", "depositamtend");
                break;
            case "insertoverintentry":
                beforeDoAddIntEntryRow(args, "overint_entry", "depositend");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        // Only the first added row's index is used to fill the range begin.
        int currRow = e.getRowDataEntities()[0].getRowIndex();
        switch (entryKey) {
            case "depositint_entry":
                afterAddIntEntryRow(currRow, "depositamtbegin", "depositamtend", entryKey);
                break;
            case "overint_entry":
                afterAddIntEntryRow(currRow, "depositbegin", "depositend", entryKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        switch (entryKey) {
            case "depositint_entry":
                beforeDeleteIntEntryRow(e, entryKey, "depositamtbegin", "depositamtend");
                break;
            case "overint_entry":
                beforeDeleteIntEntryRow(e, entryKey, "depositbegin", "depositend");
                break;
            default:
                break;
        }
    }

    /**
     * Turning the flag off drops the required mark and resets the sign to empty and the points to
     * 0 without firing property-change events; turning it on makes both fields required.
     */
    protected void callOverIntChgEvt() {
        boolean isCallOverInt = (boolean) this.getModel().getValue("iscaloverint");
        if(!isCallOverInt) { //不计算逾期利息时
            TmcViewInputHelper.registerMustInput(this.getView(), false, "oversign", "overpoints");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "oversign", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "overpoints", 0);
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), true, "oversign", "overpoints");
        }
    }

    private void startIntDateChgEvt(Object newValue) {
        if (Objects.isNull(newValue)) {
            disableInitAccum();
            return;
        }
        IDataModel model = this.getModel();
        // 计息起始日早于计息结束日时, 联动修改计息结束日
        Date startIntDate = (Date) newValue;
        Object lastIntDate = model.getValue("lastintdate");
        // The last interest date may not be later than the start date, so a missing or later last
        // date is pulled back to the start date.
        if (Objects.isNull(lastIntDate) || startIntDate.before((Date) lastIntDate) ) {
            model.setValue("lastintdate", startIntDate);
        }
        // 判断是否可编辑期初累计计息本金字段
        setInitAccum(newValue, lastIntDate);

        DateEdit lastDateEdit = this.getControl("lastintdate");
        // From here on the last-date picker cannot go past the start date, replacing the "today"
        // cap set at creation.
        lastDateEdit.setMaxDate(startIntDate);
    }

    private void lastIntDateChgEvt(Object newValue) {
        String entityName = this.getModel().getDataEntityType().getName();
        // 当前计息区间结束日为上期计息结束日期
        if (StringUtils.equalsAny(entityName, "ifm_intobjectbatch", "ifm_intobject")) {
            Date lastIntDate = (Date) this.getModel().getValue("lastintdate");
            this.getModel().setValue("lastpreintdate", lastIntDate);
        }
        if (Objects.isNull(newValue)) {
            disableInitAccum();
            return;
        }
        // 判断是否可编辑期初累计计息本金字段
        setInitAccum(this.getModel().getValue("startintdate"), newValue);
    }

    /**
     * "initaccum" becomes editable only when both dates are set and the last date is strictly
     * before the start date. For example, start Mar 10 with last Mar 1 enables it, while equal
     * dates or a missing date disable it and reset it to zero. An empty rowIdxs means every row of
     * "entryentity", or the header field on forms without that grid.
     */
    protected void setInitAccum(Object startIntDate, Object lastIntDate, int ...rowIdxs) {
        if (Objects.nonNull(lastIntDate) && Objects.nonNull(startIntDate)) {
            if (((Date) lastIntDate).before((Date) startIntDate)) { // 计息结束日期早于计息起始日期可编辑期初累计计息本金
                enableInitAccum(rowIdxs);
            } else {
                disableInitAccum(rowIdxs);
            }
            return;
        }
        disableInitAccum(rowIdxs);
    }

    /**
     * Disabling always writes zero first, so a locked "initaccum" never keeps a stale amount;
     * enabling leaves the value as it is.
     */
    private void disableInitAccum(int ...rowIdxs) {
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        if (entryEntity != null) { // 有分录的界面-不可编辑分录列：期初累计计息本金
            if (ArrayUtils.isNotEmpty(rowIdxs)) {
                Arrays.stream(rowIdxs).forEach(this::disableInitAccumForRow);
            } else {
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < rowCount; i++) {
                    disableInitAccumForRow(i);
                }
            }
        } else { // 无分录的界面-不可编辑本计息区间期初累计计息本金
            this.getModel().setValue("initaccum", Constants.ZERO);
            this.getView().setEnable(false, "initaccum");
        }
    }

    private void disableInitAccumForRow(int rowIdx) {
        this.getModel().setValue("initaccum", Constants.ZERO, rowIdx);
        this.getView().setEnable(false, rowIdx, "initaccum");
    }

    private void enableInitAccum(int ...rowIdxs) {
        IFormView view = this.getView();
        EntryGrid entryEntity = view.getControl("entryentity");
        if (entryEntity != null) { // 有分录的界面-可编辑分录列：期初累计计息本金
            if (ArrayUtils.isNotEmpty(rowIdxs)) {
                Arrays.stream(rowIdxs).forEach(idx -> view.setEnable(true, idx, "initaccum"));
            } else {
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < rowCount; i++) {
                    view.setEnable(true, i, "initaccum");
                }
            }
        } else { // 无分录的界面-可编辑本计息区间期初累计计息本金
            view.setEnable(true, "initaccum");
        }
    }

    /**
     * 第1,2行默认金额范围：0-10万, 10万-∞
     */
    private void initDepositIntEntry() {
        IDataModel model = this.getModel();
        Object interestway = model.getValue("interestway");
        int rowCount = model.getEntryRowCount("depositint_entry");
        if (!InterestWayEnum.isProgression(interestway) || rowCount > 0) {
            return;
        }
        model.beginInit();
        // Rows are created and filled between beginInit and endInit, then the grid is refreshed
        // with updateView. The second row's end is left empty, which means unbounded.
        model.batchCreateNewEntryRow("depositint_entry", INT_ENTRY_MIN_ROW);
        // 第一行默认金额范围：0-10万
        model.setValue("depositamtbegin", Constants.ZERO, 0);
        model.setValue("depositamtend", Constants.ONE_HUNDRED_THOUSAND, 0);
        // 第二行默认金额范围：10万-∞
        model.setValue("depositamtbegin", Constants.ONE_HUNDRED_THOUSAND, 1);
        model.endInit();
        this.getView().updateView("depositint_entry");
    }

    /**
     * 第1,2行默认金额范围：0-10万, 10万-∞
     * 逾期计息 && 累进计息方式
     */
    private void initOverIntEntry() {
        IDataModel model = this.getModel();
        Object interestway = model.getValue("interestway");
        Boolean iscaloverint = (Boolean) model.getValue("iscaloverint");
        int rowCount = model.getEntryRowCount("overint_entry");
        // Both conditions are needed, because the overdue tiers only matter for progressive
        // interest with overdue calculation switched on.
        boolean isOverIntEntry = InterestWayEnum.isProgression(interestway) && iscaloverint;
        if (!isOverIntEntry || rowCount > 0) {
            return;
        }
        model.beginInit();
        model.batchCreateNewEntryRow("overint_entry", INT_ENTRY_MIN_ROW);
        // 第一行默认金额范围：0-10万
        model.setValue("depositbegin", Constants.ZERO, 0);
        model.setValue("depositend", Constants.ONE_HUNDRED_THOUSAND, 0);
        // 第二行默认金额范围：10万-∞
        model.setValue("depositbegin", Constants.ONE_HUNDRED_THOUSAND, 1);
        model.endInit();
        this.getView().updateView("overint_entry");
    }

    /**
     * 存贷分录点击上一行的计息金额范围结束，需要联动修改本行和下一行(如果有)的计息金额范围起始
     * 累进计息时：最后1行的结束为正无穷，倒数第2行的结束不能为正无穷（即至少1行），至少有2行，至多10行
     * 如果点击的是最后1行，而且结束不为正无穷，则新增1行。不管是否新增，下一行的计息起始修改为本行计息结束
     */
    private void depositEndBeforeChgEvt(BeforeFieldPostBackEvent e, String entryKey, String depBeginKey, String depEndKey) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Example with rows [0,100k) [100k,500k) [500k,∞): setting row 1's end to 300k passes
        // every check, and row 2's begin becomes 300k.
        int currRow = e.getRowIndex();
        Object newValue = e.getValue();
        // 当前行是倒数1行
        int rowCount = model.getEntryRowCount(entryKey);
        int lastRow = rowCount - 1;
        boolean isLastRow = currRow == lastRow;
        // An empty end is accepted only on the last row; elsewhere a tip names the entry and row,
        // and the method returns.
        if (isPositiveInfinity(newValue)) { // 金额范围结束为空，即计息到无穷
            // 倒数1行金额范围结束可为正无穷
            if (!isLastRow) {
                view.showTipNotification(IfmFormResource.getDepEndIsNUllTip(IntEntryTypeEnum.getNameByKey(entryKey), currRow ));
            }
            return;
        }
        if (isLastRow) {
            // With 10 rows the last end must stay empty, so the edit is cancelled and updateView
            // redraws the old value.
            if (rowCount == INT_ENTRY_MAX_ROW) { // 已满10行时，最后1行结束是正无穷
                view.showTipNotification(IfmFormResource.getLastRowDepEndMustNullTip());
                e.setCancel(true);
                view.updateView(depEndKey, currRow);
                return;
            }
        }
        // 计息金额范围结束无变化
        BigDecimal newVal = new BigDecimal(newValue.toString());
        BigDecimal oldVal = new BigDecimal(model.getValue(depEndKey, currRow).toString());
        // Compared with compareTo, so 100000 and 100000.00 count as unchanged and nothing is
        // relinked.
        if (newVal.compareTo(oldVal) == 0) {
            return;
        }

        BigDecimal amtBegin = new BigDecimal(model.getValue(depBeginKey, currRow).toString());
        // The new end must be strictly greater than this row's begin.
        if (!isPositiveInfinity(newVal) && amtBegin.compareTo(newVal) >= 0) {
            view.showTipNotification(IfmFormResource.getLessThanDepBeginTip());
            e.setCancel(true);
            view.updateView(depEndKey, currRow);
            return;
        }

        // 下一行不为空且大于当前行的结束
        int nextRow = currRow + 1;
        Object nextDepEnd = model.getValue(depEndKey, nextRow);
        if (Objects.nonNull(nextDepEnd)) {
            BigDecimal nextDepEndVal = new BigDecimal(nextDepEnd.toString());
            // The new end must stay below the next row's end, unless that end is empty
            // (unbounded).
            if(!isPositiveInfinity(nextDepEndVal) && newVal.compareTo(nextDepEndVal) >= 0) {
                view.showTipNotification(IfmFormResource.getGreatThanNextDepEndTip());
                e.setCancel(true);
                view.updateView(depEndKey, currRow);
                return;
            }
        }

        // 当前行是倒数1行，未满10行，原金额范围结束为正无穷时新增下一行
        if (rowCount < INT_ENTRY_MAX_ROW && currRow == lastRow && isPositiveInfinity(oldVal)) {
            model.beginInit();
            model.appendEntryRow(entryKey, currRow, 1);
            model.endInit();
            view.updateView(entryKey);
            lastRow++;
        }
        // 更新下一行金额范围起始
        if (nextRow <= lastRow) {
            model.setValue(depBeginKey, newValue, nextRow);
        }
    }

    // 是否是正无穷，即用户没有填写
    private boolean isPositiveInfinity(Object val) {
        // An empty end, as judged by EmptyUtil, is read as an unbounded upper limit everywhere in
        // this class.
        return EmptyUtil.isEmpty(val);
    }

    /**
     * 考虑到分录行不能空指针，前面所有计息金额范围结束必填
     */
    private void beforeDoAddIntEntryRow(BeforeDoOperationEventArgs args, String entryKey, String depEndKey) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
        int rowCount = entrys.size();
        // A 10-row entry rejects inserts, matching the cap enforced on end edits.
        if (rowCount >= INT_ENTRY_MAX_ROW) {
            this.getView().showTipNotification(IfmFormResource.getIntAtMost10RowTip());
            args.setCancel(true);
            return;
        }
        int lastRow = rowCount - 1;
        String entryTypeName = IntEntryTypeEnum.getNameByKey(entryKey);
        // Every row but the last must have an end, because afterAddIntEntryRow copies the previous
        // row's end into the new row's begin.
        for (int i = 0; i < lastRow; i++) { // 前面的金额范围结束必填，否则新增分录时空指针。最后1行可以为空代表无穷大
            Object depEnd = entrys.get(i).get(depEndKey);
            if (EmptyUtil.isEmpty(depEnd)) {
                this.getView().showTipNotification(IfmFormResource.getDepEndIsNUllTip(entryTypeName, i));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 第1行需置0, 并且后面有行时清空下一行的计息起始
     */
    private void afterAddIntEntryRow(int currRow, String depBeginKey, String depEndKey, String entry) {
        IDataModel model = this.getModel();
        // The first row always starts at zero.
        if (currRow == 0) {
            model.setValue(depBeginKey, Constants.ZERO, currRow);
        } else {
            // 新加行设置计息起始 = 前1行的计息结束
            Object prevDepEnd = model.getValue(depEndKey, currRow - 1);
            model.setValue(depBeginKey, prevDepEnd, currRow);
        }
        // 后面有行时清空下一行的计息起始
        if (model.getEntryRowCount(entry) - 1 > currRow) {
            model.setValue(depBeginKey, null, currRow + 1);
        }
    }

    /**
     * 删除存贷分录行的处理：
     *
     *  1.分录至少保留2行
     *  2.连续多行删除，计息金额范围联动处理
     */
    private void beforeDeleteIntEntryRow(BeforeDeleteRowEventArgs e, String entryKey, String depBeginKey, String depEndKey) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Object value = model.getValue("interestway");
        // 非累进计息不需要金额区间
        if (!InterestWayEnum.isProgression(value)) return;

        // 分录至少保留2行
        int rowCount = model.getEntryRowCount(entryKey);
        int[] delRows = e.getRowIndexs();
        int delCount = delRows.length;
        boolean less2Row = rowCount - delCount < INT_ENTRY_MIN_ROW;
        boolean isDepIntEtyLess2 = "depositint_entry".equals(entryKey) && less2Row;
        // The overdue entry's minimum applies only while overdue interest is calculated; the
        // deposit entry's minimum always applies.
        boolean isOverIntEtyLess2 = "overint_entry".equals(entryKey) && (boolean) model.getValue("iscaloverint") && less2Row;
        if (isDepIntEtyLess2 || isOverIntEtyLess2) {
            view.showTipNotification(IfmFormResource.getIntAtLeast2RowTip());
            e.setCancel(true);
            return;
        }

        // 连续多行删除，计息金额范围联动处理
        int lastRow = rowCount - 1;
        int delStartIdx = 0;
        int delEndIdx = delStartIdx;
        // The selected indexes are grouped into runs of consecutive rows, and the gap left by each
        // run is closed. For example, with 6 rows, deleting {1,2,4} gives runs [1,2] and [4]: row
        // 0's end takes row 3's begin, and row 3's end takes row 5's begin. Values are written
        // without property-change events.
        while (delEndIdx < delCount) {
            int delStartRow = delRows[delStartIdx];
            int delEndRow = delStartRow;
            while (delEndIdx + 1 < delCount && delRows[delEndIdx + 1] == delEndRow + 1) {
                delEndIdx++;
                delEndRow = delRows[delEndIdx];
            }
            if (delStartRow == 0) { // 从首行开始删除
                // A run starting at row 0 makes the row after it the new first row, so its begin
                // is reset to zero.
                TmcViewInputHelper.setValWithoutPropChgEvt(view, model, depBeginKey, Constants.ZERO, delEndRow + 1);
            } else if (delEndRow == lastRow) { //末行
                // A run reaching the last row makes the row before it the new last row, so its end
                // is cleared to unbounded.
                TmcViewInputHelper.setValWithoutPropChgEvt(view, model, depEndKey, null, delStartRow - 1);
            } else {
                Object nextDepBegin = model.getValue(depBeginKey, delEndRow + 1);
                TmcViewInputHelper.setValWithoutPropChgEvt(view, model, depEndKey, nextDepBegin, delStartRow - 1);
            }
            // The next run starts at the index after the current one.
            delEndIdx++;
            delStartIdx = delEndIdx;
        }
    }
}
