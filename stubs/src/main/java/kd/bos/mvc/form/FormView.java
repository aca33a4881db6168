// Stand-in for the host platform's form view: a form opened by number with the plug-ins the module's
// metadata binds to it (kd.bos.metadata.ModuleMetadata.formPlugins; lists: ListView), a model over one
// DynamicObject, its controls, page cache and messages.
//
// Entry points for the caller of the stand-in (tests, the example); each acts as a user would, and a
// KDBizException thrown by a plug-in during it is shown as an error message and ends the action:
//   FormView.open(FormShowParameter)              opens any form (a ListShowParameter opens a ListView)
//   FormView.openForm(formId, pkId, customParams)  opens a bill by number: loaded by pk (status EDIT),
//                                                 or new when pkId is null (status ADDNEW)
//   ListView.openList(entity, customParams)       opens the list of an entity
//   view.getModel().setValue(key, value[, row])   edits a field (propertyChanged on a real change)
//   view.click(key)                               clicks a control (plug-ins added by addClickListeners)
//   view.clickItem(toolbarKey, itemKey, opKey)    clicks a toolbar item: itemClick, then the operation
//                                                 opKey when it is not null
//   view.invokeOperation(opKey)                   runs an operation (see below)
//   view.f7(fieldKey[, row])                      opens a base-data field's picker: returns the picker's
//                                                 ListShowParameter after beforeF7Select (its list
//                                                 filters hold the custom filters), null if cancelled
//   view.hyperLinkClick(gridKey, fieldName, row)  clicks a link in an entry grid
//   view.selectTab(tabKey, pageKey)               selects a tab page
//   view.customEvent(key)                         raises a custom event on the plug-ins
//   view.answerConfirm(MessageBoxResult)          answers the open confirm box (Yes for OK or Yes)
// Readers: getMessages() / getMessages(kind) (kinds: message, error, tip, success, operation, confirm),
// getShownForms() / getLastShownForm() (the child views opened by showForm), getEnabled(key),
// getVisible(key) (null when never set), isClosed(), getPlugins(), getPlugin(Class),
// ((ClientViewProxy) getService(IClientViewProxy.class)).getActions() (the client calls).
//
// Opening fires initialize, registerListener, then for new data afterCreateNewData, for a stored bill
// loadData (a bill plug-in may hand its own record) and afterLoadData, then beforeBindData and
// afterBindData; then the lists embedded in the form load (BillList.refresh). A bill opened with a
// pk and status ADDNEW is a copy: the stored record's values without its ids (saved as a new one).
//
// invokeOperation(key) fires beforeDoOperation with the operation as source (New for "new", Push for a
// key starting with "push", Draw for a key the metadata names a draw source for, a plain FormOperate
// for the form's own and the writing operations, else Donothing); unless cancelled it runs the
// operation (FormOperate.invokeOperation: Push converts the bill, Draw picks sources into it, see
// there), shows a failed result's messages (kind "operation"), then fires afterDoOperation with it.
// The form's own operations: new, refresh (reload from the store), close, donothing. On a bill any
// other operation runs through OperationServiceHelper.executeOperate on the bill's object (after save,
// submit, audit, unsubmit, unaudit the object is read again from the store); on a dynamic form (opened
// with a plain FormShowParameter, there is no stored record) it succeeds without work.
//
// Controls: the stand-in has no form layout, so a control's class comes from its key: "billlistap" a
// BillList (of the entity the metadata's billlist.<form number> names), a key containing "toolbar" or "tbmain" a Toolbar, "tabap..." a Tab, "filtercontainer..." a
// FilterContainer, an entry (held as rows by the data, or a key ending in "entity", "entry" or "row") a
// TreeEntryGrid, any other key a field control (OrgEdit, see kd.bos.form.field.FieldEdit).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.botp.Draw;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs a whole form session in one process, where every open, operation and user action goes
 * straight through the plug-ins, while effects the platform's view would send to the client
 * (enabled and visible states, messages, confirm boxes) are only recorded in this object's maps
 * and lists for the caller to read back.
 */
public class FormView implements IFormView {

    /** The form's own operations. */
    protected static final Set<String> OWN_OPERATIONS = Set.of("new", "refresh", "close", "donothing");
    /** The operations that write the record (it is read again afterwards). */
    protected static final Set<String> WRITE_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit");

    private final FormShowParameter parameter;
    private final FormView parent;
    private List<IFormPlugin> plugins = new ArrayList<>();
    private FormModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    /** How many user actions (act) are running: a plug-in's own edits happen inside one. */
    private int acting;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /** Entry point: opens the form the parameter names, as a top-level form. */
    public static FormView open(FormShowParameter parameter) {
        return create(parameter, null);
    }

    /** Entry point: opens a bill by number, loaded by pk (or new when pkId is null). */
    public static FormView openForm(String formId, Object pkId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    private static FormView create(FormShowParameter parameter, FormView parent) {
        if (parameter.getStatus() == null) {
            parameter.setStatus(hasPk(pkOf(parameter)) ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        if (parameter.getFormId() == null) {
            throw new IllegalArgumentException("open a form: no form id");
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, parent);
        view.openView();
        return view;
    }

    /** The plug-in classes bound to this form. */
    protected List<String> pluginClasses() {
        return ModuleMetadata.formPlugins(parameter.getFormId());
    }

    /** Creates the plug-ins and the model, raises the opening events and shows the data. */
    protected void openView() {
        print("open " + getEntityId());
        plugins = ModuleMetadata.instances(pluginClasses());
        for (IFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(getEntityId());
        model = parameter instanceof BillShowParameter ? new BillModel(this, data) : new FormModel(this, data);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : getPlugins()) {
            plugin.registerListener(new EventObject(this));
        }
        showData();
    }

    /** Shows the form's data: loaded by pk, or new. */
    protected void showData() {
        Object pk = pkOf(parameter);
        if (hasPk(pk) && parameter.getStatus() == OperationStatus.ADDNEW) {
            copyData(pk);
        } else if (hasPk(pk)) {
            loadData(pk);
        } else {
            createNewData();
        }
    }

    /** A new bill copied from the stored one (status ADDNEW with a pk): its values, without ids. */
    private void copyData(Object pk) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (stored == null) {
            throw new IllegalStateException(getEntityId() + ": no record " + pk);
        }
        DynamicObject data = stored.copy();
        clearIds(data);
        model.setDataEntity(data);
        bindData();
    }

    private static void clearIds(DynamicObject data) {
        data.set("id", null);
        for (String key : data.keys()) {
            if (data.get(key) instanceof DynamicObjectCollection) {
                for (DynamicObject row : data.getDynamicObjectCollection(key)) {
                    clearIds(row);
                }
            }
        }
    }

    private void createNewData() {
        model.setDataEntity(BusinessDataServiceHelper.newDynamicObject(getEntityId()));
        for (IFormPlugin plugin : getPlugins()) {
            plugin.afterCreateNewData(new EventObject(this));
        }
        bindData();
    }

    private void loadData(Object pk) {
        LoadDataEventArgs args = new LoadDataEventArgs(model);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) plugin).loadData(args);
            }
        }
        DynamicObject data = args.getDataEntity() != null ? args.getDataEntity()
                : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (data == null) {
            throw new IllegalStateException(getEntityId() + ": no record " + pk);
        }
        model.setDataEntity(data);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) plugin).afterLoadData(new EventObject(this));
            }
        }
        bindData();
    }

    private void bindData() {
        for (IFormPlugin plugin : getPlugins()) {
            plugin.beforeBindData(new EventObject(this));
        }
        for (IFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(new EventObject(this));
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof BillList) {
                ((BillList) control).refresh();
            }
        }
    }

    private static Object pkOf(FormShowParameter parameter) {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    private static boolean hasPk(Object pk) {
        return pk != null && !"".equals(pk.toString()) && !"0".equals(pk.toString());
    }

    // ---- the view ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** The control a key stands for (see the header). */
    protected Control createControl(String key) {
        Control control;
        if ("billlistap".equals(key)) {
            control = new BillList();
            ((BillList) control).setEntityId(ModuleMetadata.embeddedList(getEntityId()));
        } else if (key.contains("toolbar") || key.contains("tbmain")) {
            control = new Toolbar();
        } else if (key.startsWith("tabap")) {
            control = new Tab();
        } else if (key.startsWith("filtercontainer")) {
            control = new FilterContainer();
        } else if (isEntry(key)) {
            control = new TreeEntryGrid();
        } else {
            control = new OrgEdit();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    private boolean isEntry(String key) {
        DynamicObject data = model.getDataEntity();
        return data.containsProperty(key) && data.get(key) instanceof DynamicObjectCollection
                || key.endsWith("entity") || key.endsWith("entry") || key.endsWith("row");
    }

    /** Stand-in: puts a control the view owns (a list view's own list). */
    protected void putControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        return serviceType == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    /** Opens the child form (with its bound plug-ins); it becomes the last shown form. */
    @Override
    public void showForm(FormShowParameter childParameter) {
        shownForms.add(create(childParameter, this));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; its close callback gets the data returned to the parent. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        print("close");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            callBack.fire(parent, returnData);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = createOperate(operateKey);
        acting++;
        try {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            for (IFormPlugin plugin : getPlugins()) {
                plugin.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                print("operation " + operateKey + " cancelled");
                return null;
            }
            OperationResult result = operate.invokeOperation();
            print("operation " + operateKey + ": " + result);
            if (result != null && !result.isSuccess()) {
                showOperationResult(result);
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (IFormPlugin plugin : getPlugins()) {
                plugin.afterDoOperation(after);
            }
            return result;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return null;
        } finally {
            acting--;
        }
    }

    private FormOperate createOperate(String operateKey) {
        FormOperate operate;
        if ("new".equals(operateKey)) {
            operate = new New();
        } else if (operateKey.startsWith("push")) {
            operate = new Push();
        } else if (ModuleMetadata.drawSource(getEntityId(), operateKey) != null) {
            operate = new Draw();
        } else if (OWN_OPERATIONS.contains(operateKey) || WRITE_OPERATIONS.contains(operateKey)
                || "delete".equals(operateKey)) {
            operate = new FormOperate();
        } else {
            operate = new Donothing();
        }
        operate.setOperateKey(operateKey);
        operate.setEntityId(getEntityId());
        operate.setView(this);
        operate.setListSelectedData(new ListSelectedRowCollection(getSelectedRowsOfOperation()));
        return operate;
    }

    /** The list rows an operation runs on (none on a form). */
    protected ListSelectedRowCollection getSelectedRowsOfOperation() {
        return new ListSelectedRowCollection();
    }

    /** Runs an operation (called by FormOperate.invokeOperation): see the header. */
    public OperationResult executeOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        switch (key) {
            case "new":
                createNewData();
                return new OperationResult();
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (hasPk(pk) && BusinessDataServiceHelper.loadSingle(pk, getEntityId()) != null) {
                    loadData(pk);
                }
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "donothing":
                return new OperationResult();
            default:
                if (!(parameter instanceof BillShowParameter)) {
                    return new OperationResult();
                }
                DynamicObject data = model.getDataEntity();
                OperationResult result = OperationServiceHelper.executeOperate(key, getEntityId(),
                        new DynamicObject[]{data}, operate.getOption());
                if (result.isSuccess() && WRITE_OPERATIONS.contains(key)) {
                    DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), getEntityId());
                    if (stored != null) {
                        model.setDataEntity(stored);
                    }
                }
                return result;
        }
    }

    /** The list filters of the lists this view shows (a form has none of its own). */
    public List<QFilter> getListFilters() {
        return new ArrayList<>();
    }

    /** The data provider of a list this view shows (a list view lets its plug-ins set one). */
    public ListDataProvider createListDataProvider(BillList list) {
        return new ListDataProvider();
    }

    /**
     * In this stub the body is empty, unlike the platform's view, where updateView pushes the
     * control's current value to the client so the page shows the model's change.
     */
    @Override
    public void updateView(String key) {
        // Nothing to redraw: the model is the view's state.
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    // ---- messages ----

    @Override
    public void showMessage(String message) {
        addMessage("message", message);
    }

    @Override
    public void showErrorNotification(String message) {
        addMessage("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        addMessage("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        addMessage("success", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        addMessage("operation", result.getMessage());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        pendingConfirm = callBack;
        addMessage("confirm", message);
    }

    /**
     * In this stub the detail, confirm type and button names are ignored and only the message and
     * callback are kept, unlike the platform, which shows the detail and the named buttons in the
     * confirm box.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        showConfirm(message, options, callBack);
    }

    private void addMessage(String kind, String text) {
        messages.add(new String[]{kind, text});
        print(kind + ": " + text);
    }

    protected void print(String line) {
        System.out.println("[" + getEntityId() + "] " + line);
    }

    // ---- stand-in entry points (see the header) ----

    public void click(String key) {
        act(() -> getControl(key).click());
    }

    public void clickItem(String toolbarKey, String itemKey, String operationKey) {
        act(() -> {
            getControl(toolbarKey).itemClick(itemKey);
            if (operationKey != null) {
                invokeOperation(operationKey);
            }
        });
    }

    public ListShowParameter f7(String fieldKey) {
        return f7(fieldKey, -1);
    }

    public ListShowParameter f7(String fieldKey, int row) {
        acting++;
        try {
            BasedataEdit edit = getControl(fieldKey);
            return edit.f7(row);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return null;
        } finally {
            acting--;
        }
    }

    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        act(() -> ((EntryGrid) getControl(gridKey)).hyperLinkClick(fieldName, row));
    }

    public void selectTab(String tabKey, String pageKey) {
        act(() -> ((Tab) getControl(tabKey)).select(pageKey));
    }

    public void customEvent(String key) {
        act(() -> {
            for (IFormPlugin plugin : getPlugins()) {
                plugin.customEvent(new CustomEventArgs(this, key));
            }
        });
    }

    /** Answers the open confirm box: its plug-in gets confirmCallBack with the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener callBack = pendingConfirm;
        if (callBack == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        pendingConfirm = null;
        act(() -> callBack.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, callBack.getCallBackId(), result)));
    }

    protected void act(Runnable action) {
        acting++;
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        } finally {
            acting--;
        }
    }

    /** Runs an edit as a user's action (see act), or as part of the action already running. */
    void userAction(Runnable action) {
        if (acting > 0) {
            action.run();
        } else {
            act(action);
        }
    }

    // ---- stand-in readers ----

    /** The texts of the messages and notifications shown, in order. */
    public List<String> getMessages() {
        List<String> texts = new ArrayList<>();
        for (String[] message : messages) {
            texts.add(message[1]);
        }
        return texts;
    }

    /** The texts of the messages of one kind (message, error, tip, success, operation, confirm). */
    public List<String> getMessages(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] message : messages) {
            if (message[0].equals(kind)) {
                texts.add(message[1]);
            }
        }
        return texts;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** Whether the control was enabled or disabled (null when never set). */
    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    /** Whether the control was shown or hidden (null when never set). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public boolean isClosed() {
        return closed;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** The plug-in of that class. */
    public <T> T getPlugin(Class<T> pluginClass) {
        for (IFormPlugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return pluginClass.cast(plugin);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "FormView " + getEntityId();
    }
}
