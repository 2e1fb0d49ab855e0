/*
 * Draws a navigation pin bitmap at the point of the first pending request, then draws that
 * request's feature selection with a hatch renderer. The bitmap is decoded once in the
 * constructor, downsampled toward a target size, and reused on every draw. Only requests.get(0) is
 * ever drawn; clearRequests empties the list so that draw returns at once.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.mz_map_controlas.R;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.geo.render.DataProvider;
import app.map.geo.render.GeoRequest;
import app.map.select.feature.FeatureSelection;
import app.map.symbol.BitmapMarker;
import app.render.overlay.HatchRenderer;
import app.render.overlay.SymbolStyles;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class NavigationOverlay extends SelectableList {

    private BitmapMarker bitmapRenderer;

    private HatchRenderer paintSet;

    private List<DataProvider> requests = new ArrayList<>();
    private Bitmap bitmap;
    private Context context;

    private float maxWidth = 2;
    private float maxHeight = 3;

    public NavigationOverlay(Context context) {
        this.context = context;
        this.paintSet = new HatchRenderer();
        bitmap = loadBitmap(context);
        this.bitmapRenderer = new BitmapMarker(bitmap);
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancel) {

        if (requests.size() == 0)
            return;
        DataProvider request = requests.get(0);
        PointGeometry point = null;
        // Only a GeoRequest carries a point; for other providers the pin is skipped but their
        // selection is still drawn.
        if (request instanceof GeoRequest) {
            point = ((GeoRequest) request).getPoint();
        }
        if (point != null) {
            PointF screen = mapViewport.pointToScreen(point);
            // Dimensions are read from the downsampled bitmap from the constructor, which is
            // the one drawn.
            Bitmap nav = bitmap;
            float width = nav.getWidth() / 2;
            float height = nav.getHeight();
            // Moves the top-left corner so that the bitmap's bottom center sits on the map point,
            // like a pin tip. getWidth() / 2 is integer division, so an odd width of 31 gives 15.
            screen.set(screen.x - width, screen.y - height);
            bitmapRenderer.drawAt(screen, canvas);
        }
        FeatureSelection result = request.getSource();
        if (result == null)
            return;
        result.draw(paintSet, canvas, mapViewport);
    }


    public void clearRequests() {
        requests.clear();
    }

    /**
     * Two-pass decode: the first pass reads only the resource's size, and the second decodes with
     * inSampleSize set to a power of two. The loop doubles scale while both halves still exceed
     * the targets; for a 400x600 image with targets 40 and 60, halves 200 and 300 give scales 2, 4
     * and 8, stopping because 200/8 = 25 is not above 40, so the decoded bitmap is about 50x75.
     */
    private Bitmap loadBitmap(Context context) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.nav, opt);
        float width = SymbolStyles.toRoundedPixels(5, maxWidth);
        float height = SymbolStyles.toRoundedPixels(5,
                maxHeight);
        int scale = 1;
        if (opt.outWidth > width || opt.outHeight > height) {
            int halfWidth = opt.outWidth / 2;
            int halfHeight = opt.outHeight / 2;
            while ((halfWidth / scale) > width
                    && (halfHeight / scale) > height) {
                scale *= 2;
            }
        }
        opt.inSampleSize = scale;
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.nav, opt);
        return bitmap;
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }
}
