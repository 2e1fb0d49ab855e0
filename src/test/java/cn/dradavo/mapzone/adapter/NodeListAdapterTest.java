package cn.dradavo.mapzone.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;

import com.lorvetec.api.NativeLibraries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.geo.projection.SpatialReference;

/** Node list job: each part lists its vertices, longitude/latitude to 7 decimals, and a tap moves the highlight. */
@RunWith(RobolectricTestRunner.class)
public class NodeListAdapterTest {

    @Test
    public void listsVerticesPerPartAndTracksSelection() {
        NativeLibraries.loadLibraries();
        SpatialReference wgs84 = SpatialReference.wgs84();
        NodeItem ring = new NodeItem("第1个外边界", wgs84);
        ring.getNodes().add(new NodeSelection(1, 116.123456789, 39.5, null));
        ring.getNodes().add(new NodeSelection(2, 116.2, 39.6, null));
        List<NodeItem> parts = new ArrayList<>();
        parts.add(ring);
        NodeListAdapter adapter = new NodeListAdapter(parts, RuntimeEnvironment.getApplication(), wgs84);

        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, null);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_node_seq)).getText().toString());
        assertEquals("116.1234568", ((TextView) row.findViewById(R.id.tv_node_x)).getText().toString());

        assertTrue(adapter.setSelection(0, 1));
        assertFalse(adapter.setSelection(0, 1));
    }
}
