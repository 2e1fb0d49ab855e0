/*
 * Application entry point that creates the MapSettings singleton with the application context as
 * soon as the process starts.
 */
package com.calvira.dradavo.activity;

import android.app.Application;

import com.calvira.dradavo.util.MapSettings;

/**
 * 系统工具包 入口 Applcation
 * 
 */
public class UtilApplcation extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		MapSettings.getInstance(this);

	}
}
