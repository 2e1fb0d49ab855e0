/*
 * Keeps a name-to-activity-class table in one eagerly created shared instance. Callers register
 * classes under route names. navigate then looks a route up and starts that activity for a result
 * from the current one, carrying the given extras and request code.
 */
package com.calvira.dradavo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ActivityNavigator {
    private HashMap<String, Class<?>> routeMap = new HashMap<String, Class<?>>();
    private static ActivityNavigator objInstance = new ActivityNavigator();

    private boolean isDisabled = false;

    private ActivityNavigator() {

    }

    public void init(Application application) {

    }

    public static ActivityNavigator getInstance() {
        return objInstance;
    }

    public Class<?> getActivityClass(String routeName) {
        return routeMap.get(routeName);
    }

    /**
     * Registering a name again replaces its earlier class.
     */
    public void registerActivity(String routeName, Class<?> activityClass) {
        routeMap.put(routeName, activityClass);
    }

    public void navigate(Activity currentActivity, String routeName, Bundle extras,
            int requestCode) {
        if (isDisabled) {
            return;
        }
        Class<?> targetClass = getActivityClass(routeName);
        // A route with no registered class is ignored silently, with no error.
        if (targetClass != null) {
            Intent intent = new Intent(currentActivity, targetClass);
            intent.putExtras(extras);
            currentActivity.startActivityForResult(intent, requestCode);
        }
    }
}
