/*
 * Asynchronous check of one attachment file in the context of an activity, reporting a Boolean
 * result through the callback.
 */
package app.camera.config;

import android.app.Activity;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.listener.ResultCallback;

public interface AdjunctChecker {

    void check(Activity activity, AdjunctFileInfo fileInfo, ResultCallback<Boolean> callback);

}
