/*
 * Listener that ToolManager notifies when tools are cleared and when a tab is updated.
 */
package cn.dradavo.mapzone.fragment.update;

public interface ToolListener {
	void onCleared();

	void onUpdated(String tab);
}
