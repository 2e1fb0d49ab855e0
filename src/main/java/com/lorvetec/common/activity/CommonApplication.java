/*
 * Sets up process-wide singletons once at application start, before any activity runs: form
 * configs from the "form_test" asset set, map settings, table configs, screen adaptation sizes, an
 * in-memory default form service and the input history directory on external storage. Debug
 * logging is switched on last.
 */
package com.lorvetec.common.activity;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.binding.InMemoryFormService;
import com.lorvetec.common.dialog.InputHistory;
import com.lorvetec.common.excel.config.TableConfigManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.ScreenAdapter;

/**
 * 
 * 创建应用程序级别的类
 */
public class CommonApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化表单配置管理
        FormConfigManager manager = FormConfigManager.getInstance();
        manager.loadAssetForms(getBaseContext(), "form_test");
        //初始化地图设置
        MapSettings.getInstance(this);
        // Activities such as BaseExcelActivity only look tables up by id, so they must be loaded
        // here first.
        TableConfigManager.getInstance().loadTables(getBaseContext(), null);

        ScreenAdapter.adaptEnabled = true;
        ScreenAdapter.phoneDiagonalInches = 4.5f;
        ScreenAdapter.padDiagonalInches = 8.5f;
        FormRegistry.getInstance().setDefaultService(new InMemoryFormService());

        //设置输入参数历史的存储目录
        InputHistory.getInstance().setStorageDir(Environment .getExternalStorageDirectory().getAbsolutePath());
        //开启调试日志记录
        MzLog.setDebugEnabled(true);
    }
}
