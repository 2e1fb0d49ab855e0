/*
 * A form page made of FormModel sections, implementing FormContext. addSection makes this page
 * each section's host and syncs the section's backup flag with readOnly, and setReadOnly pushes
 * the flag to every section already present. Cell lookups search the sections in order, while
 * group lookups use the entries map under upper-cased names. getRecord always returns one proxy
 * whose backing ViewState can be swapped through setRecordSource, and the proxy falls back to
 * defaults while no source is set.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.lorvetec.common.binding.ViewState;
import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.expression.ExpressionRule;
import com.lorvetec.common.query.model.QueryGroupInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormPage implements FormContext {

    private String name;
    /**
     * findEntry upper-cases the name before lookup, so a map passed to setEntries must use
     * upper-case keys to be found.
     */
    private HashMap<String, FieldGroup> entries;
    private List<ExpressionRule> items;
    private HashMap<String, List<String>> valueLists;
    private String formId;
    private List<FormModel> sections;
    private FieldResolver formStyle;
    private String caption;
    private int version;
    private QueryGroupInfo dataSource;
    private int type;
    private int mode;
    private boolean modified;
    private boolean readOnly = false;
    private int currentRow = 0;
    private Object tag;
    private int scope;
    /**
     * Created once and returned by every getRecord call, so callers that keep it see later
     * setRecordSource changes.
     */
    private RecordProxy recordProxy = new RecordProxy();
    private AdjunctGroup store;

    public boolean isModified() {
        return modified;
    }

    public boolean isScopeSingle() {
        return scope == 1;
    }

    public boolean isModeOne() {
        return mode == 1;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isModeTwo() {
        return mode == 2;
    }

    /**
     * Uses the same type-18 test as getListCells. The break ends only the inner loop, but once
     * result is true it cannot go back to false.
     */
    public boolean hasListCells() {
        boolean result = false;
        for (FormModel sectionGroup : sections) {
            List<FormCell> elements = sectionGroup.getFields();
            for (FormCell element : elements) {
                if (element.getType() == 18) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public Object getTag() {
        return tag;
    }

    public List<FormModel> getSections() {
        return sections;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Always returns a new list, empty when there are no sections; sections with an empty field
     * list are skipped.
     */
    public List<FormCell> getListCells() {
        List<FormCell> list = new ArrayList<>();
        if (ListUtils.isEmpty(sections)) {
            return list;
        }
        for (FormModel s : sections) {
            List<FormCell> fields = s.getFields();
            if (ListUtils.isEmpty(fields)) {
                continue;
            }
            for (FormCell f : fields) {
                if (f.getType() == 18) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    public QueryGroupInfo getDataSource() {
        return dataSource;
    }


    public int getType() {
        return type;
    }

    /**
     * Defaults to type 4, mode 1 (isModeOne is true) and scope 0 (isScopeSingle is false).
     */
    public FormPage(String name, String formId) {
        this(4, name, formId, 1, 0);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public FieldResolver getFormStyle() {
        return formStyle;
    }
    @Override
    public ViewStateSource getRecord() {
        return recordProxy;
    }

    @Override
    public List<ExpressionRule> getItems() {
        return items;
    }

    @Override
    public AdjunctGroup getStore() {
        return store;
    }

    public void setStore(AdjunctGroup store) {
        this.store = store;
    }

    @Override
    public FieldGroup findEntry(String name) {
        // A null or empty name is looked up as "", so a null name does not throw here.
        String fieldName = TextUtils.isEmpty(name) ? "" : name;
        return entries.get(fieldName.toUpperCase());
    }

    /**
     * modified starts false, and sections, value lists and entries start as empty collections.
     */
    public FormPage(int type, String name, String formId, int mode, int scope) {
        this.type = type;
        this.formId = formId;
        this.name = name;
        this.mode = mode;
        this.modified = false;
        this.scope = scope;
        sections = new ArrayList<>();
        valueLists = new HashMap<>();
        entries = new HashMap<>();
    }

    public void setEntries(HashMap<String, FieldGroup> entries) {
        this.entries = entries;
    }

    /**
     * Each section is deep-copied through FormModel.clone and attached with addSection, so the
     * copy becomes its host and the backup flag follows the new page's readOnly of false. Entries,
     * value lists, items, store, data source, caption, tag, readOnly and the record source are not
     * carried over, while formStyle is shared.
     */
    @Override
    public FormPage clone() {
        FormPage page = new FormPage(this.type, this.name, this.formId, this.mode, this.scope);
        page.setVersion(this.version);
        for (FormModel group : sections) {
            page.addSection(group.clone());
        }
        page.setFormStyle(formStyle);
        return page;
    }

    /**
     * Returns the first match in section order, or null when the name is empty or no section holds
     * the cell.
     */
    @Override
    public FormCell findCell(String name) {
        FormCell cell = null;
        if (!TextUtils.isEmpty(name)&& sections != null) {
            for (FormModel group : sections) {
                cell = group.findField(name);
                if (cell != null) {
                    break;
                }
            }
        }
        return cell;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * Replaces the proxy's source; passing null returns the proxy to its default answers.
     */
    public void setRecordSource(ViewState recordSource) {
        this.recordProxy.setSource(recordSource);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDataSource(QueryGroupInfo dataSource) {
        this.dataSource = dataSource;
    }

    public void setValueLists(HashMap<String, List<String>> valueLists) {
        this.valueLists = valueLists;
    }

    /**
     * Sections added later receive the flag from addSection instead.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (null != sections) {
            for (FormModel group : sections) {
                group.setBackupActive(readOnly);
            }
        }
    }

    public void setFormStyle(FieldResolver formStyle) {
        this.formStyle = formStyle;
    }

    /**
     * Null is ignored. Setting the host and backup flag before adding keeps each section in step
     * with this page.
     */
    public void addSection(FormModel group) {
        if (null != group) {
            group.setHost(this);
            group.setBackupActive(this.readOnly);
            this.sections.add(group);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setItems(List<ExpressionRule> items) {
        this.items = items;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns null when the dictionary key is absent.
     */
    @Override
    public List<String> getValueList(String dictKey) {
        List<String> values = null;
        if (valueLists.containsKey(dictKey)) {
            values = valueLists.get(dictKey);
        }
        return values;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 根据下标获取单个FormModel
     */
    public FormModel getSection(int index) {
        // An index past the end returns null instead of throwing.
        if (index >= sections.size()) {
            return null;
        }
        return sections.get(index);
    }

    /**
     * Forwards each ViewStateSource query to the current ViewState, or answers with a fixed
     * default when none is set: 0 for margin, padding and offset, true for enabled and visible,
     * Integer.MIN_VALUE for both width limits, and a null parent. isFixed reports only whether a
     * source is present.
     */
    class RecordProxy implements ViewStateSource {

        private ViewState source;

        public void setSource(ViewState source) {
            this.source = source;
        }

        @Override
        public ScaleLevel getParent() {
            return source == null ? null : source.getParent();
        }

        @Override
        public int getMarginTop() {
            return source == null ? 0 : source.getMarginTop();
        }

        @Override
        public boolean isEnabled() {
            return source == null ? true : source.isEnabled();
        }

        @Override
        public int getMaxWidth() {
            return source == null ? Integer.MIN_VALUE : source.getMaxWidth();
        }

        @Override
        public int getOffsetX() {
            return source == null ? 0 : source.getOffsetX();
        }

        @Override
        public boolean isFixed() {
            return source != null;
        }

        @Override
        public boolean isVisible() {
            return source == null ? true : source.isVisible();
        }

        @Override
        public int getPaddingLeft() {
            return source == null ? 0 : source.getPaddingLeft();
        }

        @Override
        public int getPaddingTop() {
            return source == null ? 0 : source.getPaddingTop();
        }

        @Override
        public int getMinWidth() {
            return source == null ? Integer.MIN_VALUE : source.getMinWidth();
        }
    }
}
