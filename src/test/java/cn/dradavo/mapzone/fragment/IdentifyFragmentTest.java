package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.settle;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;

/** Job 21: the I-key panel of a tapped feature shows its layer, length and area, and its values once a summary is defined. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyFragmentTest {

    @Rule
    public MapProjectFixture project = new MapProjectFixture();

    @Test
    public void showsTheFeaturesValues() throws Exception {
        MainActivity main = project.open();
        FeatureLayer layer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findFeatureLayer("XB");
        IdentifyFragment panel = new IdentifyFragment();
        panel.setIdentifyQuery(new HitResult(layer, "1"));
        View slot = main.findViewById(R.id.fl_layout_sidebar_form_third);
        slot.setVisibility(View.VISIBLE);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_layout_sidebar_form_third, panel).commitNow();
        settle();
        assertEquals("小班;关闭;没有定义简要信息，点击此处定义;3144.84 米;607706.24 平方米;", texts(slot));

        // the summary definition screen answers with its text
        Intent defined = new Intent("custorm_setting").putExtra("FeatureLayerName", "小班")
                .putExtra("INTENTLAYERADVANCESEVALUE", "小班号[XBH] 地类[DL]");
        LocalBroadcastManager.getInstance(main).sendBroadcast(defined);
        settle();
        assertEquals("小班;定制;关闭;小班号001 地类011;3144.84 米;607706.24 平方米;", texts(slot));
    }
}
