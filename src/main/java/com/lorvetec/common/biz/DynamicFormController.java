/*
 * Drives a dynamic form for one layer: initialize looks up the layer's BaseFormService and loads
 * the record asynchronously, then loadDataClasses fetches the layer's data classes and selects the
 * one stored in the record. Selecting a class, binding a view or merging a template rebuilds the
 * FormPage through buildForm (configured or default form, cloned, plus the class's selectable
 * child fields) and pushes it to the MzFormView on the UI thread. dynamicCellListener is the
 * view's way back into the controller for choosing, creating and extending classes. dataBean,
 * dataClasses and currentDataClass are shared by all these callbacks, so the record has to be
 * loaded before class selection or creation runs.
 */
package com.lorvetec.common.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.R;
import com.lorvetec.common.callback.MapCallback;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.binding.BaseFormService;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.data.listener.DataCallback;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.CalcOption;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.dictionary.DictManager;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.form.LabelItem;
import com.lorvetec.common.form.RuleExecutor;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.view.SelectTemplateDialog;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DynamicFormController {

  /**
   * Service registered for the layer in FormRegistry; null when none is registered, in which case
   * every data-source call below is skipped and no record or classes are loaded.
   */
  private BaseFormService dataSource;

  /**
   * Record being edited; set only in the loadFormRecord callback, and read directly by
   * CreateDataClassResultRunnable in this package.
   */
  protected RecordModel dataBean;

  private String formKey;

  private String layerName;

  private FormPage dynamicForm;

  private MapCallback dataClassChangeListener;

  /**
   * Classes returned by loadLabels; null until that callback runs, which the lookup helpers treat
   * as no match.
   */
  private List<LabelItem> dataClasses;

  /**
   * Class whose selectable children are merged into the built form; null after selectDataClass
   * receives an empty name.
   */
  private LabelItem currentDataClass;

  private MzFormView formView;

  private Activity activity;

  private boolean readOnly;

  /**
   * Keeps its true default when no data source is registered, since initialize only overwrites it
   * from supportsUpload when one exists.
   */
  private  boolean allowAdd = true;

  private boolean allowEdit;

  /**
   * Taken from supportsSearch, and also forced to true when loadLabels returns an empty list;
   * canImportTemplate reads it.
   */
  private boolean hasDataClasses;

  /**
   * Record key under which the selected class id (the LabelItem name) is stored; compared
   * case-insensitively elsewhere.
   */
  public static String dataClassIdKey = "c_dataclass_id";

  public static String dataClassNameKey = "c_dataclass_name";

  /**
   * Callbacks the MzFormView uses to reach back into this controller for templates, class
   * selection, class creation and new fields.
   */
  private DynamicCellListener dynamicCellListener = new DynamicCellListener() {

    @Override
    public void loadTemplate(Context context, DataCallback<List<FormTemplate>> callback) {
      if (dataSource != null) {
        dataSource.loadTemplates(layerName, getGeometryTypeCode(layerName), callback);
      }
    }

    @Override
    public boolean checkField(Context context, String name) {
      // The create-new entry acts as a pseudo class: picking it opens the create dialog and
      // returns true, while any other name is treated as a class id to select and returns false.
      if ("新建数据分类".equals(name)) {
        showCreateDataClassDialog(context);
        return true;
      } else {
        selectDataClass(name);
        return false;
      }
    }

    @Override
    public List<LabelItem> getSplitCells(Context context) {
      return dataClasses;
    }

    @Override
    public boolean canImportTemplate() {
      // Read-only forms never offer import, whatever the data source supports.
      if ( readOnly ) {
        return false;
      }

      return hasDataClasses;
    }

    @Override
    public boolean isAddFieldVisible() {
      if ( readOnly ) {
        return false;
      }

      return allowAdd;
    }

    @Override
    public void onImportTemplate(Context context) {
      // Without a stored class id, or while on the class labelled as default, the user must create
      // a class first; only otherwise is a placeholder field row added.
      if (TextUtils.isEmpty(dataBean.getValue(dataClassIdKey))) {
        // 要先创建数据分类
        showCreateDataClassDialog(context);
      } else {
        if (currentDataClass.getLabel().equalsIgnoreCase("默认分类")) {
          showCreateDataClassDialog(context);
        } else {
          addNewFieldRow(formView);
        }
      }
    }

    @Override
    public void onAddField(Context context) {
      // Same default-class rule as import: template fields are only merged into a user-created
      // class.
      if (currentDataClass.getLabel().equalsIgnoreCase("默认分类")) {
        showCreateDataClassDialog(context);
      } else {
        showDataClassPicker(getContext());
      }
    }

    @Override
    public boolean canAddField() {
      return allowEdit;
    }

    @Override
    public boolean validateField(Context context, String label, int type,
        ResultCallback callback) {
      // The task inserts the new cell into the form view in front of the type-100 placeholder,
      // records it as a child of the current class and notifies the data source; the caller's
      // callback gets status 0 once the result is handled.
      new OperationTask(context, "新建字段中") {

        @Override
        protected Object runOperation() throws Exception {
          FormCell cell = insertField(formView, label, type);
          currentDataClass.addChild(cell);
          if (dataSource != null) {
            dataSource.canSelectLabel(context, currentDataClass, cell);
          }
          return null;
        }

        @Override
        protected boolean handleResult(Context context, Object result) throws Exception {
          callback.dispatch(0, "", null);
          return super.handleResult(context, result);
        }
      }.execute();
      // Returns true straight away; the actual work and the callback happen inside the task.
      return true;
    }
  };

  private void showToast(String msg) {
    // The dialog is posted to the UI thread because callers include data-source callbacks; nothing
    // is shown when no context is available.
    runOnUi(new Runnable() {

      @Override
      public void run() {
        DialogUtils.showDefaultMessageDialog(getContext(), msg);
      }
    });
  }

  private FormPage createDefaultForm() {
    // Fallback when no configured form matches: a single empty section, so later getSection(0)
    // calls still find one.
    FormPage form = new FormPage(layerName, layerName);
    form.addSection(new FormModel());
    return form;
  }

  /**
   * Package-private so CreateDataClassResultRunnable can reload the list after a class is created.
   * dataBean must be set, since the success callback reads the stored class id from it.
   */
  final void loadDataClasses() {
    if (dataSource != null) {
      dataSource.loadLabels(layerName, getGeometryTypeCode(layerName),
          new DataCallback<List<LabelItem>>() {

            @Override
            public void onSuccess(List<LabelItem> data) {
              dataClasses = data;
              // 空数组表示还支持编辑表单，只是没有分类
              if (ListUtils.isEmpty(dataClasses)) {
                hasDataClasses = true;
              }

              // A stored id that is empty or absent from the loaded list leaves the current class
              // unchanged, and the form is not rebuilt here.
              String category = dataBean.getValue(dataClassIdKey);
              if (TextUtils.isEmpty(category)) {
                return;
              }

              LabelItem defaultItem = findDataClassByKey(category);
              if (defaultItem == null) {
                return;
              }

              // Example: the record holds "abc" and the list has a class named "ABC"; the
              // case-insensitive lookup finds it, and selectDataClass("ABC") sees the same id as
              // the record, so no values are cleared before the rebuild.
              selectDataClass(defaultItem.getName());
            }

            @Override
            public void onError(String message) {
              showToast("获取模板失败：" + message);
            }
          });
    }
  }

  /**
   * 刷新表单，决定重新生成表单。
   */
  private void refreshForm() {
    // 修改分类后重新构造表单
    dynamicForm = buildForm(currentDataClass);
    if (dynamicForm != null) {
      // The view update is posted to the UI thread and reads the dynamicForm field when it runs,
      // so a later refresh that lands first replaces the form it shows.
      runOnUi(new Runnable() {

        @Override
        public void run() {
          // Without a bound view the form is still built; bindFormView calls refreshForm again
          // later to show it.
          if (formView != null) {
            FieldResolver dictionaryModel = dynamicForm.getFormStyle();
            formView.setDictionaryModel(dictionaryModel);
            // Read-only state is applied to each freshly built copy, since buildForm starts from a
            // clone every time.
            dynamicForm.setReadOnly(readOnly);
            formView.setForm(dynamicForm.getSection(0));
            // 动态生成表单后进行渲染
            if (dataSource != null) {
              dataSource.bindPage(dynamicForm, dataBean, dictionaryModel);
            }
          }
        }
      });
    }
  }

  /**
   * Maps the three known layer codes to fixed type codes for the data source, e.g.
   * "SURVEYCLOUD_POLYLINE_T" gives "4"; any other layer yields an empty string.
   */
  private String getGeometryTypeCode(String layerCode) {
    String typeCode = "";
    switch (layerCode) {
      case "SURVEYCLOUD_POINT_T":
        typeCode = "3";
        break;

      case "SURVEYCLOUD_POLYLINE_T":
        typeCode = "4";
        break;

      case "SURVEYCLOUD_POLYGON_T":
        typeCode = "5";
        break;

      default:
        break;
    }
    return typeCode;
  }

  /**
   * Duplicate check for new class names: compares each class's label ignoring case, and returns
   * false when no classes are loaded.
   */
  private boolean containsDataClass(String className) {
    if (ListUtils.isEmpty(dataClasses)) {
      return false;
    }

    boolean contain = false;
    for (LabelItem label : dataClasses) {
      if (label.getLabel().equalsIgnoreCase(className)) {
        contain = true;
        break;
      }
    }

    return contain;
  }

  /**
   * 修改数据分类。
   */
  private void selectDataClass(String name) {
    if (!TextUtils.isEmpty(name)) {
      // 查找数据分类
      LabelItem item = findDataClassById(name);
      // An unknown non-empty name leaves currentDataClass as it was, but the form is still rebuilt
      // below.
      if (item != null) {
        // 更改分类，则清空数据分类决定的内容
        this.currentDataClass = item;

        // 更新ui
        if (dataClassChangeListener != null) {
          dataClassChangeListener.onResult(currentDataClass);
        }

        // 选中的分类与记录中保存的分类不同时，清空该分类的可选字段
        if (!name.equalsIgnoreCase(dataBean.getValue(DynamicFormController.dataClassIdKey))) {
          FormPage classPage = this.currentDataClass.getNode();
          clearSelectableFields(classPage == null ? null : classPage.getSection(0), dataBean);
        }

        // The previous form's selectable fields are cleared as well, so values from the old class
        // do not stay in the record.
        if (formView != null
            && !name.equalsIgnoreCase(dataBean.getValue(DynamicFormController.dataClassIdKey))) {
          clearSelectableFields(formView.getForm(), dataBean);
        }

      }
    } else {
      this.currentDataClass = null;
    }
    // 刷新表单
    refreshForm();
  }

  final Context getContext() {
    // Before a view is bound the attached Activity is used; with neither, runOnUi and the toasts do nothing.
    return formView != null ? formView.getContext() : activity;
  }

  /**
   * 未绑定表单视图前，提示与对话框使用该Activity
   */
  public void attachActivity(Activity activity) {
    this.activity = activity;
  }

  /**
   * Call after initialize so the view receives the layer's data source; dataBean may still be null
   * if the record has not arrived, and the form is rebuilt immediately either way.
   */
  public void bindFormView(MzFormView formView) {
    this.formView = formView;
    this.formView.setFormListen(dataSource);
    this.formView.setDynamicCellViewListen(dynamicCellListener);
    this.formView.setData(dataBean);

    refreshForm();
  }

  /**
   * Latest form built by refreshForm; null before the first rebuild.
   */
  public FormPage getDynamicForm() {
    return dynamicForm;
  }

  /**
   * 当前是否有选中的数据分类分类
   */
  public boolean hasCurrentDataClass() {
    return this.currentDataClass != null;
  }

  public void setDataClassChangeListener(MapCallback listener) {
    this.dataClassChangeListener = listener;
  }

  private void showCreateDataClassDialog(Context context) {
    Resources resources = context.getResources();
    float density = resources.getDisplayMetrics().density;
    // Side margin of 32 dp converted to pixels, e.g. 64 px at density 2.0.
    int padding = (int) (32 * density);
    final EditText input = new EditText(context);
    input.setHint("请输入数据分类名称");
    input.setMaxLines(1);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setImeOptions(EditorInfo.IME_ACTION_NEXT);

    // 创建默认按钮显示的对话框视图
    final AlertDialog alertDialog = DialogUtils.showViewDialog(context, input, "新建数据分类",
        new DialogUtils.ClickHandler() {

          @Override
          public void onClickListener_try(View v, Dialog dialog) throws Exception {
            // Only the confirm button is handled; an empty or duplicate name keeps the dialog open
            // and shows a toast.
            if (v.getId() == R.id.dialog_sure) {
              String className = input.getText().toString();
              if (TextUtils.isEmpty(className)) {
                Toast.makeText(v.getContext(), "请填写数据分类名称", Toast.LENGTH_SHORT).show();
                return;
              }

              if (containsDataClass(className)) {
                Toast.makeText(v.getContext(), "数据分类名称已存在，不允许重复创建。", Toast.LENGTH_SHORT)
                    .show();
                return;
              }

              // createDataClass is asynchronous, so the dialog closes before the data source
              // reports back.
              createDataClass(v.getContext(), className);

              dialog.dismiss();
            }
          }
        });

    // 设置间距
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) input.getLayoutParams();
    // The cast relies on showViewDialog having placed the input in a LinearLayout and set its
    // layout params.
    params.setMargins(padding, 0, padding, 0);
    input.setLayoutParams(params);

    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Next action repeats the confirm-button checks and returns true only when
        // the class is created and the dialog dismissed.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          String className = input.getText().toString();
          if (TextUtils.isEmpty(className)) {
            Toast.makeText(v.getContext(), "请填写数据分类名称", Toast.LENGTH_SHORT).show();
            return false;
          }

          if (containsDataClass(className)) {
            Toast.makeText(v.getContext(), "数据分类名称已存在，不允许重复创建。", Toast.LENGTH_SHORT)
                .show();
            return false;
          }

          createDataClass(v.getContext(), className);
          alertDialog.dismiss();
          return true;
        }
        return false;
      }
    });
  }

  public void initialize(String formName, String layerName, String formKey, boolean readOnly) {
    this.readOnly = readOnly;
    this.layerName = layerName;
    this.formKey = formKey;
    this.dataSource = FormRegistry.getInstance().getService(layerName);
    if ( dataSource != null ) {
      // Capability flags: supportsUpload controls the add-field entry, supportsSearch controls
      // template import, supportsDownload controls canAddField.
      this.allowAdd = dataSource.supportsUpload();
      this.hasDataClasses = dataSource.supportsSearch();
      this.allowEdit = dataSource.supportsDownload();
      this.dataSource.loadFormRecord(layerName, formKey, new DataCallback<RecordModel>() {

        @Override
        public void onSuccess(RecordModel data) {
          dataBean = data;
          // A null record stops the chain here, so classes are never loaded for it.
          if (dataBean == null) {
            return;
          }

          loadDataClasses();
        }

        @Override
        public void onError(String message) {
          showToast("获取动态表单失败：" + message);
        }
      });
    }
  }

  /**
   * Casts whatever getContext returns, so the bound view's context or the attached Activity has to
   * be a FragmentActivity; a null context passes through as null.
   */
  private FragmentActivity getActivity() {
    return (FragmentActivity) getContext();
  }

  public void showDataClassPicker(Context context) {
    // The picker lists templates through dynamicCellListener.loadTemplate; choosing one merges its
    // fields into the current class, reports status 0 and rebuilds the form.
    SelectTemplateDialog selectDialog = new SelectTemplateDialog(context, dynamicCellListener);
    selectDialog.setLoader(new SelectTemplateDialog.TemplateLoader() {

      @Override
      public void load(FormTemplate template, ResultCallback<String> resultHandleCallBack) {
        mergeFields(context, currentDataClass, template, resultHandleCallBack);
        resultHandleCallBack.dispatch(0, "", "");
        refreshForm();
      }
    });
    selectDialog.show();
  }

  /**
   * Matches the class id (name) ignoring case; null when nothing matches or no list is loaded.
   */
  private LabelItem findDataClassById(String name) {
    if (dataClasses != null) {
      for (LabelItem item : dataClasses) {
        if (item.getName().equalsIgnoreCase(name)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Appends template fields to the class's children, keyed by upper-cased data key so keys that
   * differ only in case count as one field. Example: a child keyed "name" plus template keys
   * "NAME", "area", "Area" adds only "area". Always returns true.
   */
  public boolean mergeFields(Context context, LabelItem currentDataClass, FormTemplate template,
      ResultCallback<String> resultHandleCallBack) {
    List<FormCell> childCells = currentDataClass.getChildren();
    HashMap<String, FormCell> childFieldMap = new HashMap<String, FormCell>();
    if (!ListUtils.isEmpty(childCells)) {
      for (FormCell cell : childCells) {
        childFieldMap.put(cell.getDataKey().toUpperCase(), cell);
      }
    }

    // 查找新增的字段
    List<FormCell> list = template.getFields();
    List<FormCell> newChildFieledList = new ArrayList<>();
    if (!ListUtils.isEmpty(list)) {
      for (FormCell cell : list) {
        String key = cell.getDataKey().toUpperCase();
        if (childFieldMap.containsKey(key)) {
          continue;
        }

        newChildFieledList.add(cell);
        // Adding the new key to the map also drops later duplicates within the same template.
        childFieldMap.put(key, cell);
      }
    }

    currentDataClass.addChildren(newChildFieledList);

    if (dataSource != null) {
      // Notifies the service with the controller's current class rather than the argument, and
      // with no single cell.
      dataSource.canSelectLabel(context, this.currentDataClass, null);
    }

    return true;
  }

  public String getFormKey() {
    return formKey;
  }

  private FormPage buildForm(LabelItem currentDataClass) {
    // 1：数据源返回表单key则优先使用
    // 2：外部未定义表单，格式是类型名称，则使用配置的表单
    // 3：如果表单未配置，则使用默认表单
    String targetFormKey = layerName;
    // The selected form is cloned below, and only that clone receives the extra fields and the
    // spacer row.
    FormPage formPage = null;

    // 第一步：读取数据源配置的表单key
    if (dataSource != null) {
      String formKey = dataSource.getCodeName(layerName);
      if (!TextUtils.isEmpty(formKey)) {
        targetFormKey = formKey;
      }
    }

    formPage = FormConfigManager.getInstance().findForm(targetFormKey);
    if (formPage == null) {
      // 没有找到表单
      formPage = createDefaultForm();
    }

    // 为了避免串改，需要更新表单，防止相互干扰
    formPage = formPage.clone();

    FormModel form = formPage.getSection(0);
    List<FormCell> bindFromCellList = form.getFields();
    // Only children flagged selectable are appended, after the form's own fields and in the
    // class's child order.
    if (currentDataClass != null) {
      // 加入当前分类中的可选字段
      List<FormCell> childCellList = currentDataClass.getChildren();
      if (!ListUtils.isEmpty(childCellList)) {
        for (FormCell cell : childCellList) {
          if (!cell.isSelectable()) {
            continue;
          }

          bindFromCellList.add(cell);
        }
      }
    }

    FieldResolver resolver = buildDictionaryModel(currentDataClass, formPage);
    formPage.setFormStyle(resolver);

    // 添加数据分类
    addDataClassField(form);

    return formPage;
  }

  /**
   * The class's own resolver replaces the default DictManager when present; the page's "form"
   * dictionary is then added under the name "baseForm". Each build also hands the record and
   * resolver to the data source through openForm.
   */
  private FieldResolver buildDictionaryModel(LabelItem currentDataClass, FormPage formPage) {
    FieldResolver resolver = new DictManager();

    // 动态的子表字典
    FieldResolver dymaicChildForm = null;
    if (currentDataClass != null) {
      dymaicChildForm = currentDataClass.getTarget();
    }

    if (dymaicChildForm != null) {
      resolver = dymaicChildForm;
    }

    // 系统表单字典改名为baseForm后加入，与子表字典区分
    FieldResolver model = formPage.getFormStyle();
    if (model != null) {
      DictSource form = model.findForm("form");
      if (form != null) {
        // The rename changes the DictSource held by the cloned page's style, so the resolver and
        // the page share it.
        form.setName("baseForm");
        resolver.addForm(form);
      }
    }

    if (dataSource != null) {
      dataSource.openForm(getActivity(), layerName, dataBean, resolver);
    }

    return resolver;
  }

  private void addDataClassField(FormModel form) {
    List<FormCell> cellList = form.getFields();

    // 找到第一个可选字段，在这个字段之前插入分隔行
    FormCell cell = new FormCell(101, "数据分类", dataClassIdKey);
    cell.setDictionaryKey(dataClassIdKey);
    cell.setHint("选择数据分类");
    cell.setState(2);
    // A spacer cell of type 102 goes in front of the first selectable field, or at the end when
    // none is selectable. Example: fields [A, B, S1, S2] with S1 the first selectable become [A,
    // B, spacer, S1, S2].
    int firstSelectableIndex = -1;
    for (int index = 0, count = cellList.size(); index < count; index++) {
      if (cellList.get(index).isSelectable()) {
        firstSelectableIndex = index;
        break;
      }
    }

    FormCell space = new FormCell(102, "", "");

    if (firstSelectableIndex == -1) {
      cellList.add(space);
    } else {
      cellList.add(firstSelectableIndex, space);
    }
  }

  /** 清空可选字段的值 */
  private void clearSelectableFields(FormModel form, RecordModel recordBean) {
    // A null section, such as a class without a node page, is ignored; otherwise each selectable
    // field's key is set to an empty string in the given record.
    if (form != null) {
      List<FormCell> list = form.getFields();
      for (FormCell cell : list) {
        if (cell.isSelectable()) {
          recordBean.setValue(cell.getDataKey(), "");
        }
      }
    }
  }

  /**
   * 根据key查找
   */
  private LabelItem findDataClassByKey(String key) {
    // An empty key returns null at once; otherwise this is the same case-insensitive name match as
    // findDataClassById.
    if (TextUtils.isEmpty(key)) {
      return null;
    }

    LabelItem labelItem = null;
    if (dataClasses != null && dataClasses.size() > 0) {
      for (LabelItem item : dataClasses) {
        if (item.getName().equalsIgnoreCase(key)) {
          labelItem = item;
          break;
        }
      }
    }

    return labelItem;
  }

  /**
   * The class id is generated here rather than by the service; on success CreateDataClassCallback
   * stores it in the record and reloads the classes, which then selects the new class.
   */
  private void createDataClass(Context context, String className) {
    if (dataSource != null) {
      // 修改分类，需要清理当前可选项
      String uuid = UUID.randomUUID().toString();

      // 清空所有可选字段，防止上一个分类残留
      if (formView != null) {
        FormModel form = formView.getForm();
        // Selectable values of the current form are cleared before the request is sent, whether or
        // not creation later succeeds.
        resetSelectableValues(dataBean, form);
      }

      String geomType = getGeometryTypeCode(layerName);
      dataSource.addLabel(context, uuid, className, geomType,
          new CreateDataClassCallback(this, uuid));
    }
  }

  private void applyFieldRules(FormPage form, RecordModel recordBean) {
    boolean needUpdate = false;

    FormModel src = form.getSection(0);
    if (src == null) {
      return;
    }

    List<FormCell> mainFields = src.getFields();

    // 从注册对象中获取字段规则执行器
    if (!ListUtils.isEmpty(mainFields)) {
      RuleExecutor executor = FormRegistry.getInstance().getDataSource();
      if (executor != null) {
        for (FormCell cell : mainFields) {
          CalcOption calcOption = cell.getCalcOption();
          if (calcOption == null) {
            continue;
          }

          boolean result = executor.execute(form, calcOption, recordBean);
          if (result) {
            needUpdate = true;
          }
        }

        if (needUpdate) {
          recordBean.save();
        }
      }
    }
  }

  /**
   * Drops the runnable when neither a bound view nor an attached Activity is available.
   */
  public final void runOnUi(Runnable runnable) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(runnable);
    }
  }

  public RecordModel getDataBean() {
    return dataBean;
  }

  /**
   * Appends a type-100 placeholder row with a random key; insertField later places new fields in
   * front of it, and the view reloads to show the row.
   */
  public void addNewFieldRow(MzFormView formView) {
    FormModel form = formView.getForm();
    List<FormCell> fields = form.getFields();
    FormCell cell = new FormCell(100, "", UUID.randomUUID().toString());
    cell.setState(0);
    cell.setTitle("");
    fields.add(cell);
    formView.reloadForm();
  }

  /**
   * The label doubles as the data key. The cell goes in front of the first type-100 row; without
   * such a row it is returned but not added to the form.
   */
  public FormCell insertField(MzFormView formView, String label, int type) {
    FormCell newFieldCell = new FormCell(type, label, label);
    newFieldCell.setSelectable(true);
    List<FormCell> fields = formView.getForm().getFields();
    for (int i = 0; i < fields.size(); i++) {
      FormCell fCell = fields.get(i);
      int fCellType = fCell.getType();
      if (100 == fCellType) {
        // 找到插入字段数组的位置
        fields.add(i, newFieldCell);
        break;
      }
    }

    return newFieldCell;
  }


  /**
   * 重置可选字段
   */
  public void resetSelectableValues(RecordModel recordBean, FormModel formModel) {
    // Same clearing as clearSelectableFields, with the arguments in the opposite order.
    if (formModel != null) {
      List<FormCell> fields = formModel.getFields();
      for (FormCell cell : fields) {
        if (cell.isSelectable()) {
          recordBean.setValue(cell.getDataKey(), "");
        }
      }
    }
  }
}
