/*
 * Declares a factory that builds a PointQueryPopup for a given Activity and PointQuery popup
 * position.
 */
package com.lorvetec.common.biz.model;

import android.app.Activity;

import com.lorvetec.common.biz.pointquery.PointQuery;
import com.lorvetec.common.biz.pointquery.PointQueryPopup;

public interface ControlFactory {

    PointQueryPopup createControl(Activity activity, PointQuery.PopupPosition position);

}
