/*
 * Callbacks for when a PhotoWallDialog is shown and when it is hidden.
 */
package cn.dradavo.mapzone.fragment.update;

import cn.dradavo.mapzone.fragment.PhotoWallDialog;

public interface FragmentListener {
	void onFragmentShown(PhotoWallDialog fragment);

	void onFragmentHidden(PhotoWallDialog selectPhotoFragment);
}
