/*
 * Freezes chosen columns in list views. On initialize it builds a map from bill form id to list
 * field keys. Before the list columns are created, it looks up the keys for the current list's
 * bill form and marks the matching columns fixed. Lookup lists, and bill forms with no map entry,
 * keep their default columns; only itc_taxfile has an entry.
 */
package kd.sit.itc.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class ITCFixedFieldListPlugin extends AbstractListPlugin {

    /**
     * Maps a bill form id to the list field keys to freeze. It is filled in initialize, so it is
     * ready before beforeCreateListColumns reads it.
     */
    private  Map<String,List<String>> fixFieldListMap;

    @Override
    public void initialize() {
        super.initialize();
        initFixFieldListMap();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //列表选中引用,不作处理
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        boolean isLookUp = listShowParameter.isLookUp();
        // A list opened in lookup mode is being used to pick a reference, so its columns are left
        // as they are.
        if (isLookUp){
            return;
        }
        //获取需要冻结的字段key集合
        List<String> fixedFieldKeyList = getFixedFieldKeyList();
        // The map returns null for any bill form without an entry, so such lists skip freezing.
        if(fixedFieldKeyList == null || fixedFieldKeyList.isEmpty()){
            return;
        }
        //对集合中的字段key进行过滤循环设置冻结列
        List<IListColumn> columns = args.getListColumns().stream()
                .filter(column -> {
                    String listFieldKey = column.getListFieldKey();
                    // Keys must match the column's list field key exactly, so a column keyed
                    // "person.name" is frozen but one keyed "person" is not.
                    return fixedFieldKeyList.contains(listFieldKey);
                })
                .collect(Collectors.toList());
        columns.forEach(column -> column.setFixed(true));
    }

    /**
     * 获取需要冻结的字段key集合
     * */
    private List<String> getFixedFieldKeyList(){
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        //单据标识
        String formId = listShowParameter.getBillFormId();
        // The map is keyed by the bill form id the list shows, not by the list form's own id.
        return fixFieldListMap.get(formId);
    }

    /**
     * 初始化 formId 与  需要冻结的字段key 映射map
     * */
    private void  initFixFieldListMap(){
        fixFieldListMap = new HashMap<>(16);
        //初始化 itc_taxfile  的映射
        List<String> taxFileFixFieldList = new ArrayList<>();
        // Dotted keys reach properties of the referenced person, matching how list field keys name
        // those columns.
        taxFileFixFieldList.add("person.name");
        taxFileFixFieldList.add("person.empnumber");
        taxFileFixFieldList.add("number");
        fixFieldListMap.put("itc_taxfile",taxFileFixFieldList);

    }
}
