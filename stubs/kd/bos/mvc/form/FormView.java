/*
 * Stand-in for the host platform's FormView: one open page with its model, controls and plugins, as the project's
 * form metadata gives them. It raises the plugin events in the platform's order, runs operations, and offers what
 * the user does on the page and what the user sees of it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class FormView implements IFormView {

    private static final AtomicLong OPENED = new AtomicLong();

    protected final FormShowParameter parameter;
    protected final FormMetadata metadata;
    protected final FormMetadata entityMetadata;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final long openedOrder = OPENED.incrementAndGet();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> containers = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> clientActions = new ArrayList<>();
    private DataModel model;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private String f7Field;

    protected FormView(FormShowParameter parameter, FormView parent, FormMetadata metadata, FormMetadata entityMetadata) {
        this.parameter = parameter;
        this.parent = parent;
        this.metadata = metadata;
        this.entityMetadata = entityMetadata;
        entityMetadata.map("fields").keySet().forEach(field -> addControl(field, new BasedataEdit()));
        metadata.map("controls").forEach((key, type) -> addControl(key, newControl(type)));
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Label":
                return new Label();
            case "Image":
                return new Image();
            case "ProgressBar":
                return new ProgressBar();
            case "BillList":
                return new BillList();
            default:
                return new Control();
        }
    }

    private void addControl(String key, Control control) {
        control.init(key, this);
        controls.put(key, control);
    }

    /** Opens a root page, as the user does from the menu. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** A form opened with a permission item opens only for a user granted it; the opener is told otherwise. */
    private static FormView open(FormShowParameter parameter, FormView parent) {
        String permissionItemId = parameter.getPermissionItemId();
        if (permissionItemId != null && !HRPermissionServiceHelper.hasPerm(null, parameter.getFormId(), permissionItemId)) {
            parent.showTipNotification(ResManager.loadKDString("您没有该表单的权限，请联系管理员。", "FormView_0", "bos-mvc"));
            return null;
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, parent, FormMetadata.of(parameter.getFormId()), FormMetadata.of(parameter.getFormId()));
        if (parent != null && parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            String replaced = parent.containers.put(parameter.getOpenStyle().getTargetKey(), parameter.getPageId());
            if (replaced != null) {
                SessionManager.PAGES.remove(replaced);
            }
        }
        SessionManager.PAGES.put(parameter.getPageId(), view);
        view.start();
        return view;
    }

    /** The page of that form id opened last and still open, or null. */
    public static FormView find(String formId) {
        return SessionManager.PAGES.values().stream().filter(view -> formId.equals(view.parameter.getFormId()))
                .max((a, b) -> Long.compare(a.openedOrder, b.openedOrder)).orElse(null);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start() {
        for (String className : metadata.list("plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
        createModel(e);
        bindData();
    }

    /** Loads the record of the pkId, or creates a new one with the metadata's defaults. */
    protected void createModel(EventObject e) {
        DynamicObject record = loadRecord();
        if (record == null) {
            record = new DynamicObject(getEntityId());
            record.set("id", 0L);
            entityMetadata.map("defaults").forEach(record::set);
        }
        model = new DataModel(record);
        if (record.getLong("id") == 0L) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        }
    }

    private DynamicObject loadRecord() {
        Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        return pkId == null ? null : new HRBaseServiceHelper(getEntityId()).queryOne(pkId);
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        itemClickListeners.add(plugin);
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : SessionManager.PAGES.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // The requested type is ignored in this stub: every call gives a proxy that only records
        // each client action as "name:param" in the page's client actions, unlike the platform,
        // which returns the service of the class asked for.
        IClientViewProxy proxy = (name, param) -> clientActions.add(name + ":" + param);
        return (T) proxy;
    }

    @Override
    public String getServiceAppId(String pageId) {
        return ((FormView) getView(pageId)).metadata.get("app");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    /** Raises beforeClosed, then tells the opener's CloseCallBack what returnDataToParent gave. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(e));
        SessionManager.PAGES.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        } else if (f7Field != null && returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.getModel().setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * An operation of the metadata's "selectrows" needs a selected row. Then beforeDoOperation, unless cancelled the
     * operation's type as the metadata gives it, afterDoOperation, and the refusals of its validators are shown.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = metadata.map("operations").get(operateKey);
        if (type == null) {
            throw new IllegalArgumentException(getEntityId() + " has no operation " + operateKey);
        }
        FormOperate operate = new FormOperate(operateKey, option, getSelectedRows());
        if (metadata.list("selectrows").contains(operateKey) && operate.getListSelectedData().isEmpty()) {
            showTipNotification(ResManager.loadKDString("请选择要执行操作的数据。", "FormView_1", "bos-mvc"));
            return new OperationResult(false, operateKey + " cancelled");
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, operateKey + " cancelled");
        }
        OperationResult result = new OperationResult(true, operateKey + " done");
        execute(type, operate, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        if (!result.getErrors().isEmpty()) {
            showOperationResult(result);
        }
        return result;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    protected void execute(String type, FormOperate operate, OperationResult result) {
        DynamicObject record = model.getDataEntity();
        switch (type) {
            case "modify":
                setStatus(OperationStatus.EDIT);
                DataMutex.create().require(record.getString("id"), getEntityId(), "modify");
                break;
            case "refresh":
                DynamicObject stored = loadRecord();
                if (stored != null) {
                    model.record = stored;
                }
                bindData();
                break;
            case "audit": // an audit saves the audited record
            case "save":
                if (runOperationPlugins(type, operate, new DynamicObject[]{record}, result).length > 0) {
                    new HRBaseServiceHelper(getEntityId()).save(record);
                    if (parameter instanceof BaseShowParameter) {
                        ((BaseShowParameter) parameter).setPkId(record.get("id"));
                    }
                }
                break;
            default:
                runOperationPlugins(type, operate, new DynamicObject[]{record}, result);
        }
    }

    /**
     * Runs the validators on the records the operation concerns: the platform's own, which audits pending records only,
     * then those the entity's operation plugins add. A refused record stays as it is and its message goes to the
     * result; an audit makes the others effective, and the plugins run on them. Returns the records that passed.
     */
    protected DynamicObject[] runOperationPlugins(String type, FormOperate operate, DynamicObject[] records, OperationResult result) {
        List<HRDataBaseOp> opPlugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        if ("audit".equals(type)) {
            validators.addValidator(new AuditValidator());
        }
        for (String className : entityMetadata.list("opplugins")) {
            HRDataBaseOp plugin = (HRDataBaseOp) newInstance(className);
            plugin.setOption(operate.getOption());
            plugin.onAddValidators(validators);
            opPlugins.add(plugin);
        }
        List<ExtendedDataEntity> passed = new ArrayList<>(Arrays.stream(records).map(ExtendedDataEntity::new).toList());
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(operate.getOperateKey(), passed.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            result.getErrors().addAll(validator.getErrors().values());
            passed.removeAll(validator.getErrors().keySet());
        }
        DynamicObject[] passedRecords = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if ("audit".equals(type)) {
            Arrays.stream(passedRecords).forEach(record -> record.set("status", "C"));
        }
        opPlugins.forEach(plugin -> plugin.beginOperationTransaction(
                new BeginOperationTransactionArgs(operate.getOperateKey(), passedRecords)));
        return passedRecords;
    }

    /** The platform audits pending records only. */
    private static final class AuditValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                if (!"A".equals(dataEntity.getDataEntity().getString("status"))) {
                    addErrorMessage(dataEntity, dataEntity.getDataEntity().getString("number")
                            + ResManager.loadKDString("：只有待审核的数据才能审核。", "FormView_2", "bos-mvc"));
                }
            }
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The stand-in keeps the parameter in memory, where later requests find it. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** The stand-in's client reads the model itself, so there are no values to push. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    /** The stand-in's client sees every page's state directly, so there are no actions to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored in this stub and no box is shown; the message and listener are
        // kept until answerConfirm is called, unlike the platform, which shows the user a box
        // built from those options.
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The confirm types are ignored in this stub as well, so every confirm box behaves alike
        // whatever buttons the platform would show for those types.
        showConfirm(message, options, listener);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getErrors().isEmpty()) {
            messages.add(result.getMessage());
        }
        messages.addAll(result.getErrors());
    }

    // What the user does.

    /** Clicks a toolbar item: beforeItemClick, itemClick, then the operation the item is bound to. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        itemClickListeners.forEach(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        itemClickListeners.forEach(plugin -> plugin.itemClick(click));
        String operateKey = metadata.map("items").get(itemKey);
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
    }

    /** Clicks a control such as a button or a label. */
    public void click(String key) {
        EventObject e = new EventObject(getControl(key));
        clickListeners.getOrDefault(key, Collections.emptyList()).forEach(plugin -> plugin.click(e));
    }

    /** Presses F7 on a basedata field: the picker list opens unless a plugin cancels; null then. */
    public ListView pressF7(String field) {
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(entityMetadata.map("fields").get(field));
        picker.setLookUp(true);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(() -> field, picker);
        ((BasedataEdit) getControl(field)).fireF7Click(event);
        if (event.isCancel()) {
            return null;
        }
        FormView view = open(picker, this);
        view.f7Field = field;
        return (ListView) view;
    }

    /** Answers the confirm box this page shows. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            plugins.forEach(plugin -> plugin.confirmCallBack(e));
        }
    }

    /** One poll of the client on each started progress bar of the page. */
    public void pollProgress() {
        controls.values().stream().filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isStarted())
                .forEach(c -> ((ProgressBar) c).poll());
    }

    // What the user sees.

    public boolean isOpen() {
        return SessionManager.PAGES.containsKey(getPageId());
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<String> getClientActions() {
        return clientActions;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, Collections.emptyMap());
    }

    /** The page shown in a container of this page, or null. */
    public FormView getContainerPage(String containerKey) {
        return (FormView) getView(containers.get(containerKey));
    }

    private final class DataModel implements IDataModel {

        private DynamicObject record;

        private DataModel(DynamicObject record) {
            this.record = record;
        }

        @Override
        public DynamicObject getDataEntity() {
            return record;
        }

        @Override
        public Object getValue(String name) {
            return record.get(name);
        }

        /** A basedata field set by id takes the stored record; each plugin then hears of the change. */
        @Override
        public void setValue(String name, Object value) {
            Object oldValue = record.get(name);
            String refEntity = entityMetadata.map("fields").get(name);
            Object newValue = refEntity == null || value == null || value instanceof DynamicObject ? value
                    : new HRBaseServiceHelper(refEntity).queryOne(value);
            record.set(name, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(oldValue, newValue)});
            plugins.forEach(plugin -> plugin.propertyChanged(args));
        }

        /** The stand-in's close asks nothing, so whether the data changed is not kept. */
        @Override
        public void setDataChanged(boolean changed) {
        }
    }
}
