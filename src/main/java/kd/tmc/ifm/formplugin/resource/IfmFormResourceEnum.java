package kd.tmc.ifm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件的多语言文本
 */
public enum IfmFormResourceEnum {
    InnerAccountAcceptanceList_0("退单成功。");

    private static final String PROJECT = "tmc-ifm-formplugin";
    private final String text;

    IfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, name(), PROJECT);
    }
}
