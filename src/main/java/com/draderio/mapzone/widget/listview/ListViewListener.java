/*
 * Joins the UniFormListener and Actionable contracts into one listener type.
 */
package com.draderio.mapzone.widget.listview;

import com.draderio.action.Actionable;
import com.draderio.mapzone.uniform.view.UniFormListener;

public interface ListViewListener extends UniFormListener, Actionable {

}
