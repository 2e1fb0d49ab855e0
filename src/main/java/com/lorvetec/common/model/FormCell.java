/*
 * Describes one form field: its type and state codes, data keys, display and save formatting,
 * switch on/off values, option list, and links to a parent cell, a view and a record model.
 * Derived predicates read only the type and state codes. setParent links both ways by recording
 * this cell as the parent's owner. clone rebuilds a cell through the full constructor and copies
 * fields, sharing list, validator, style and view references. equals identifies a cell by type,
 * dataKey and title alone.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.validator.NumberRangeValidator;
import com.calvira.dradavo.base.model.AdjunctFileInfo;

import java.util.List;

public class FormCell {

    /**
     * Numeric kind of cell. Types 5 and 6 count as composite, types 4, 12, 14 and 18 are never
     * displayable, and ListCell always uses 5.
     */
    private int type;
    private int style;
    private String title;
    private String hint;
    /**
     * Numeric state code read by isStateOne, isStateTwo and isStateThree; isDisplayable accepts
     * only 0 and 1.
     */
    private int state;
    private String dataKey;
    private String dataKey2;
    private String dataKey3;
    private String srid;
    private int maxLen;
    private NumberRangeValidator rangeControl;
    /**
     * Holds the range text after setRangeText has removed any comma suffix, so it never carries
     * the wrap flag.
     */
    private String rangeText;
    private String unit;
    private int showDecimals;
    private int saveDecimals;
    private int height;
    private boolean showTitle;
    private String showFormat;
    private String saveFormat;
    private String defaultValue;
    /**
     * Each option's label is rewritten to this cell's dataKey when the list is assigned through
     * setOptions.
     */
    private List<NamedValue> options;
    private String offValue;
    private String onValue;
    /**
     * Selects onValue or offValue in getCurrentOption and the on/off text in toString.
     */
    private boolean checked = false;
    /**
     * When non-empty it overrides dataKey in getEffectiveDataKey; ListCell fills it from its third
     * constructor argument.
     */
    private String dictionaryKey;
    private String content;
    private int bgColor;
    private int textColor;
    private int textSize;
    private int count;
    private String viewId;
    private CellStyle label;
    /**
     * Set to true only by setRangeText or by clone copying it; nothing shown resets it to false.
     */
    private boolean wrapped = false;
    private String errorHandling;
    private String hintKey;
    private boolean locked;
    private boolean hidden;
    private boolean required;
    private ViewStateSource recordModel;
    private FormCell parent;
    /**
     * Set on a parent when another cell calls setParent with it, so a parent's owner is the child
     * most recently attached.
     */
    private FormCell owner;
    private  List<AdjunctFileInfo> records;
    private String tip;
    private boolean selectable;
    private boolean enabled;
    private String parentKey;
    private CalcOption calcOption;
    /**
     * Nested ListCell entries; clone shares this same list rather than copying it.
     */
    private List<ListCell> children;
    private CellView formView;
    private boolean visible;
    private boolean editable;
    private int spacing;


    /**
     * Delegates with style 1, an empty hint and state 0; an empty title then falls back to dataKey
     * in the full constructor.
     */
    public FormCell(int type, String title, String dataKey) {
        this(type, 1, title, "", 0, dataKey);
    }

    public String getSaveFormat() {
        return saveFormat;
    }

    public int getShowDecimals() {
        return showDecimals;
    }

    public String getShowFormat() {
        return showFormat;
    }

    public int getTextSize() {
        return spacing;
    }

    /**
     * Used by toString to show the checked flag as "on" or "off".
     */
    private String getCheckedState() {
        return this.checked ? "on" : "off";
    }

    public String getTip() {
        return tip;
    }

    public String getSrid() {
        return srid;
    }

    public int getState() {
        return state;
    }

    public int getStyle() {
        return style;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * False for types 4, 12, 14 and 18 and true for every other type; isDisplayable requires it to
     * be true.
     */
    private boolean isEditableType() {
        return this.type != 4
                && this.type != 12
                && this.type != 18
                && this.type != 14;
    }

    /**
     * True exactly when type is 5 or 6: type 5 takes the else branch, and any other type reaches
     * the first branch, where the double negation reduces to type == 6.
     */
    public boolean isComposite() {
        boolean result;
        if(this.type != 5){
            result = !(this.type != 6);
        }else {
            result = true;
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public int getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public boolean hasParent() {
        boolean result;
        if(parent != null){
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    public boolean isStateTwo() {
        return this.state == 2;
    }

    /**
     * Needs a displayable type and a state of 0 or 1. For example, type 1 with state 0 gives true,
     * type 1 with state 2 gives false, and type 18 with state 0 gives false whatever the state.
     */
    public boolean isDisplayable() {
        boolean result;
        if(isEditableType()){
            int stata = this.state;
            if (stata==1||stata==0){
                result= true;
            }else {
                result= false;
            }

        }else {
            result= false;
        }
        return result;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public boolean isStateOne() {
        return this.state == 1;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isStateThree() {
        return this.state == 3;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getHint() {
        return hint;
    }

    public ViewStateSource getRecordModel() {
        return recordModel;
    }

    /**
     * Returns whichever of onValue or offValue matches checked; the result is null if that value
     * was never set.
     */
    public String getCurrentOption() {
        return this.checked ? this.onValue : this.offValue;
    }

    public String getOffValue() {
        return offValue;
    }

    public String getOnValue() {
        return onValue;
    }

    public FormCell getParent() {
        return parent;
    }

    public String getParentKey() {
        return parentKey;
    }

    public NumberRangeValidator getRangeControl() {
        return rangeControl;
    }

    public int getSaveDecimals() {
        return saveDecimals;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Full-width commas are first turned into ASCII commas. With a comma, only the trimmed first
     * part is kept, and a second part equal to "2" also sets wrapped. For example, "0~100，2"
     * stores "0~100" and sets wrapped, while "0~100,1" stores "0~100" and leaves wrapped as it
     * was. Without a comma the text is stored unchanged, and null is stored as null.
     */
    public void setRangeText(String range) {
        this.rangeText = range;
        if (this.rangeText == null) {
            return;
        }

        String text = this.rangeText.replace('，', ',');
        if (text.contains(",")) {
            String[] arr = text.split(",");
            this.rangeText = arr[0].trim();
            if (arr.length > 1 && arr[1].trim().equals("2")) {
                this.wrapped = true;
            }
        }

    }

    public void setSaveDecimals(int saveDecimals) {
        this.saveDecimals = saveDecimals;
    }

    public void setHintKey(String hintKey) {
        this.hintKey = hintKey;
    }

    public void setErrorHandling(String errorHandling) {
        this.errorHandling = errorHandling;
    }

    public void setShowDecimals(int showDecimals) {
        this.showDecimals = showDecimals;
    }

    /**
     * A null or empty title is replaced by dataKey. enabled starts true and selectable and
     * required start false, while visible, editable and checked keep their false defaults.
     */
    public FormCell(int type, int style, String title, String hint, int state, String dataKey) {
        this.type = type;
        this.style = style;
        this.title = title;
        this.hint = hint;
        this.state = state;
        this.dataKey = dataKey;

        if (TextUtils.isEmpty(title)) {
            this.title = dataKey;
        }

        this.enabled = true;
        this.selectable = false;
        this.required = false;
    }

    @Override
    public String toString() {
        // Omits the parent, owner, records, view, options, required, hidden and locked fields; the
        // on/off flag is shown through getCheckedState.
        return "MzCell{" +
                "type=" + type +
                ", style=" + style +
                ", title='" + title + '\'' +
                ", hint='" + hint + '\'' +
                ", state=" + state +
                ", dataKey='" + dataKey + '\'' +
                ", dataKey2='" + dataKey2 + '\'' +
                ", dataKey3='" + dataKey3 + '\'' +
                ", srid='" + srid + '\'' +
                ", maxLen=" + maxLen +
                ", range='" + rangeControl + '\'' +
                ", unit='" + unit + '\'' +
                ", showDecimals=" + showDecimals +
                ", saveDecimals=" + saveDecimals +
                ", height=" + height +
                ", isShowTitle=" + showTitle +
                ", showFormat='" + showFormat + '\'' +
                ", saveFormat='" + saveFormat + '\'' +
                ", initState='" + getCheckedState() + '\'' +
                ", offValue='" + offValue + '\'' +
                ", onValue='" + onValue + '\'' +
                ", dictionaryKey='" + dictionaryKey + '\'' +
                ", content='" + content + '\'' +
                ", bgColor=" + bgColor +
                ", textColor=" + textColor +
                ", textSize=" + textSize +
                ", count=" + count +
                ", viewId='" + viewId + '\'' +
                ", label=" + label +
                ", errorHandling=" + errorHandling +
                '}';
    }

    public String getDataKey() {
        return this.dataKey;
    }

    /**
     * Parent and owner are not copied, so the copy starts unlinked. Lists, the range validator,
     * the style, the calc option, the record model and the view are shared by reference. Changing
     * the contents of a shared list, or relabelling a shared option, therefore affects both cells.
     * setOptions relabels every option with the copy's dataKey, which is the same value as this
     * cell's.
     */
    @Override
    public FormCell clone() {
        FormCell cell = new FormCell(type, style, title, hint, state, dataKey);
        cell.setDefaultValue(defaultValue);
        cell.setMaxLen(maxLen);
        cell.setHeight(height);
        cell.setShowTitle(showTitle);
        cell.setRangeControl(rangeControl);
        cell.setShowDecimals(showDecimals);
        cell.setSaveDecimals(saveDecimals);
        cell.setSaveFormat(saveFormat);
        cell.setShowFormat(showFormat);
        cell.setContent(content);
        cell.setCount(count);
        cell.bgColor = bgColor;
        cell.setTextColor(textColor);
        cell.setTextSize(textSize);
        cell.setUnit(unit);
        cell.setDictionaryKey(dictionaryKey);
        cell.setChecked(checked);
        cell.setOffValue(offValue);
        cell.setOnValue(onValue);
        cell.setDataKey2(dataKey2);
        cell.setChildren(children);
        cell.setSrid(srid);
        cell.setDataKey3(dataKey3);
        cell.setViewId(viewId);
        cell.setParentKey(parentKey);
        cell.setLabel(label);
        cell.setErrorHandling(errorHandling);
        cell.rangeText = rangeText;
        cell.wrapped = wrapped;
        cell.setOptions(options);
        cell.setSelectable(selectable);
        cell.setHintKey(hintKey);
        cell.setCalcOption(calcOption);
        cell.setRequired(required);
        cell.setHidden(hidden);
        cell.setLocked(locked);
        cell.setRecordModel(recordModel);
        cell.setRecords(records);
        cell.setTip(tip);
        cell.setFormView(formView);
        cell.setEnabled(visible);
        return cell;
    }

    public void setDictionaryKey(String value) {
        this.dictionaryKey = value;
    }

    public String getDataKey3() {
        return this.dataKey3;
    }

    /**
     * Sets only the display decimals; saveDecimals is left unchanged.
     */
    public void setDecimals(int value) {
        this.setShowDecimals(value);
    }

    /**
     * Private so that only setParent, acting on the parent object, can set the owner link.
     */
    private void setOwner(FormCell owner) {
        this.owner = owner;
    }

    /**
     * Passing null clears this cell's parent but leaves the old parent's owner field pointing at
     * this cell.
     */
    public void setParent(FormCell parent) {
        this.parent = parent;
        if (parent != null) {
            parent.setOwner(this);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLabel(CellStyle label) {
        this.label = label;
    }

    public void setCalcOption(CalcOption calcOption) {
        this.calcOption = calcOption;
    }

    public void setRecordModel(ViewStateSource recordModel) {
        this.recordModel = recordModel;
    }

    public void setRecords(List<AdjunctFileInfo> records) {
        this.records = records;
    }

    public FormCell getOwner() {
        return owner;
    }

    /**
     * 获取CellStyle属性
     */
    public CellStyle getLabel() {
        return label;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public List<NamedValue> getOptions() {
        return options;
    }

    public List<ListCell> getChildren() {
        return children;
    }

    public List<AdjunctFileInfo> getRecords() {
        return records;
    }

    public String getDataKey2() {
        return dataKey2;
    }

    public String getHintKey() {
        return hintKey;
    }

    /**
     * For example, an empty dictionaryKey with dataKey "AREA" gives "AREA", while dictionaryKey
     * "LAND_TYPE" gives "LAND_TYPE" whatever dataKey holds.
     */
    public String getEffectiveDataKey() {
        return TextUtils.isEmpty(this.dictionaryKey) ? this.dataKey : this.dictionaryKey;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public String getRangeText() {
        return rangeText;
    }

    public String getErrorHandling() {
        return errorHandling;
    }

    public CalcOption getCalcOption() {
        return calcOption;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setRangeControl(NumberRangeValidator rangeControl) {
        this.rangeControl = rangeControl;
    }

    public void setFormView(CellView formView) {
        this.formView = formView;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setParentKey(String value) {
        this.parentKey = value;
    }

    public void setEnabled(boolean visible) {
        this.visible = visible;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setSaveFormat(String saveFormat) {
        this.saveFormat = saveFormat;
    }

    /**
     * Uses the dataKey current at the time of the call; a later setDataKey does not relabel
     * options already stored. A null list is stored as null without error.
     */
    public void setOptions(List<NamedValue> options) {
        if (options != null) {
            for (NamedValue cellOption : options) {
                cellOption.setLabel(dataKey);
            }
        }
        this.options = options;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChildren(List<ListCell> children) {
        this.children = children;
    }

    public void setDataKey2(String dataKey2) {
        this.dataKey2 = dataKey2;
    }

    public void setDataKey3(String dataKey3) {
        this.dataKey3 = dataKey3;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setOffValue(String offValue) {
        this.offValue = offValue;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setShowFormat(String showFormat) {
        this.showFormat = showFormat;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setSrid(String srid) {
        this.srid = srid;
    }

    /**
     * Two nulls count as equal; a null and a non-null value never do.
     */
    private boolean equalsNullable(String fs, String fs2) {
        if (fs == null) {
            return fs2 == null;
        }
        return fs2 != null && fs.equals(fs2);
    }

    /**
     * Only type, dataKey and title take part, so cells that differ in state, options or formatting
     * still compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        FormCell cell = (FormCell) obj;
        return type == cell.type && equalsNullable(dataKey, cell.dataKey) && equalsNullable(title, cell.title);

    }
}
