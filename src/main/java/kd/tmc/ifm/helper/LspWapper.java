/*
 * Edits a held ListShowParameter's plugin list in place; call clearPlugins before registerPlugin,
 * because clearing empties the list and would drop any class already registered.
 */
package kd.tmc.ifm.helper;

import kd.bos.list.ListShowParameter;

/**
 * 列表打开参数包装：替换打开的列表上的插件
 */
public class LspWapper {

    private final ListShowParameter listShowParameter;

    public LspWapper(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    /**
     * 不再加载列表原有的插件
     */
    public void clearPlugins() {
        listShowParameter.setClearPlugins(true);
        listShowParameter.getPlugins().clear();
    }

    /**
     * 按类名注册打开的列表上的插件
     */
    public void registerPlugin(String className) {
        listShowParameter.getPlugins().add(className);
    }
}
