/*
 * Posted when the switch dictionary fails to load, showing an error that names the cell's title
 * together with the resolver's message.
 */
package com.lorvetec.common.formview.view;

class ShowDictErrorRunnable implements Runnable {
    final SwitchDictCallback callback;
    final String text;

    ShowDictErrorRunnable(SwitchDictCallback c, String msg) {
        callback = c;
        text = msg;
    }

    @Override
    public void run() {
        callback.view.showError("【" + callback.view.cell.getTitle() + "】" +
                "获取字典失败：" + text);
    }
}
