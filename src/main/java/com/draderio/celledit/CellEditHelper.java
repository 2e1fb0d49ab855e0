/*
 * Turns a tap on a grid cell into an editor chosen by the cell's field format, then writes the
 * chosen value back. handleEditClick reads the IndexedCell from the TextView's tag, stops on
 * read-only states and asks for confirmation in the N states. handleClick then looks up the
 * field's ValueFormat in DataManager and installs one of the nested listener classes as the view's
 * click listener. Each listener opens a panel or picker and gets the result through an inner
 * callback, which in several cases UniFormListener.validateCellValue can veto. An accepted value
 * sets the text, goes through saveValue into the cell source, the DataRow and, for calculated
 * fields, the FieldDefinition, and is then reported through onCellTextChanged.
 */
package com.draderio.celledit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellSource;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.strings.DictionaryPanel;
import com.draderio.strings.NumberInputPanel;
import com.draderio.strings.GpsStatisticPanel;
import com.draderio.strings.TextInputPanel;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.List;

/**
 * 单元格内容编辑
 */
public abstract class CellEditHelper {

    /**
     * Returns true for the R and RC states after a long toast. When a listener is present it still
     * gets onCellClicked, so it can react to a tap on a locked cell. Every other state returns
     * false and editing goes on.
     */
    private static boolean checkReadOnly(IndexedCell cell, UniFormListener listener){
        if(cell.stateFlag==Cell.StateFlag.CellYNStateR||cell.stateFlag==Cell.StateFlag.CellYNStateRC){
            Toast.makeText(cell.view.getContext(), R.string.not_edit_warning_toast, Toast.LENGTH_LONG).show();
            if(listener==null){
                return true;
            }
            listener.onCellClicked(cell);
            return true;
        }
        return false;
    }

    /**
     * 单元格点击编辑，只读状态只提示不编辑，YN状态需用户确认后才进入编辑
     */
    public static void handleEditClick(TextView textView, UniFormListener listener) {
        // The view's tag must hold an IndexedCell; the cast throws for any other object.
        final IndexedCell cell = (IndexedCell) textView.getTag();
        if(checkReadOnly(cell, listener)) return;
        // In the N and NC states editing waits behind a dialog. Only the confirm button reaches
        // handleClick; cancel has no listener, so the dialog closes and nothing is bound.
        if(isYnStateN(cell)){
            AlertDialog.Builder builder = new AlertDialog.Builder(cell.view.getContext());
            builder.setMessage(R.string.not_edit_warning_dialog).setTitle("提示").setPositiveButton("确认",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleClick(textView, listener);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("取消", null).create().show();
        }else{
            handleClick(textView, listener);
        }
    }

    /**
     * True only for CellYNStateN and CellYNStateNC. The R and RC states never get here, since
     * checkReadOnly has already returned true for them.
     */
    private static boolean isYnStateN(IndexedCell cell) {
        return cell.stateFlag==Cell.StateFlag.CellYNStateN||cell.stateFlag==Cell.StateFlag.CellYNStateNC;
    }

    /**
     * 单元格点击事件
     */
    private static void handleClick(TextView textView, UniFormListener listener){
        // handleClick opens no editor itself. It replaces the view's click listener, and the
        // editor appears when that new listener fires on a click of the view.
        IndexedCell cell = (IndexedCell) textView.getTag();
        // When a listener is present and isCellEditable returns true for this cell, the method
        // returns before binding, and the view keeps whatever click listener it had.
        if (listener!=null){
            if(listener.isCellEditable(cell)){
                return;
            }
        }
        //获取单元格字段类型
        ValueFormat format = DataManager.getInstance().getFieldFormat(cell.getRowKey(), cell.getSuffix());
        // Any format not listed falls to default and binds nothing. The date format uses the
        // picker in "date" mode, while the int and double formats both use NumberInputPanel.
        switch (format) {
            case UniValueFormatText://文本
                bindText(cell, textView, listener);
                break;
            case UniValueFormatDate://日期
                bindSelect(cell, textView, listener);
                break;
            case UniValueFormatDateAndTime://日期/时间
                bindDateTime(cell, textView, listener);
                break;
            case UniValueFormatTime://时间
                bindTime(cell, textView, listener);
                break;
            case UniValueFormatInt://整形
                bindInt(cell, textView, listener);
                break;
            case UniValueFormatDouble://实型
                // The double format goes through bindDate, which installs DateTimeClickListener.
                // That listener builds NumberInputPanel with a last argument of true, while the
                // int path through DateClickListener passes false.
                bindDate(cell, textView, listener);
                break;
            case UniValueFormatLevelDictionary://有级字典表
            // Leveled and non-leveled dictionaries share LayoutDictClickListener. The layout
            // dictionary case below goes to TreeClickListener instead.
            case UniValueFormatNoLevelDictionary://无级字典表
                bindDictionary(cell, textView, listener);
                break;
            case UniValueFormatGPSX:
            case UniValueFormatGPSY:
            case UniValueFormatGPSZ:
            case UniValueFormatGPSTime:
                // The four GPS formats share one listener; the format is passed along so the GPS
                // callback knows which component this cell holds.
                bindGps(cell, textView, format, listener);
                break;
            case UniValueFormatLayoutDictionary:
                bindTree(cell, textView, listener);
                break;
            case UniValueFormatTreeCategorg://树形码表
                bindTreeCategory(cell, textView, listener);
                break;
            default:
                break;
        }
    }

    public static void bindTreeCategory(IndexedCell cell,TextView textView,UniFormListener listener){
        textView.setOnClickListener(new TreeCategoryClickListener(cell, listener, textView));
    }

    public static void bindTree(IndexedCell cell,TextView textView,UniFormListener listener){
        textView.setOnClickListener(new TreeClickListener(cell, listener, textView));
    }

    private static void bindDictionary(IndexedCell cell,TextView textView,UniFormListener listener) {
        textView.setOnClickListener(new LayoutDictClickListener(cell,listener,textView));
    }

    public static void bindSelect(IndexedCell cell,TextView textView,UniFormListener listener) {
        textView.setOnClickListener(new SelectClickListener(textView,cell,listener));
    }

    public static void bindDate(IndexedCell cell, TextView textView, UniFormListener listener) {
        textView.setOnClickListener(new DateTimeClickListener(listener, cell, textView));
    }

    //编辑实型数值
    static class DateTimeClickListener extends ViewClickListener {
        /**
         * The cell, view and optional listener are captured at bind time. Changing the view's tag
         * later does not change what an installed listener edits.
         */
        final UniFormListener listener;
        final IndexedCell cell;
        final TextView textView;

        DateTimeClickListener(UniFormListener listener, IndexedCell cell, TextView textView) {
            super();
            this.listener = listener;
            this.cell = cell;
            this.textView = textView;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            // The panel starts from getDisplayValue, the field definition's text, not the value
            // stored in the cell. After it is shown, the panel is handed to onRecordChanged.
            DateSelectCallback callback = new DateSelectCallback();
            NumberInputPanel inputPanel = new NumberInputPanel(textView.getContext(), getDisplayValue(cell), textView, true);
            inputPanel.setListener(callback);
            inputPanel.showFragment();
            if(listener!=null)listener.onRecordChanged(inputPanel);
        }

        class DateSelectCallback extends NumberInputPanel.NumberInputListener {
            @Override
            public void onValueChanged(NumberInputPanel inputPanel, boolean z, String newValue) {
                if(listener!=null){
                    // A true result from validateCellValue drops the value: nothing is set or
                    // saved, and addContainer is not called.
                    if(listener.validateCellValue(cell,newValue)){
                        return;
                    }
                }
                // The steps run as text, save, addContainer, then notify. When onCellTextChanged
                // runs, the resolver and the DataRow already hold newValue.
                textView.setText(newValue);
                saveValue(cell, textView, newValue);
                inputPanel.addContainer();
                if (listener != null) listener.onCellTextChanged(cell, newValue);
            }
        }
    }

    //编辑整型数值
    static class DateClickListener extends ViewClickListener {
        final UniFormListener listener;
        final IndexedCell cell;
        final TextView textView;

        DateClickListener(UniFormListener listener, IndexedCell cell, TextView textView) {
            super();
            this.listener = listener;
            this.cell = cell;
            this.textView = textView;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            DateSelectCallback callback = new DateSelectCallback();
            // This is the same flow as DateTimeClickListener except for the false last argument,
            // which is what the int format passes.
            NumberInputPanel inputPanel = new NumberInputPanel(textView.getContext(), getDisplayValue(cell), textView, false);
            inputPanel.setListener(callback);
            inputPanel.showFragment();
            if(listener!=null)listener.onRecordChanged(inputPanel);
        }

        class DateSelectCallback extends NumberInputPanel.NumberInputListener {
            @Override
            public void onValueChanged(NumberInputPanel inputPanel, boolean z, String newValue) {
                if(listener!=null){
                    if(listener.validateCellValue(cell,newValue)){
                        return;
                    }
                }
                textView.setText(newValue);
                saveValue(cell, textView, newValue);
                inputPanel.addContainer();
                if (listener != null) listener.onCellTextChanged(cell, newValue);
            }

            /**
             * Nothing happens when the panel opens.
             */
            @Override
            public void onOpen(NumberInputPanel inputPanel) {
            }
        }
    }

    public static void bindInt(IndexedCell cell, TextView textView, UniFormListener listener) {
        textView.setOnClickListener(new DateClickListener(listener, cell, textView));
    }

    private static void bindDateTime(IndexedCell cell, TextView textView, UniFormListener listener) {
        textView.setOnClickListener(new DateTimePickClickListener(textView,cell,listener));
    }

    public static void bindTime(IndexedCell cell, TextView textView, UniFormListener listener) {
        textView.setOnClickListener(new TimeClickListener(textView,cell,listener));
    }

    public static void bindText(IndexedCell cell, TextView textView,UniFormListener listener) {
        textView.setOnClickListener(new TextClickListener(cell,textView,listener));
    }

    private static void bindGps(IndexedCell cell, TextView textView, ValueFormat format, UniFormListener listener) {
        textView.setOnClickListener(new GpsClickListener(format,textView,cell,listener));
    }

    /**
     * Deletes the DataRow under the cell only when all three checks pass: the tag is an
     * IndexedCell, the source is not a CellTable holding at most one cell for this row key, and
     * the cell's field is a primary key of the row. The result is false on every path, including
     * after a delete.
     */
    static boolean clearValue(Object tag, String value) {
        if(!(tag instanceof IndexedCell)){
            return false;
        }
        IndexedCell cell = (IndexedCell) tag;
        CellSource cellResolver = cell.getResolver();
        // A CellTable whose index holds one cell for the row key returns here, so that single row
        // is not deleted through this method.
        if(cellResolver instanceof CellTable && ((CellTable) cellResolver).getIndex().getCells(cell.getRowKey()).size() <= 1){
            return false;
        }
        DataRow data = cellResolver.getCell(cell.getRowKey(), cell.getIndex());
        //判断是否是主键
        if (!data.isPrimaryKey(cell.getSuffix())) {
            return false;
        }
        // The callbacks that call this run it before saveValue, so a delete happens before the new
        // value is written.
        data.delete();
        return false;
    }

    /**
     * Finds the field definition from the layer named by the row key and the field named by the
     * suffix. It then asks that cell's DataRow for the lookup result of the field; the nodes fill
     * the dictionary and tree panels.
     */
    static List<DictNode> getTreeOptions(IndexedCell cell) {
        FieldDefinition targetField = DataManager.getInstance().getLayerByName(cell.getRowKey()).getField(cell.getSuffix());
        return cell.getResolver().getCell(cell.getRowKey(), cell.getIndex()).getLookupResult(targetField).getNodes();
    }

    /**
     * Returns FieldDefinition.toString for this cell's field, not the cell's stored value. The
     * number, text and GPS panels all start from this text.
     */
    static String getDisplayValue(IndexedCell cell) {
        String value;
        String fieldName = cell.getSuffix();
        String rowKey = cell.getRowKey();
        FieldDefinition field = DataManager.getInstance().getLayerByName(rowKey).getField(fieldName);
        value = field.toString();
        return value;
    }

    static class TreeCategoryClickListener extends ViewClickListener{
        final IndexedCell cell;
        final UniFormListener listener;
        final TextView textView;

        TreeCategoryClickListener(IndexedCell cell, UniFormListener listener, TextView textView) {
            super();
            this.cell = cell;
            this.listener = listener;
            this.textView = textView;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            TreeCategorySelectCallback callback = new TreeCategorySelectCallback();
            List<DictNode> treeOptions = getTreeOptions(cell);
            FieldDefinition targetField = DataManager.getInstance().getLayerByName(cell.getRowKey()).getField(cell.getSuffix());
            // The initial selection here is the resolver's stored value, whereas TreeClickListener
            // and LayoutDictClickListener start from the view's visible text.
            TreeCategoryPanel panel = new TreeCategoryPanel(textView.getContext(), treeOptions, textView, cell.getResolver().getValue(cell), targetField.toString());
            panel.setListener(callback);
            panel.show();
            if(listener!=null)listener.onSelectionChanged(panel);
        }

        class TreeCategorySelectCallback implements TreeCategoryPanel.SelectionListener{

            @Override
            public void onSelectionChanged(TreeCategoryPanel panel, boolean z, DictNode selectedNode, String str) {
                // The stored value is compared with the picked code, and a null node counts as "".
                // Example: with stored "" and nothing picked, the two are equal and the panel
                // closes with no save. The stored value must not be null, since equals is called
                // on it.
                String tagValue = cell.getResolver().getValue(cell);
                String newValue = selectedNode==null? "":selectedNode.code;
                if(tagValue.equals(newValue)){
                    panel.close();
                    return;
                }
                if(listener!=null){
                    // A veto here returns without closing the panel. clearValue runs only when a
                    // listener exists and accepts the value.
                    if(listener.validateCellValue(cell,newValue)){
                        return;
                    }else{
                        CellEditHelper.clearValue(cell, newValue);
                    }
                }
                // The label is always "code-name" for a picked node, even when code and name
                // match; a null node shows "".
                textView.setText(selectedNode==null?newValue:selectedNode.code+"-"+selectedNode.name);
                saveValue(cell, textView, newValue);
                if(listener!=null)listener.onCellTextChanged(cell,newValue);
                panel.close();
            }
        }
    }

    static class TreeClickListener extends ViewClickListener{
        final IndexedCell cell;
        final UniFormListener listener;
        final TextView textView;

        TreeClickListener(IndexedCell cell, UniFormListener listener, TextView textView) {
            super();
            this.cell = cell;
            this.listener = listener;
            this.textView = textView;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            List<DictNode> treeOptions = getTreeOptions(cell);
            TreeSelectCallback callback = new TreeSelectCallback();
            FieldDefinition targetField = DataManager.getInstance().getLayerByName(cell.getRowKey()).getField(cell.getSuffix());
            // The fully qualified name picks the celledit DictionaryPanel, not the imported
            // strings DictionaryPanel that LayoutDictClickListener uses.
            com.draderio.celledit.DictionaryPanel panel = new com.draderio.celledit.DictionaryPanel(textView.getContext(), treeOptions, textView, textView.getText().toString(), targetField.toString());
            panel.setListener(callback);
            panel.show();
            // This panel is reported through onSelectionChanged, while the number, text, GPS and
            // layout dictionary panels go through onRecordChanged.
            if(listener!=null)listener.onSelectionChanged(panel);
        }

        class TreeSelectCallback implements com.draderio.celledit.DictionaryPanel.ItemSelectListener{

            @Override
            public void onItemSelected(com.draderio.celledit.DictionaryPanel selectPanel, boolean z, DictNode selectedNode, String str) {
                String tagValue = cell.getResolver().getValue(cell);
                String newValue = selectedNode==null? "":selectedNode.code;
                if(tagValue.equals(newValue)){
                    selectPanel.dismiss();
                    return;
                }
                if(listener!=null){
                    if(listener.validateCellValue(cell,newValue)){
                        // Here a veto closes the panel without saving.
                        selectPanel.dismiss();
                        return;
                    }
                }
                // clearValue runs before the save whether or not a listener is present.
                CellEditHelper.clearValue(cell, newValue);
                // A null node shows newValue, which is "". A code equal to its name shows the code
                // alone. Otherwise the label is "code-name": code "01" with name "Forest" gives
                // "01-Forest", and code "A" with name "A" gives "A".
                textView.setText(selectedNode==null?newValue:selectedNode.code.equals(selectedNode.name)?selectedNode.code:selectedNode.code+"-"+selectedNode.name);
                saveValue(cell, textView, newValue);
                if(listener!=null)listener.onCellTextChanged(cell,newValue);
                selectPanel.dismiss();
            }
        }
    }

    static class LayoutDictClickListener extends ViewClickListener{
        final IndexedCell cell;
        final UniFormListener listener;
        final TextView textView;

        LayoutDictClickListener(IndexedCell cell, UniFormListener listener, TextView textView) {
            super();
            this.cell = cell;
            this.listener = listener;
            this.textView = textView;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            LayoutDictSelectCallback callback = new LayoutDictSelectCallback();
            List<DictNode> treeOptions = getTreeOptions(cell);
            FieldDefinition targetField = DataManager.getInstance().getLayerByName(cell.getRowKey()).getField(cell.getSuffix());
            DictionaryPanel dictionaryPanel = new DictionaryPanel(textView.getContext(),treeOptions, textView,textView.getText().toString(), targetField.toString());
            dictionaryPanel.setCallback(callback);
            dictionaryPanel.show();
            // This uses the strings DictionaryPanel with setCallback, and the panel is reported
            // through onRecordChanged.
            if(listener!=null)listener.onRecordChanged(dictionaryPanel);
        }

        class LayoutDictSelectCallback extends DictionaryPanel.PanelCallback{
            @Override
            public void onConfirm(DictionaryPanel panel, boolean isSearchMode, DictNode selectedNode, String label) {
                //值未变化时直接关闭
                String tagValue = cell.getResolver().getValue(cell);
                String newValue = selectedNode==null? "":selectedNode.code;
                // A value that did not change closes the panel without clearing, saving or
                // notifying.
                if(tagValue.equals(newValue)){
                    panel.close();
                    return;
                }
                if(listener!=null){
                    boolean intercept = listener.validateCellValue(cell,newValue);
                    if(intercept){
                        panel.close();
                        return;
                    }
                }
                CellEditHelper.clearValue(cell, newValue);
                // This applies the same labeling rule as TreeClickListener, with the null check
                // turned around.
                textView.setText(selectedNode!=null?selectedNode.code.equals(selectedNode.name)?selectedNode.code:selectedNode.code+"-"+selectedNode.name:newValue);
                saveValue(cell, textView, newValue);
                if(listener!=null)listener.onCellTextChanged(cell,newValue);
                panel.close();
            }
        }
    }

    static class TextClickListener extends ViewClickListener{
        final IndexedCell cell;
        final TextView textView;
        final UniFormListener listener;

        TextClickListener(IndexedCell cell, TextView textView, UniFormListener listener) {
            super();
            this.cell = cell;
            this.textView = textView;
            this.listener = listener;
        }

        @Override
        public void onClick_try(View v) throws Exception {
            // The text panel is seeded with getDisplayValue. removeExistingContainer is called
            // after the callback is attached, and the panel then goes to onRecordChanged.
            TextInputPanel etp = new TextInputPanel(
                    textView.getContext(),
                    getDisplayValue(cell),
                    textView);
            TextEditCallback callback = new TextEditCallback();
            etp.setListener(callback);
            etp.removeExistingContainer();
            if (listener != null) listener.onRecordChanged(etp);
        }

        class TextEditCallback extends TextInputPanel.Listener{

            @Override
            public void onResult(TextInputPanel panel, boolean isFinal, String newValue) {
                if(listener!=null){
                    boolean intercept = listener.validateCellValue(cell,newValue);
                    if(intercept){
                        // addContainer is called on both the veto and the accept path; only the
                        // accept path writes the value.
                        panel.addContainer();
                        return;
                    }
                }
                textView.setText(newValue);
                saveValue(cell, textView, newValue);
                if(listener!=null)listener.onCellTextChanged(cell,newValue);
                panel.addContainer();
            }
        }
    }

    static class TimeClickListener extends ViewClickListener{
        final TextView textView;
        final IndexedCell cell;
        final UniFormListener listener;

        TimeClickListener(TextView textView, IndexedCell cell, UniFormListener listener) {
            super();
            this.textView = textView;
            this.cell = cell;
            this.listener = listener;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            // The callback reads the view and the cell through its owner, which is this listener.
            // The cell and listener named directly in onPicked are the same enclosing fields.
            TimePickCallback callback = new TimePickCallback(this);
            DateTimePickerDialog dateTimePickDialog = new DateTimePickerDialog(textView.getContext(), "", "time", textView);
            dateTimePickDialog.setCallback(callback);
            dateTimePickDialog.show(textView);
        }

        class TimePickCallback implements DateTimePickerDialog.PickCallback{
            final TimeClickListener owner;

            TimePickCallback(TimeClickListener owner){
                super();
                this.owner = owner;
            }
            @Override
            public void onPicked(DialogInterface dialog, String value) {
                // Seconds are appended, so a picked "10:30" is shown and saved as "10:30:00". The
                // time, date and datetime callbacks never call validateCellValue.
                String time = value+":00";
                owner.textView.setText(time);
                saveValue(owner.cell, owner.textView, time);
                dialog.dismiss();
                // Unlike the number callbacks, the dialog is dismissed before listeners are
                // notified.
                if(listener!=null)listener.onCellTextChanged(cell,time);
            }
        }
    }

    static class GpsClickListener extends ViewClickListener{
        final ValueFormat format;
        final TextView textView;
        final IndexedCell cell;
        final UniFormListener listener;

        GpsClickListener(ValueFormat format, TextView textView, IndexedCell cell, UniFormListener listener) {
            super();
            this.format = format;
            this.textView = textView;
            this.cell = cell;
            this.listener = listener;
        }

        @Override
        public void onClick_try(View view) throws Exception {
            // The GPS panel starts from getDisplayValue. Its listener is a GpsValueCallback
            // wrapping a GpsFieldClickListener built from this listener's format, view, cell and
            // listener.
            GpsStatisticPanel gpsPickPanel = new GpsStatisticPanel(textView.getContext(), getDisplayValue(cell), textView);
            gpsPickPanel.setListener(new GpsValueCallback(new GpsFieldClickListener(format, textView, cell, listener)));
            gpsPickPanel.removeExistingContainer();
            if(listener!=null)listener.onRecordChanged(gpsPickPanel);
        }

        class PickCallback {

            /**
             * The value is set, saved, the panel closed and listeners notified, with no
             * validateCellValue check.
             */
            public void onConfirm(GpsStatisticPanel panel, boolean z, String value) {
                textView.setText(value);
                saveValue(cell, textView, value);
                panel.close();
                if(listener!=null)listener.onCellTextChanged(cell,value);
            }
        }
    }

    static class DateTimePickClickListener extends ViewClickListener {

        final TextView textView;
        final IndexedCell cell;
        final UniFormListener listener;

        DateTimePickClickListener(TextView textView, IndexedCell cell, UniFormListener listener) {
            super();
            this.textView = textView;
            this.cell = cell;
            this.listener = listener;
        }


        @Override
        public void onClick_try(View v) throws Exception {
            DateTimePickCallback callback = new DateTimePickCallback(this);
            // This has the same shape as TimeClickListener, but the dialog runs in "datetime" mode
            // and the callback reformats the result.
            DateTimePickerDialog dateTimePickDialog = new DateTimePickerDialog(textView.getContext(), "", "datetime", textView);
            dateTimePickDialog.setCallback(callback);
            dateTimePickDialog.show(textView);
        }

        class DateTimePickCallback implements DateTimePickerDialog.PickCallback{
            final DateTimePickClickListener owner;

            DateTimePickCallback(DateTimePickClickListener owner){
                super();
                this.owner = owner;
            }

            //把"年月日"格式的日期时间转换为"-"分隔格式并补上秒
            @Override
            public void onPicked(DialogInterface dialog, String dateValue) {
                // The value must hold 年 and 月 before 日, or field0[1] or field1[1] throws. For
                // "A年B月C日 T" the cut gives "A年B月C日". Splitting on 年 gives ["A","B月C日"], then on 月
                // gives ["B","C日"], then on 日 gives ["C"], because String.split drops the trailing
                // empty string.
                String[] field0 = dateValue.substring(0,dateValue.indexOf("日")+1).split("年");
                String[] field1 = field0[1].split("月");
                String[] field2 = field1[1].split("日");
                String date = field0[0]+"-"+field1[0]+"-"+field2[0];
                // Everything after 日 is kept as it is, including any leading space, and ":00" is
                // added, so "A年B月C日 T" ends up as "A-B-C T:00".
                String times = dateValue.substring(dateValue.indexOf("日") + 1) +":00";
                String edittedValue = date+times;
                owner.textView.setText(edittedValue);

                saveValue(owner.cell, owner.textView, edittedValue);
                dialog.dismiss();
                if(listener!=null)listener.onCellTextChanged(cell,edittedValue);
            }
        }


    }

    /**
     * Writes the value in a set order. It goes first into the cell source when the cell has a
     * table, then into the DataRow in memory and its stored field, and last into the field
     * definition when that field is calculated.
     */
    public static boolean saveValue(IndexedCell cell, TextView textView, String newValue) {
        // With no table, the cell source copy and notifyChange are skipped, but the DataRow is
        // still written below.
        if (cell.getTable() != null) {
            CellSource cellResolver = cell.getResolver();
            cellResolver.setValue(cell, newValue);//修改存储在表格件中的值
            if (cellResolver instanceof CellTable) {
                CellTable cellTable = (CellTable) cellResolver;
                // Only a CellTable source is told about the change; other CellSource types just
                // hold the new value.
                cellTable.notifyChange(cell);
            }
        }
        MzLog.logDebug("data保存，["+cell.getSuffix()+"],录入属性值："+newValue);
        // The row is looked up by row key and index after the cell source update. setValue changes
        // memory, and saveField stores just this one field.
        DataRow dataRow = cell.getResolver().getCell(cell.getRowKey(), cell.getIndex());
        dataRow.setValue(cell.getSuffix(), newValue);//修改内存中数据
        dataRow.saveField(cell.getSuffix());

        FieldDefinition field = DataManager.getInstance().getLayerByName(cell.getRowKey()).getField(cell.getSuffix());
        if(field.calculated){
            field.saveValue(newValue);
        }
        // Returns true on every path that finishes without an exception.
        return true;
    }

    static class SelectClickListener extends ViewClickListener {
        final TextView textView;
        final IndexedCell cell;
        final UniFormListener listener;

        SelectClickListener(TextView textView, IndexedCell cell, UniFormListener listener) {
            super();
            this.textView = textView;
            this.cell = cell;
            this.listener = listener;
        }

        @Override
        public void onClick_try(View v) throws Exception {
            SelectCallback selectCallback = new SelectCallback(this);
            // The dialog runs in "date" mode. Unlike the datetime path, the picked string is shown
            // and saved as it is, with no reformatting or added seconds.
            DateTimePickerDialog dateTimePickDialog = new DateTimePickerDialog(this.textView.getContext(), "", "date", this.textView);
            dateTimePickDialog.setCallback(selectCallback);
            dateTimePickDialog.show(this.textView);
        }

        class SelectCallback implements DateTimePickerDialog.PickCallback{

            final SelectClickListener owner;

            SelectCallback(SelectClickListener owner){
                super();
                this.owner = owner;
            }
            @Override
            public void onPicked(DialogInterface dialog, String value) {
                owner.textView.setText(value);
                saveValue(owner.cell, owner.textView, value);
                dialog.dismiss();
                // Unlike the time and datetime callbacks, this one reaches the listener and cell
                // through its owner; they are the same objects.
                if(owner.listener!=null)owner.listener.onCellTextChanged(owner.cell,value);
            }
        }
    }
}
