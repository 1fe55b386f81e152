/*
 * Defines localized message texts for form plugins, where each constant's name is its resource key
 * and its text the default.
 */
package kd.tmc.ifm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件的多语言文本
 */
public enum IfmFormResourceEnum {
    InnerAccountAcceptanceList_0("退单成功。"),
    InnerAccountAcceptanceList_1("退单失败。"),
    TransHandleBillHelper_0("只有已审核、等待支付的代理付款单据才能下推票据。"),
    TransHandleBillHelper_1("只有结算方式为银行承兑汇票或商业承兑汇票的单据才能下推票据。");

    private static final String PROJECT = "tmc-ifm-formplugin";
    private final String text;

    IfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString() {
        // The constant's name() is the resource key, so renaming a constant changes which
        // translation is found.
        return ResManager.loadKDString(text, name(), PROJECT);
    }
}
