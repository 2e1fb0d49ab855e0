/*
 * Lets the user view and change the stored TianDiTu access token, and pick from a history of
 * earlier tokens. onCreate_try wires the views, then initData fills the input with the saved token
 * and lists the history, which is stored as one semicolon-delimited string. The confirm menu item
 * and the back key both lead to confirmAndSave. It rejects tokens longer than 32 characters and
 * asks for confirmation. On approval it writes the token to settings and to
 * TileLayerManager.cacheDirName, then finishes. savedToken holds the value loaded at start, and
 * both the change check and the history append compare against it.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import com.draderio.celledit.HistoryAdapter;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.map.tile.TileLayerManager;

import java.util.ArrayList;
import java.util.List;

public class TianDiTuTokenSettingActivity extends MzTitleBarActivity {
    private ListView historyListView;
    private EditText tokenInput;
    /**
     * Token read from settings in initData. It is the baseline for detecting an edit and the value
     * appended to history. It is only assigned there, so it keeps the value the screen started
     * with.
     */
    private String savedToken;
    private LinearLayout historyLayout;
    private MapSettings prefs;
    private Context activityContext = this;

    /**
     * 保存输入的天地图访问token到全局变量与配置缓存
     */
    private void saveToken(String token) {
        // Empty input is ignored, so this method never clears the global field or the stored
        // setting.
        if (!TextUtils.isEmpty(token)) {
            TileLayerManager.cacheDirName = token;
            MapSettings.getInstanceNoContext().saveString("TIANDITU_TOKEN_KEY", token);
        }
    }

    /**
     * 添加当前token到历史记录
     */
    private void appendToHistory(String historyKey) {
        String currentHistory = prefs.getStoredString(historyKey);
        // The entry is wrapped as ";token;", so appending abc to an empty history stores ";abc;".
        // loadHistory later splits on the semicolons and drops the empty pieces. A token the
        // stored string already contains is not added again.
        if (!TextUtils.isEmpty(savedToken) && !currentHistory.contains(savedToken)) {
            currentHistory += ";" + savedToken + ";";
            prefs.saveString(historyKey, currentHistory);
        }
    }

    /**
     * 初始化数据和界面
     */
    private void initData() {
        prefs = MapSettings.getInstanceNoContext();
        savedToken = prefs.getStringOrDefault("TIANDITU_TOKEN_KEY", "");
        tokenInput.setText(savedToken);
        final List<String> tianDiTuTokenHistoryList = loadHistory("TIAN_DI_TU_TOKEN_HISTORY");
        // With no history, the whole history block is hidden instead of showing an empty list.
        // This also means setListHeightToContent only runs when there is at least one row.
        if (tianDiTuTokenHistoryList == null || tianDiTuTokenHistoryList.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            HistoryAdapter historyAdapter = new HistoryAdapter(this,
                    tianDiTuTokenHistoryList);
            historyListView.setAdapter(historyAdapter);
            // Sizes the list to the total height of its rows, so every history entry is laid out
            // at once.
            setListHeightToContent(historyListView);
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        tokenInput = findViewById(R.id.setting_current_tian_di_tu_token_et);
        historyListView = findViewById(R.id.setting_history_tian_di_tu_token_listview);
        historyLayout = findViewById(R.id.setting_history_tian_di_tu_token_ll);
        historyListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                setActionInfo("设置天地图访问token");
                String currentToken = (String) adapterView.getItemAtPosition(position);
                // Choosing an entry only copies it into the input; nothing is saved until the
                // confirm flow runs.
                if (currentToken.equals(tokenInput.getText().toString())) {
                    return;
                } else {
                    tokenInput.setText(currentToken);
                }
            }
        });
    }

    /**
     * 判断是否存在修改并提醒
     */
    private void confirmLeave() {
        String inputToken = tokenInput.getText().toString();
        // 验证token是否为空
        boolean isTokenEmpty = TextUtils.isEmpty(inputToken);
        // 验证token是否与已保存的一致
        boolean isTokenSaved = inputToken.equals(savedToken);
        // 输入的token不为空且已经保存时直接关闭，否则提示是否要保存token
        if (!isTokenEmpty && isTokenSaved) {
            finish();
        } else {
            confirmAndSave();
        }
    }

    /**
     * Called only after the user approves the dialog in confirmAndSave.
     */
    private void saveTokenAndHistory() {
        saveToken(tokenInput.getText().toString());
        appendToHistory("TIAN_DI_TU_TOKEN_HISTORY");
    }

    /**
     * 设置界面确定按钮
     */
    private void setupConfirmButton() {
        addTextMenuItem("确定", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                confirmAndSave();
            }
        });
    }

    /**
     * 确定并保存输入的token
     */
    private void confirmAndSave() {
        String inputToken = tokenInput.getText().toString();
        // 如果token不为空且与当前token不同，则提示是否要保存token
        if (!TextUtils.isEmpty(inputToken) && !savedToken.equals(inputToken)) {
            // Tokens over 32 characters show an error and keep the screen open for correction;
            // exactly 32 characters pass.
            if (inputToken.length() > 32) {
                DialogUtils.showMessageDialog(this, "输入的天地图访问token值超长！");
                return;
            }
            DialogUtils.getInstance().showMessageDialogOptional(activityContext, getResources().getString(R.string.app_name),
                    "确定设置天地图访问token为" + inputToken + "吗？", false,
                    new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v, Dialog dialog) {
                            dialog.dismiss();
                            // Cancel leaves without saving; any other button saves first, and both
                            // paths finish the activity.
                            if (v.getId() == R.id.dialog_cancel) {
                                finish();
                            } else {
                                //保存token并记录历史
                                saveTokenAndHistory();
                                finish();
                            }
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    public boolean beforeActivityFinish() {
        return false;
    }

    @Override
    protected boolean keycodeBack() {
        // Back is routed through confirmLeave, so leaving by the back key gets the same save
        // prompt as the confirm button.
        confirmLeave();
        return true;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_tian_di_tu_token_setting);
        setTitle("天地图访问token");
        setActionInfo("更换天地图访问token界面初始化");
        MzLog.logDebug("TianDiTuTokenSettingActivity，执行更换天地图访问token");
        // initView must run before initData, because initData writes into tokenInput,
        // historyLayout and historyListView, which are looked up there.
        initView();
        initData();
        setupConfirmButton();
    }

    /**
     * 根据列表项内容设置ListView的高度
     */
    public static void setListHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // A 0 spec for both dimensions is MeasureSpec.UNSPECIFIED, which lets each row report
            // its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. For example, three rows of 48 px with a 2 px divider
        // give 144 + 2 × 2 = 148 px.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * 加载天地图访问token输入历史记录
     *
     * @return 天地图访问token输入历史记录
     */
    private List<String> loadHistory(String mapSetting) {
        List<String> tianDiTuTokenHistoryList = new ArrayList<>();
        String tianDiTuTokenHistory = prefs.getStoredString(mapSetting);
        // A missing or empty setting yields an empty list rather than null, which initData treats
        // as no history.
        if (TextUtils.isEmpty(tianDiTuTokenHistory)) {
            return tianDiTuTokenHistoryList;
        }
        String[] tianDiTuTokenHistoryArr = tianDiTuTokenHistory.split(";");
        if (tianDiTuTokenHistoryArr == null || tianDiTuTokenHistoryArr.length == 0) {
            return tianDiTuTokenHistoryList;
        }
        for (String tianDiTuTokenStr : tianDiTuTokenHistoryArr) {
            if (!TextUtils.isEmpty(tianDiTuTokenStr) && !tianDiTuTokenStr.equals(";")) {
                tianDiTuTokenHistoryList.add(tianDiTuTokenStr);
            }
        }
        return tianDiTuTokenHistoryList;
    }
}
