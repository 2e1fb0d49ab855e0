/*
 * Holds one field's name, its display alias and a selected flag; the flag starts false and only
 * changes through setSelect.
 */
package cn.dradavo.mapzone.bean;

/**
 * 高级设置Bean
 */
public class AdvancedSettingBean {


    // 字段名
    private String fieldName;
    // 别名
    private String fieldAliasName;
    // 是否选中
    private boolean isSelect = false;


    public String getFieldAliasName() {
        return fieldAliasName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setFieldAliasName(String fieldAliasName) {
        this.fieldAliasName = fieldAliasName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * This is the only place that writes the selected flag after construction; no other member of
     * this bean changes it.
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }
}
