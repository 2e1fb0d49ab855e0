/*
 * Handles clicks on sketch tool buttons according to their shown text. The freehand, track and
 * file buttons send a command or open the shape import screen, and then become the one highlighted
 * button. The two buffer buttons open the buffer tool with 0 or 1 and leave the highlight
 * unchanged. The sketch tool is fetched once from the shared page state when the controller is
 * built. getClickListener hands out the single listener that holds this highlight state.
 */
package cn.dradavo.mapzone.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.sketch.edit.SketchTool;
import cn.dradavo.mapzone.activity.ImportShapeAcvity;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.wiget.ImageTextView;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

public class ToolButtonController {
    private final SketchTool toolController = MainPageStateBiz.getInstance().getSketchConfig();
    private ImageTextView selectedButton; //previous clicked button
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // Clicking the button that is already highlighted does nothing, so its command is not
            // sent a second time.
            if (selectedButton == view) return;
            ImageTextView btn = (ImageTextView) view;
            String text = btn.getText();
            if (text.equals("手绘")) {
                btn.setSelected(true);
                toolController.handleCommand("CommandFreehandPoint");
                if (selectedButton != null) selectedButton.setSelected(false);
                selectedButton = btn;
            } else if (text.equals("轨迹")) {
                // Without a ready point collector, the track button only shows a GNSS warning and
                // stays unselected.
                if (!toolController.isPointCollectorReady()) {
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialog(view.getContext(), "没有GNSS信号，请检查是否打开GNSS!");
                } else {
                    // If the background location request returns false, the click ends before any
                    // highlight or command.
                    if (!AppStartup.requestBackgroundLocation((Activity) view.getContext())) return;
                    btn.setSelected(true);
                    toolController.handleCommand("CommandGPSStreamPoint");
                    if (selectedButton != null) selectedButton.setSelected(false);
                    selectedButton = btn;
                }
            } else if (text.equals("文件")) {
                btn.setSelected(true);
                Activity context = MainPageStateBiz.getInstance().getActivity();
                Intent intent = new Intent(context, ImportShapeAcvity.class);
                context.startActivity(intent);
                if (selectedButton != null) selectedButton.setSelected(false);
                selectedButton = btn;
            } else if (text.equals("点缓冲")) {
                MainPageStateBiz.getInstance().showBufferTool(0);
            } else if (text.equals("线缓冲")) {
                MainPageStateBiz.getInstance().showBufferTool(1);
            }
        }
    };

    public ViewClickListener getClickListener() {
        return clickListener;
    }
}
