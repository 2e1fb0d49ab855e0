package app.camera.config;

import android.app.Activity;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.listener.ResultListener;

/**
 * Checks an attachment and reports a Boolean through the callback, so the check can finish
 * asynchronously.
 */
public interface AdjunctChecker {

    void check(Activity activity, AdjunctFileInfo fileInfo, ResultListener<Boolean> callback);

}
