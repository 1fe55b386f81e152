/*
 * Builds localized validation messages for the amount-range entries of interest objects, each
 * loaded by resource key from the tmc-ifm-formplugin project.
 */
package kd.tmc.ifm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计息对象金额范围分录的提示
 */
public class IfmFormResource {

    /**
     * 非最后一行的金额范围结束为空，rowIndex 为分录行号（从0起）
     */
    public static String getDepEndIsNUllTip(String entryTypeName, int rowIndex) {
        // The entry type name fills the first placeholder, and the zero-based index is shifted by
        // one, so rowIndex 0 is reported as row 1.
        return ResManager.loadKDString("%1$s第%2$s行的金额范围结束不能为空。", "IfmFormResource_0", "tmc-ifm-formplugin",
                entryTypeName, rowIndex + 1);
    }

    public static String getLastRowDepEndMustNullTip() {
        // The message assumes the ten-row cap, which is also reported by getIntAtMost10RowTip.
        return ResManager.loadKDString("已满10行，最后一行的金额范围结束必须为空（无穷大）。", "IfmFormResource_1", "tmc-ifm-formplugin");
    }

    public static String getLessThanDepBeginTip() {
        return ResManager.loadKDString("金额范围结束必须大于金额范围起始。", "IfmFormResource_2", "tmc-ifm-formplugin");
    }

    public static String getGreatThanNextDepEndTip() {
        return ResManager.loadKDString("金额范围结束必须小于下一行的金额范围结束。", "IfmFormResource_3", "tmc-ifm-formplugin");
    }

    public static String getIntAtMost10RowTip() {
        return ResManager.loadKDString("金额范围最多10行。", "IfmFormResource_4", "tmc-ifm-formplugin");
    }

    public static String getIntAtLeast2RowTip() {
        // This applies to progressive interest, whose bands need at least two rows.
        return ResManager.loadKDString("累进计息的金额范围至少保留2行。", "IfmFormResource_5", "tmc-ifm-formplugin");
    }
}
