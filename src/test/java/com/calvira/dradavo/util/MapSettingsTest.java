package com.calvira.dradavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: values are stored, listeners hear each change, and a stored login name expires. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    @Test
    public void storesSettingsAndNotifiesListeners() throws Exception {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        final List<String> changed = new ArrayList<>();
        settings.addListener(new MapSettings.SettingListener() {
            @Override
            public void onSettingChanged(String key, Object value) {
                changed.add(key + "=" + value);
            }
        });
        settings.saveInt("loadWebtileType", 1);
        settings.setCrossShowColor(0xFF112233);
        assertEquals(1, MapSettings.getInstance().getIntSetting("loadWebtileType", 0));
        assertEquals(0xFF112233, settings.getCrossShowColor());
        assertTrue(changed.contains("loadWebtileType=1"));

        // A name saved 30 days ago has expired and is cleared; one saved now is kept.
        settings.saveLoginName("alice");
        assertEquals("alice", settings.getLoginName());
        settings.saveLong("lastLoginTime", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        assertEquals("", settings.getLoginName());
    }
}
