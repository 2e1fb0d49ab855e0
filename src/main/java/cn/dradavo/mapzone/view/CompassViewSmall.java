/*
 * Compass that, after the base class handles each heading change, writes the heading as a small
 * JSON string into the "SensorDirection" setting. It then calls refresh on every Refreshable
 * registered through the static list.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.dradavo.mapzone.ui.Refreshable;
import cn.dradavo.mapzone.wiget.CompassView;

import com.calvira.dradavo.util.MapSettings;

import app.geometry.SensorSample;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 导航面板上的小罗盘：每次方位变化时把方位角存入设置 "SensorDirection"（{"方位角":"xx.x"}），
 * 并通知登记的界面刷新。
 */
public class CompassViewSmall extends CompassView {

    /**
     * Static, so one list serves every instance. Copy-on-write lets the loop below iterate while
     * other code registers.
     */
    private static final List<Refreshable> refreshables = new CopyOnWriteArrayList<>();

    public CompassViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void registerRefreshable(Refreshable refreshable) {
        // Registering the same object again is ignored, so it is refreshed once per change.
        if (!refreshables.contains(refreshable)) {
            refreshables.add(refreshable);
        }
    }

    @Override
    public void onHeadingChanged(float heading, SensorSample sensorEvent) {
        super.onHeadingChanged(heading, sensorEvent);
        JSONObject direction = new JSONObject();
        try {
            direction.put("方位角", String.valueOf(heading));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MapSettings.getInstanceNoContext().saveString("SensorDirection", direction.toString());
        // The setting is saved before listeners run, so listeners that read it see the new
        // heading.
        for (Refreshable refreshable : refreshables) {
            refreshable.refresh();
        }
    }
}
