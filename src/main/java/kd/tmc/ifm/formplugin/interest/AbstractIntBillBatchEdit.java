package kd.tmc.ifm.formplugin.interest;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 利息单批量处理编辑插件基类：新增时按导航参数填写单头并加载利息明细，分录超链接
 */
public abstract class AbstractIntBillBatchEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 新增时按导航参数设置结算中心、利息来源和业务日期（计息截止日），再加载利息明细
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        if (navParam != null) {
            this.getModel().setValue("settlecenter", navParam.get("settlecenter"));
            this.getModel().setValue("intsource", navParam.getString("intsource"));
            this.getModel().setValue("bizdate", navParam.getDate("endintdate"));
        }
        this.loadIntDetail();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    /**
     * 按导航参数加载利息明细分录
     */
    protected abstract void loadIntDetail();

    /**
     * 批量单实体标识
     */
    protected abstract String getEntityName();
}
