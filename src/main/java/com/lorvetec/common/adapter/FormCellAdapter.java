/*
 * Turns a form's field list into RecyclerView rows, one per field, building a cell view for each
 * field's type and style and filling it from the current record. Setters store the form, record,
 * GPS source, event handler, listeners and error list without redrawing, so callers follow them
 * with refreshAll, refreshRange or refreshVisibleCells. Rows start as empty FrameLayouts and are
 * filled in bind, which reuses a holder's cell view while its type:style key still matches and
 * rebuilds it otherwise. An outer FormViewListener can supply its own view for any cell, and it
 * gets a final bind call for each shown cell that has a view.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.formview.view.AdjunctView;
import com.lorvetec.common.formview.view.CellFactory;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.formview.view.CreateFieldCellView;
import com.lorvetec.common.formview.view.DictCellView;
import com.lorvetec.common.formview.view.DictionaryCellView;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.DynamicSplitBarCellView;
import com.lorvetec.common.formview.view.FormViewListener;
import com.lorvetec.common.formview.view.GpsCellView;
import com.lorvetec.common.formview.view.MultiLineEditCellView;
import com.lorvetec.common.formview.view.SubFormCellView;
import com.lorvetec.common.formview.view.SwitchCellView;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.NamedValue;
import com.lorvetec.common.model.OnCellClickListener;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.query.callback.Toggleable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表单列表：表单的每个字段一行（位置即字段在表单中的序号），按字段类型创建单元格控件并绑定记录值。
 * 隐藏的字段占位但不显示。
 */
public class FormCellAdapter extends RecyclerView.Adapter<FormCellAdapter.CellHolder> {

    private final Context context;
    private final Toggleable presenter;
    private final FormView formView;
    private final FormViewListener cellListener;

    private FormModel form;
    private RecordModel dataRow;
    private FormHandler gpsProvider;
    private FieldResolver eventHandler;
    private DynamicCellListener dynamicCellListener;
    private OnCellClickListener cellClickListener;
    /**
     * Data keys of the fields to mark as errors; never null, so the contains check during binding
     * needs no guard.
     */
    private List<String> errorFields = new ArrayList<>();

    /** 类型+样式 → viewType */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    /**
     * Holders currently attached to the window, kept in attach order, so refreshVisibleCells can
     * rebind on-screen rows directly.
     */
    private final Set<CellHolder> attachedHolders = new LinkedHashSet<>();

    public FormCellAdapter(Context context, Toggleable presenter, FormView formView, FormViewListener cellListener) {
        this.context = context;
        this.presenter = presenter;
        this.formView = formView;
        this.cellListener = cellListener;
    }

    public void setFormData(FormModel form) {
        this.form = form;
    }

    public void setDataRow(RecordModel dataRow) {
        this.dataRow = dataRow;
    }

    public void setGpsProvider(FormHandler gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    public void setErrorFields(List<String> errorFields) {
        this.errorFields = errorFields == null ? new ArrayList<String>() : errorFields;
    }

    public FieldResolver getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(FieldResolver eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setDynamicCellListener(DynamicCellListener listener) {
        this.dynamicCellListener = listener;
    }

    public void setCellClickListener(OnCellClickListener listener) {
        this.cellClickListener = listener;
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * 从 start 开始刷新 count 行
     */
    public void refreshRange(int start, int count) {
        if (count > 0) {
            notifyItemRangeChanged(start, count);
        }
    }

    /**
     * 直接重新绑定屏幕上的单元格（不重建控件，编辑中的控件保持焦点）
     */
    public void refreshVisibleCells() {
        // Iterates over a copy so attach or detach callbacks during binding cannot disturb the
        // loop; holders without a valid position, or past the current field count, are skipped.
        for (CellHolder holder : new ArrayList<>(attachedHolders)) {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < getItemCount()) {
                bind(holder, getCell(position));
            }
        }
    }

    private FormCell getCell(int position) {
        return form.getFields().get(position);
    }

    @Override
    public int getItemCount() {
        // A missing form or field list gives no rows, which also keeps getCell from running before
        // setFormData.
        return form == null || form.getFields() == null ? 0 : form.getFields().size();
    }

    @Override
    public int getItemViewType(int position) {
        FormCell cell = getCell(position);
        // Type and style together form the key, so cells of one type with different styles get
        // separate view types. Numbers are handed out in first-seen order: the first key gets 0
        // and the next new key gets 1. The map is never cleared, so a number stays fixed for the
        // adapter's life.
        String key = cell.getType() + ":" + cell.getStyle();
        Integer type = viewTypes.get(key);
        if (type == null) {
            type = viewTypes.size();
            viewTypes.put(key, type);
        }
        return type;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used here. Each holder starts as an empty full-width container, and bind
        // adds the real cell view once it knows which field it is binding.
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CellHolder(container);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        bind(holder, getCell(position));
    }

    @Override
    public void onViewAttachedToWindow(CellHolder holder) {
        attachedHolders.add(holder);
    }

    @Override
    public void onViewDetachedFromWindow(CellHolder holder) {
        attachedHolders.remove(holder);
    }

    private void bind(CellHolder holder, FormCell cell) {
        FrameLayout container = (FrameLayout) holder.itemView;
        // A hidden field keeps its position, so positions still equal field indexes, but its
        // container is emptied, hidden and given zero height. Clearing cellView forces a new cell
        // view if the holder is later reused for a visible field.
        if (cell.isHidden()) {
            container.removeAllViews();
            holder.cellView = null;
            container.setVisibility(View.GONE);
            container.getLayoutParams().height = 0;
            return;
        }
        container.setVisibility(View.VISIBLE);
        // Restores the height that a hidden binding may have set to zero on this reused holder.
        container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 外部可提供自定义控件
        View custom = cellListener != null ? cellListener.createCellView(context, container, cell) : null;
        View view;
        // A custom view replaces whatever the container held; cellView is cleared so a later
        // binding without a custom view builds a fresh standard cell.
        if (custom != null) {
            container.removeAllViews();
            container.addView(custom);
            holder.cellView = null;
            view = custom;
        } else {
            String key = cell.getType() + ":" + cell.getStyle();
            // The cell view is rebuilt only when the holder has none or was built for a different
            // type:style key; otherwise it is reused and just rebound.
            if (holder.cellView == null || !key.equals(holder.cellKey)) {
                container.removeAllViews();
                holder.cellView = CellFactory.createCell(context, cell.getType(), cell.getStyle(), 0);
                holder.cellKey = key;
                if (holder.cellView != null) {
                    container.addView(holder.cellView);
                }
            }
            // When the factory returns no view for this type, the row stays empty, and neither
            // bindCellView nor the listener's bindCellView runs.
            if (holder.cellView == null) {
                return;
            }
            bindCellView(holder.cellView, cell);
            view = holder.cellView;
        }
        // The listener gets the final view, custom or standard, after the standard values have
        // been applied.
        if (cellListener != null) {
            cellListener.bindCellView(view, cell, dataRow);
        }
    }

    private void bindCellView(CellView cellView, FormCell cell) {
        // A missing record gives a null value; readOnly holds only when the form's host is a
        // FormPage flagged as read-only.
        String value = dataRow == null ? null : dataRow.getValue(cell.getDataKey());
        boolean readOnly = form.getHost() instanceof FormPage && ((FormPage) form.getHost()).isReadOnly();

        cellView.setPresenter(presenter);
        cellView.setCellViewListen(cellListener);
        cellView.setFormId(form.getName());
        cellView.setReadonly(readOnly);
        cellView.setCell(cell);
        cellView.setIsErrorField(errorFields.contains(cell.getDataKey()));

        // The order of checks matters because the first matching branch wins. DictionaryCellView
        // and SwitchCellView take their own branch only when an eventHandler is set; otherwise
        // they fall through to the final else and get a plain setValue, like text cells.
        if (cellView instanceof DictCellView) {
            ((DictCellView) cellView).bindData(value, eventHandler, dataRow);
        } else if (cellView instanceof DictionaryCellView && eventHandler != null) {
            ((DictionaryCellView) cellView).bind(value, eventHandler, dataRow);
        } else if (cellView instanceof SwitchCellView && eventHandler != null) {
            ((SwitchCellView) cellView).loadDictionary(eventHandler, value);
        } else if (cellView instanceof SubFormCellView) {
            ((SubFormCellView) cellView).setDataAndLoader(dataRow, eventHandler);
        } else if (cellView instanceof AdjunctView) {
            // Attachment cells are left unfilled when there is no record.
            if (dataRow != null) {
                ((AdjunctView) cellView).setData(dataRow, form.getConfig());
            }
        } else if (cellView instanceof GpsCellView) {
            // 坐标字段的 X、Y、Z 分别存放在三个字段中
            GpsCellView gpsCell = (GpsCellView) cellView;
            gpsCell.setGpsProvider(gpsProvider);
            // valueOf turns a missing record, an empty key or a missing value into an empty
            // string, so no coordinate part is passed as null.
            gpsCell.setCoordinates(valueOf(cell.getDataKey()), valueOf(cell.getDataKey2()), valueOf(cell.getDataKey3()));
        } else {
            // These types take extra dependencies before the shared setValue call below.
            if (cellView instanceof MultiLineEditCellView) {
                ((MultiLineEditCellView) cellView).setTemplates(form.getGroupByKey(cell.getDataKey()));
            } else if (cellView instanceof CreateFieldCellView) {
                ((CreateFieldCellView) cellView).setDependencies(formView, dynamicCellListener);
            } else if (cellView instanceof DynamicSplitBarCellView) {
                ((DynamicSplitBarCellView) cellView).setListener(dynamicCellListener);
            }
            cellView.setValue(value == null ? "" : value);
        }

        if (cellClickListener != null) {
            // Option clicks are wired only when a click listener is set; the handler expects each
            // clicked view's tag to be a NamedValue, and any other tag type throws
            // ClassCastException.
            cellView.setOptions(cell.getOptions(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cellClickListener.onCellClick(v, (NamedValue) v.getTag());
                }
            });
        }
        // refresh runs last, after all the setters above, so the cell view redraws from its
        // complete state.
        cellView.refresh();
    }

    private String valueOf(String key) {
        // Guards the second and third coordinate keys, which may be null or empty.
        if (dataRow == null || key == null || key.length() == 0) {
            return "";
        }
        String value = dataRow.getValue(key);
        return value == null ? "" : value;
    }

    /**
     * cellKey records the type:style that the current cellView was built for; cellView is null
     * while the row is hidden or shows a custom view.
     */
    static class CellHolder extends RecyclerView.ViewHolder {
        CellView cellView;
        String cellKey;

        CellHolder(View itemView) {
            super(itemView);
        }
    }
}
