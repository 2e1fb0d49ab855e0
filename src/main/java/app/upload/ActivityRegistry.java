/*
 * Keeps one process-wide Activity class in an eagerly created singleton. Callers store it with
 * setActivityClass and read it back with getActivityClass, which returns null until something has
 * been set.
 */
package app.upload;

import android.app.Activity;

public class ActivityRegistry {
    private static ActivityRegistry instance = new ActivityRegistry();
    private Class<? extends Activity> activityClass;

    public static ActivityRegistry getInstance() {

        return instance;
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

}
