/*
 * Stand-in for the host platform's ListView: the list of an entity, or a lookup list to pick from. Its rows are the
 * stored records that pass the list's filters and its plugins' setFilter; list operations act on the selected rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> pickerFilters = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, FormMetadata.of(parameter.getBillFormId()).sub("list"), FormMetadata.of(parameter.getBillFormId()));
        if (parameter.getFormId() == null) {
            parameter.setFormId("bos_list");
        }
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** A list has no record to edit: its plugins are asked for the columns instead. */
    @Override
    protected void createModel(EventObject e) {
        metadata.list("columns").forEach(key -> columns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
    }

    private List<AbstractListPlugin> listPlugins() {
        return plugins.stream().map(AbstractListPlugin.class::cast).collect(Collectors.toList());
    }

    /** List operations act on the stored records of the selected rows; an audit saves those it audited. */
    @Override
    protected void execute(String type, FormOperate operate, OperationResult result) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityId());
        DynamicObject[] records = helper.query("", new QFilter[]{
            new QFilter("id", "in", operate.getListSelectedData().getPrimaryKeyValues())});
        DynamicObject[] passed = runOperationPlugins(type, operate, records, result);
        if ("audit".equals(type)) {
            Arrays.stream(passed).forEach(helper::save);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    // What the user sees.

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        ListShowParameter listParameter = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(pickerFilters);
        filters.add(listParameter.getListFilterParameter().getFilter());
        if (listParameter.getCustomParam("range") != null) {
            filters.add(new QFilter("id", "in", listParameter.getCustomParam("range")));
        }
        SetFilterEvent e = new SetFilterEvent(null);
        listPlugins().forEach(plugin -> plugin.setFilter(e));
        filters.addAll(e.getQFilters());
        return Arrays.asList(new HRBaseServiceHelper(getEntityId()).query("", filters.toArray(new QFilter[0])));
    }

    // What the user does.

    /** Selects rows of the list; only rows the list shows can be selected. */
    public void select(Object... pkIds) {
        List<String> shown = getRows().stream().map(row -> row.getString("id")).collect(Collectors.toList());
        selectedRows = new ListSelectedRowCollection();
        for (Object pkId : pkIds) {
            if (!shown.contains(String.valueOf(pkId))) {
                throw new IllegalArgumentException(pkId + " is not a row of this list");
            }
            selectedRows.add(new ListSelectedRow(pkId));
        }
    }

    /** Picks rows of a lookup list and returns them to the page that opened it. */
    public void pick(Object... pkIds) {
        select(pkIds);
        returnDataToParent(selectedRows);
        close();
    }

    public void clickRowLink(Object pkId) {
        focusRowPkId = pkId;
        HyperLinkClickArgs args = new HyperLinkClickArgs();
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
    }

    /** Opens the picker of a field of the filter panel. */
    public ListView openFilterPicker(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(e));
        return openPicker(fieldName, e.getQfilters());
    }

    /** Opens the picker of a column filter. */
    public ListView openColumnFilterPicker(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(fieldName);
        listPlugins().forEach(plugin -> plugin.filterColumnSetFilter(e));
        return openPicker(fieldName, e.getQFilters());
    }

    private ListView openPicker(String fieldName, List<QFilter> filters) {
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(metadata.map("filterfields").get(fieldName));
        picker.setLookUp(true);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        showForm(picker);
        ListView view = (ListView) getView(picker.getPageId());
        view.pickerFilters.addAll(filters);
        return view;
    }
}
