/*
 * Handles clicks, menu actions and check changes from a tool interface; the menu and check
 * callbacks also receive the hit results they act on.
 */
package cn.dradavo.mapzone.fragment.update;

import android.view.View;

import app.layer.render.HitResult;
import cn.dradavo.mapzone.fragment.SelectToolFragment;

import java.util.List;

public interface ToolActionListener {
	boolean onItemClick( View item, String label);
	boolean onMenuAction(List<HitResult> targets, String label, SelectToolFragment.ToolItem item);


	boolean onCheckedChange(List<HitResult> targets, boolean[] labels);
}
