/*
 * Shows a multi-line text cell with an optional template picker and a length counter. setTemplates
 * decides whether the template button shows. Tapping the button opens a TemplateListPanel keyed by
 * form and data key; a choice there either replaces the text or is appended to it, and then errors
 * are cleared on the cell and on each owner above it. setCell sizes the text area from the cell
 * height and shows the counter only when a maximum length is set, and setValue keeps the counter
 * in step with the text. The layout and direct editing depend on a UiTheme flag.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.dialog.TemplateListPanel;
import com.lorvetec.common.model.FieldGroup;
import com.lorvetec.common.model.FormCell;

/**
 * 输入框(多行文本)
 */
public class MultiLineEditCellView extends EditTextCellView {

    /**
     * Template source read by initViews; the button only shows when this is non-null.
     */
    private FieldGroup templates;
    private final TextView countView;
    private final View templateButton;

    public MultiLineEditCellView(Context context, int cellType, int rightViewInt) {
        super(context, cellType, rightViewInt);
        countView = findViewById(R.id.tv_count_content);
        templateButton = findViewById(R.id.im_template);
        valueIcon.setVisibility(View.GONE);

        templateButton.setOnClickListener(templateClickListener);
    }

    private String getTemplateKey() {
        // Keeps templates apart per form and field, e.g. form F1 and key remark give "F1-remark".
        return formId + "-" + cell.getDataKey();
    }

    @Override
    public void setTextHeight(int height) {
        super.setTextHeight(height);
        if (countView != null) {
            ViewGroup.LayoutParams layoutParams = countView.getLayoutParams();
            layoutParams.height = height;
            countView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected int getLayoutId() {
        // Picks between two layouts by isDirectEdit, which is true unless UiTheme.colorTransparent
        // is 1.
        if (isDirectEdit()) {
            return R.layout.view_multi_line_edit_cell_view_layout;
        }else {
            return R.layout.view_multi_line_edit_text_layout;
        }
    }

    @Override
    protected int getValueIconUnShowState() {
        // templateButton is null until the constructor assigns it, so calls before that use the
        // parent's state; after that the icon is GONE next to a visible template button, and
        // INVISIBLE, keeping its space, otherwise.
        if (templateButton != null) {
            return templateButton.getVisibility() == View.VISIBLE ? View.GONE : View.INVISIBLE;
        }
        return super.getValueIconUnShowState();
    }

    @Override
    protected boolean isDirectEdit() {
        return UiTheme.colorTransparent != 1;
    }

    @Override
    protected void getTitleHtml() {
    }

    private final OnClickListener templateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            initViews();
        }
    };

    public boolean initViews() {
        if (cellViewListener != null && cellViewListener.isCellValid(this)) {
            return true;
        }
        TemplateListPanel dialog = new TemplateListPanel(getContext(), getDataKey(), getTitle());
        // The last argument tells the panel whether the current text is empty.
        dialog.setTemplates(templates.getPairs(), getTemplateKey(), TextUtils.isEmpty(getText()));
        dialog.setCallback(new TemplateListPanel.TemplateCallback() {
            @Override
            public boolean onConfirm(String pKey, String value) {
                // A null choice clears the text; the code then hides the error for this key and,
                // with an empty value, for each owner up the getOwner chain.
                if(value==null){
                    setText("");
                }else {
                    setText(value);
                }
                if (cellViewListener != null) {
                    String text = value == null ? "" : value;
                    cellViewListener.isErrorHidden(pKey, text);
                    FormCell owner = cell.getOwner();
                    while (owner != null) {
                        cellViewListener.isErrorHidden(owner.getDataKey(), "");
                        owner = owner.getOwner();
                    }
                }
                return false;
            }

            @Override
            public boolean onValidate(String pKey, String pTemplatePair) {
                String text = getText();
                // Appending adds the template text at the end of the current text and goes through
                // onConfirm, so validation and error clearing run the same way.
                text=text+pTemplatePair;
                onConfirm(pKey,text);
                return false;
            }
        });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Checks cellViewListener for null, as onConfirm does.
                if (cellViewListener != null) {
                    cellViewListener.isReadOnly();
                }
            }
        });
        return true;
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
        int height = cell.getHeight();
        // Positive heights are in dp, e.g. 100 at density 2.0 gives 200 px; -2 wraps the content
        // with a 120 dp minimum, which is 360 px at density 3.0; zero and other negative values
        // leave the height alone.
        if (height > 0) {
            ViewGroup.LayoutParams layoutParams = valueView.getLayoutParams();
            float scale = getResources().getDisplayMetrics().density;
            layoutParams.height = (int) (height * scale);
        } else if (height < 0) {
            ViewGroup.LayoutParams layoutParams = valueView.getLayoutParams();
            if (height == -2) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                float scale = getResources().getDisplayMetrics().density;
                valueView.setMinHeight((int) (120*scale));
            }
        }
        int maxLen = cell.getMaxLen();
        if (countView != null) {
            // The counter only applies to a maximum length, so it is hidden when maxLen is zero or
            // less.
            countView.setVisibility(maxLen > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setTemplates(FieldGroup pGroup) {
        this.templates = pGroup;
        // A null group hides the button, so initViews cannot be reached through the button without
        // templates.
        templateButton.setVisibility(pGroup != null ? View.VISIBLE : View.GONE);
    }


    @Override
    public void setValue(String pValue) {
        super.setValue(pValue);
        // Counts the characters of the new value, e.g. "hello" with a limit of 200 shows
        // "(5/200)"; null or empty counts as 0.
        if (cell != null && cell.getMaxLen() > 0) {
            int length = 0;
            if (!TextUtils.isEmpty(pValue)) {
                length = pValue.length();
            }
            countView.setText("(" + length + "/" + cell.getMaxLen() + ")");
        }
    }

    /**
     * Left empty so the value icon hidden in the constructor cannot be changed through these
     * methods.
     */
    @Override
    public void setValueIcon(int id) {
    }

    @Override
    public void setValueIconVisible(int visibility) {
    }

    @Override
    public int getType() {
        return 1;
    }
}
