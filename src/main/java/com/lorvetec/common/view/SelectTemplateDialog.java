/*
 * A non-cancelable dialog that lists form templates in a two-column grid, with close, import and
 * create buttons. Each show() asks the DynamicCellListener for templates and fills the adapter on
 * the UI thread. Import takes the adapter's selected template and runs the TemplateLoader on a
 * pool thread behind a BlockingProgressDialog, posting the outcome back through the RecyclerView.
 * Create dismisses this dialog and starts CreateTemplateActivity for a result.
 */
package com.lorvetec.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.activity.CreateTemplateActivity;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.template.TemplateGridAdapter;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public class SelectTemplateDialog extends Dialog {

    private RecyclerView recyclerView;
    private TemplateGridAdapter adapter;
    /**
     * load is called on a pool thread; the callback's handling is posted to the UI thread, so the
     * loader need not call it from the main thread.
     */
    public interface TemplateLoader {
        void load(FormTemplate template, ResultCallback<String> callback);
    }

    private TemplateLoader loader;
    private DynamicCellListener controller;

    public SelectTemplateDialog(Context context, DynamicCellListener base) {
        super(context, R.style.current_dialog_black_bg);
        // The views are built before base is stored, so controller is still null during bindViews;
        // it is first needed when show() runs.
        View customView = createContentView(context);
        this.setContentView(customView);
        this.controller = base;
        // With cancelling off, the back key and outside touches do not close the dialog; only the
        // close button, a successful import or the create button dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        // Templates are fetched after super.show() on every show, so the grid reflects the
        // controller's current list.
        loadTemplates();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.im_close_select_zq_dialog) {
                dismiss();
            } else if (id == R.id.btn_select_zq_select_zq_dialog) {
                importTemplate(v);
            } else if (id == R.id.btn_create_template_select_template_dialog) {
                openTemplateCreator(v.getContext());
            }
        }
    };

    private void openTemplateCreator(Context context) {
        dismiss();
        // Throws ClassCastException unless the button's context is an Activity; the result arrives
        // in that activity's onActivityResult with request code 1123.
        Activity activity = (Activity) context;
        activity.startActivityForResult(new Intent(activity, CreateTemplateActivity.class), 1123);
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    private void importTemplate(View view) {
        // 获取选择的值
        FormTemplate template = adapter.getSelectedTemplate();
        if (template == null) {
            showToast("请选择需要导入的模板。");
            return;
        }

        // With no loader set, the import button does nothing once a template is selected.
        if (loader != null) {
            // 显示进度对话框
            final BlockingProgressDialog dialog = new BlockingProgressDialog(view.getContext(), "模板导入中");
            dialog.show();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loader.load(template, new ResultCallback<String>() {
                            @Override
                            protected void onResult(final int code, final String message, String data) throws Exception {
                                // 回到主线程处理结果
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread through recyclerView.post; code 0
                                        // closes this dialog, and any other code shows the message
                                        // and keeps the dialog open.
                                        if (code == 0) {
                                            // success
                                            dismiss();
                                        } else {
                                            showToast(message);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // dismiss progress dialog
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The finally block posts this whether load returned or threw, so
                                // the progress dialog closes as soon as load returns, independent
                                // of when the callback fires.
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    public void setLoader(TemplateLoader loader) {
        this.loader = loader;
    }

    private View createContentView(Context context) {
        View customView = View.inflate(context, R.layout.dialog_select_template, null);
        bindViews(customView);
        return customView;
    }

    /**
     * Must assign recyclerView and adapter, which import, template loading and the callbacks use;
     * clickListener is a field initializer, so it is already set when the constructor reaches
     * this.
     */
    protected void bindViews(View customView) {
        Context context = customView.getContext();

        View createButton = customView.findViewById(R.id.btn_create_template_select_template_dialog);
        View closeButton = customView.findViewById(R.id.im_close_select_zq_dialog);
        View selectButton = customView.findViewById(R.id.btn_select_zq_select_zq_dialog);

        createButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        selectButton.setOnClickListener(clickListener);

        recyclerView = (RecyclerView) customView.findViewById(R.id.rv_template_list_select_template_dialog);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new TemplateGridAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    private void loadTemplates() {
        controller.loadTemplate(getContext(), new com.lorvetec.common.data.listener.DataCallback<List<FormTemplate>>() {
            @Override
            public void onSuccess(final List<FormTemplate> templates) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the adapter's list and redraws the whole grid; the error
                        // callback leaves the current list untouched.
                        adapter.setTemplates(templates);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(String message) {

            }
        });
    }
}
