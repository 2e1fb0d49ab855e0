/*
 * Declares the callbacks a host supplies for attaching a context, translating text, labelling hit
 * results, ordering selectables, deciding tile requests and opening a hit result from an activity
 * with extra data.
 */
package cn.dradavo.mapzone.application;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.layer.render.HitResult;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;

public interface AppCallback {
	void onAttach(Context state);

	String translate(String msg);

	String getLabel(HitResult hit);

	int getOrder(Selectable state);

	boolean onTileRequest(Context state, CachedTileLayer layer);

	void onHitOpen(HitResult hit, Activity activity, Bundle info);

}
