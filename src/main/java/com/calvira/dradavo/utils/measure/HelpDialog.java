package com.calvira.dradavo.utils.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 树高测量的各个对话框：测量说明、坡度方式选择、身高输入、设备测坡度和测量结果
 */
public class HelpDialog {

    public interface OnInputListener {
        void onInput(Object... params);
    }

    public interface OnActionListener {
        /**
         * 用量角器设置坡度
         */
        void onOpenAngleActivity();

        /**
         * 用设备倾角测量坡度
         */
        void onMeasureWithDevice();
    }

    private AlertDialog dialog;
    private AlertDialog angleDialog;
    private TextView angleView;

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private AlertDialog show(AlertDialog.Builder builder) {
        dismiss();
        dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 测量说明；“不再提示”后启动时不再显示
     */
    public void showHelp(final Context context) {
        show(new AlertDialog.Builder(context)
                .setTitle("测量说明")
                .setMessage("1. 点击身高设置相机离地高度；\n2. 选择平地或设置坡度；\n"
                        + "3. 靶心对准树木底部点击屏幕，再对准顶部点击屏幕，即得树高。")
                .setPositiveButton("知道了", null)
                .setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        SharedPrefs.putString(context, "SHARE_ISSHOW_NOTE", "1");
                    }
                }));
    }

    public void showSlopeOptions(Context context, final OnActionListener listener) {
        show(new AlertDialog.Builder(context)
                .setTitle("设置坡度")
                .setItems(new String[]{"量角器设置", "设备测量"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            listener.onOpenAngleActivity();
                        } else {
                            listener.onMeasureWithDevice();
                        }
                    }
                }));
    }

    /**
     * 输入身高(相机离地高度，米)，回调参数为输入的文字
     */
    public void showHeightInput(Context context, final OnInputListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("1.7");
        show(new AlertDialog.Builder(context)
                .setTitle("身高(m)")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = input.getText().toString().trim();
                        if (!text.isEmpty()) {
                            listener.onInput(text);
                        }
                    }
                }));
    }

    /**
     * 设备测坡度：显示当前倾角(由 setAngle 更新)，点“设置”时回调 listener
     */
    public void showSlopeMeasure(Context context, final View.OnClickListener listener) {
        angleView = new TextView(context);
        angleView.setGravity(Gravity.CENTER);
        angleView.setTextSize(32);
        angleView.setText("0°");
        angleDialog = show(new AlertDialog.Builder(context)
                .setTitle("将手机贴合坡面")
                .setView(angleView)
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onClick(angleView);
                    }
                }));
    }

    public boolean isAngleDialogShowing() {
        return angleDialog != null && angleDialog.isShowing();
    }

    public void setAngle(int angle) {
        if (angleView != null) {
            angleView.setText(angle + "°");
        }
    }

    /**
     * 测量结果；点“确定”时回调 okListener
     */
    public void showResult(Activity activity, String message, final View.OnClickListener okListener) {
        final TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setPadding(48, 24, 48, 0);
        show(new AlertDialog.Builder(activity)
                .setTitle("测量结果")
                .setView(messageView)
                .setNegativeButton("重新测量", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        okListener.onClick(messageView);
                    }
                }));
    }
}
