/*
 * Callbacks for an AdjunctRecord that is added, selected, replaced by another record, or removed.
 */
package cn.dradavo.mapzone.fragment.update;

import main.java.com.mz_map_adjunct.AdjunctRecord;

public interface AdjunctListener {
	void onAdded(AdjunctRecord layer);
	void onSelected(AdjunctRecord layer);
	void onReplaced(AdjunctRecord prev, AdjunctRecord next);
	void onRemoved(AdjunctRecord layer);
}
