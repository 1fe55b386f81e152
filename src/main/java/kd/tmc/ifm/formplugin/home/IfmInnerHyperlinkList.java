/*
 * Presets default values on a list's common filter columns from custom parameters the opener
 * passed in. Columns whose field starts with company., bank. or accountbank. receive the ids
 * stored under company.id, bank.id or accountbank.id. The ids are turned into strings before being
 * set. Columns with any other field are left untouched.
 */
package kd.tmc.ifm.formplugin.home;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description:   超链接列表，设置过滤器默认过滤条件
 */
public class IfmInnerHyperlinkList extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        List<FilterColumn>  commonFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> commonFilterColumnsIt = commonFilterColumns.iterator();
        while(commonFilterColumnsIt.hasNext()){
            // Each common filter column is assumed to be a CommonFilterColumn; the cast is
            // unchecked.
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumnsIt.next();
            String fieldName = filterColumn.getFieldName();
            // Matching is by prefix, so every column under company (for example company.name) gets
            // the same company ids.
            if(fieldName.startsWith("company.")){
                // The custom parameter is read as a list of ids.
                List<Object> defaultCompanies = (List<Object>)this.getView().getFormShowParameter().getCustomParam("company.id");
                List<Object> companyIds = wapToStringList(defaultCompanies);
                filterColumn.setDefaultValues(companyIds);
            }else if(fieldName.startsWith("bank.")){
                List<Object> defaultBanks = (List<Object>)this.getView().getFormShowParameter().getCustomParam("bank.id");
                List<Object> bankIds = wapToStringList(defaultBanks);
                filterColumn.setDefaultValues(bankIds);
            }else if(fieldName.startsWith("accountbank.")){
                List<Object> defaultAccountBanks = (List<Object>)this.getView().getFormShowParameter().getCustomParam("accountbank.id");
                List<Object> accountBankIds = wapToStringList(defaultAccountBanks);
                filterColumn.setDefaultValues(accountBankIds);
            }
        }
    }

    /**
     * Returns a new list holding each item's toString in the same order, e.g. [101L, 202L] becomes
     * ["101", "202"].
     */
    private List<Object> wapToStringList(List<Object> list){
        List<Object> strList = new ArrayList<>(list.size());
        for(Object item: list){
            strList.add(item.toString());
        }
        return strList;
    }

}
