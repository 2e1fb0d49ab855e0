/*
 * Builds the renderers used to draw map layers and selections, picking a point, line or polygon
 * style from a layer's geometry type, and converts physical sizes into screen pixels. All state is
 * static and shared by every caller. setDisplayMetrics must run before any size conversion,
 * because toPixels reads the display metrics on every call. Line widths passed to SimpleLineSymbol
 * are millimetres, which its constructor turns into pixels through toRoundedPixels. A spacing
 * value and a minimum size are computed once and then reused. A global visibility flag and a list
 * of icon resource names are also kept here as public static fields.
 */
package app.render.overlay;

import android.graphics.Color;
import android.util.DisplayMetrics;

import app.dataset.geometry.GeometryType;
import app.gis.layer.Layer;
import app.map.geo.render.GeoMapView;
import app.map.symbol.CrossMarker;
import app.map.symbol.MarkerSymbol;
import app.style.line.OutlinedLineStyle;
import app.symbol.line.SimpleLineSymbol;

import com.calvira.dradavo.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;

public class SymbolStyles {

    /**
     * Icon resource names in a fixed order, filled once by the static block below. The list is a
     * public mutable ArrayList, so an addition or removal by any caller is seen by every reader.
     */
    public static List<String> iconNames = new ArrayList<String>();


    /**
     * One flag for the whole process, shared by every map view. Within this class only setVisible
     * writes it, and only when that call gets a non-null map view.
     */
    public static   boolean visible = true ;
    static {
        iconNames.add("ic_anbiao");
        iconNames.add("ic_beishi");
        iconNames.add("ic_chuan");
        iconNames.add("ic_dengta");
        iconNames.add("ic_dengzhuang");
        iconNames.add("ic_dizhantai");
        iconNames.add("ic_dushanshi");
        iconNames.add("ic_fanghuozhan");
        iconNames.add("ic_fangwu");
        iconNames.add("ic_fubiao");
        iconNames.add("ic_huosankou");
        iconNames.add("ic_jianchazhan");
        iconNames.add("ic_jiantou");
        iconNames.add("ic_jiayouzhan");
        iconNames.add("ic_kengxue");
        iconNames.add("ic_langchang");
        iconNames.add("ic_linyezhan");
        iconNames.add("ic_miaotang");
        iconNames.add("ic_miaoyu");
        iconNames.add("ic_qingzhansi");
        iconNames.add("ic_qizi");
        iconNames.add("ic_shizi");
        iconNames.add("ic_shengtaijiance");
        iconNames.add("ic_shu");
        iconNames.add("ic_shuangyuan");
        iconNames.add("ic_shuita");
        iconNames.add("ic_tianwentai");
        iconNames.add("ic_tingchechang");
        iconNames.add("ic_tongxinta");
        iconNames.add("ic_weixing");
        iconNames.add("ic_wuxing");
        iconNames.add("ic_xinhaogan");
        iconNames.add("ic_xuexiao");
        iconNames.add("ic_yanjing");

    }

    /**
     * Zero means not yet computed. getSpacing stores its first positive result here, and later
     * calls to setDisplayMetrics do not refresh it.
     */
    private static float cachedSpacing;
    /* Source of the dpi value: 0 = xdpi, 1 = densityDpi, 2 = ScreenAdapter */
    private static int unitMode = 1;
    /**
     * Follows the same lazy-cache rule as cachedSpacing and is filled by getMinSize.
     */
    private static float cachedMinSize;
    /**
     * toPixels reads the dpi through getDisplayDpi before it looks at the unit. While this field
     * is null, even a pixel-unit conversion throws NullPointerException, unless unitMode is 2.
     */
    public static DisplayMetrics displayMetrics;

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static void setDisplayMetrics(DisplayMetrics displayMetrics) {
        SymbolStyles.displayMetrics = displayMetrics;
    }

    /**
     * Builds the highlight for a selected feature: an orange line for polylines and a filled,
     * red-outlined polygon for polygons. Point, unknown and any unlisted types get null, so
     * callers must handle a missing renderer.
     */
    public static OverlayRenderer createSelectedSymbol(Layer layer) {
        GeometryType geomType = layer.getGeometryType();
        switch (geomType) {
            case GeometryTypeUnknown:
                return null;
            case GeometryTypePoint:
            case GeometryTypeMultiPoint: {
                return null;
            }
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: {
                return createOrangeLineSymbol();
            }
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: {
                return createFilledPolygon();
            }
            default:
                return null;
        }
    }

    public static PolylineRenderer createAreaHighlight() {
        // The fill is yellow at alpha 96 of 255, which is about 38% opaque.
        return new PolylineRenderer(6, Color.RED, true, Color.argb(96, 255, 255, 0));
    }

    public static OverlayRenderer createDefaultPolygonSymbol() {
        return new OutlinedLineStyle(0.3f, Color.YELLOW, false, Color.RED);
    }

    /**
     * Points get a labelled blue-and-yellow marker, lines get a yellow core with a cyan border,
     * and polygons get a cyan outline with no full fill. Any other type returns null.
     */
    public static OverlayRenderer createEditSymbol(Layer layer) {
        //Creates an appropriate symbol based on the type of geometry that this layer contains


        GeometryType geomType = layer.getGeometryType();
        switch (geomType) {
            case GeometryTypeUnknown:
                return null;
            case GeometryTypePoint:
            case GeometryTypeMultiPoint: {
                return createPointMarker();
            }
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: {
                return createLineSymbol();
            }
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: {
                return createPolygonMarker();
            }
            default:
                return null;
        }

    }

    public static OutlinedLineStyle createFilledPolygon() {
        float width = 1.0f;
        int outlineColor = Color.RED;
        boolean fillAllPolygon = true;
        int fillColor = Color.rgb(238, 201, 0);
        OutlinedLineStyle ret = new OutlinedLineStyle(width, outlineColor, fillAllPolygon, fillColor);
        ret.setOpacity(100);
        return ret;
    }


    private static int randomColor() {
        // Math.random returns a value in [0,1), so after truncation each channel falls in 0..254.
        // Each call draws new values, so the outline and fill colours of one symbol vary
        // independently.
        return Color.rgb((int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255));
    }

    public static OverlayRenderer createRandomPointSymbol() {
        return new MarkerSymbol("circle", 3.0f, 0.3f, SymbolStyles.randomColor(),
                true, SymbolStyles.randomColor());
    }

    public static OverlayRenderer createRandomPolygonSymbol() {
        return new OutlinedLineStyle(0.3f, SymbolStyles.randomColor(), false, SymbolStyles.randomColor());
    }

    public static OverlayRenderer createRandomLineSymbol() {
        return new SimpleLineSymbol(0.3f, SymbolStyles.randomColor(), true, 0.3f, SymbolStyles.randomColor());
    }

    public static OverlayRenderer createLineSymbol() {
        // The core is 0.8 mm and the border adds 0.3 mm. At a densityDpi of 320, the inner stroke
        // is 0.8*320*0.03937 ≈ 10.08, which rounds to 10 px. The outer stroke is 1.1 mm ≈ 13.86,
        // which rounds to 14 px, leaving 2 px of cyan on each side.
        return new SimpleLineSymbol(0.8f, Color.YELLOW, true, 0.3f, Color.rgb(0, 255, 255));
    }

    public static OverlayRenderer createPointMarker() {
        MarkerSymbol markerSymbol = new MarkerSymbol("circle", 1.0f, 0.3f, Color.BLUE, true, Color.YELLOW);
        markerSymbol.setLabelVisible(true);
        return markerSymbol;
    }

    public static MarkerSymbol createCirclePointSymbol() {
        // Returns a CrossMarker through the MarkerSymbol return type. The outline is red, the fill
        // is green, and the fill flag is off.
        return new CrossMarker("circle", 1.8f, 0.3f, Color.RED, false, Color.GREEN);
    }

    public static MarkerSymbol createOpaqueGreenPointSymbol() {
        // This and the next two factories differ from each other only in fill colour and fill
        // flag, and they pass an explicit opacity of 255.
        return new MarkerSymbol("circle", 1.8f, 0.3f, Color.RED, false, Color.GREEN, 255);
    }

    public static MarkerSymbol createOpaqueWhitePointSymbol() {
        return new MarkerSymbol("circle", 1.8f, 0.3f, Color.RED, true, Color.WHITE, 255);
    }

    public static MarkerSymbol createOpaqueBluePointSymbol() {
        return new MarkerSymbol("circle", 1.8f, 0.3f, Color.RED, true, Color.BLUE, 255);
    }

    public static OverlayRenderer createPolygonMarker() {
        float width = .5f;
        int outlineColor = Color.rgb(0, 255, 255);
        boolean fillAllPolygon = false;
        int fillColor = Color.YELLOW;

        OutlinedLineStyle ret = new OutlinedLineStyle(width, outlineColor, fillAllPolygon, fillColor);
        ret.setOpacity(100);
        return ret;
    }

    public static OverlayRenderer createCircleSymbol() {
        MarkerSymbol ret = new MarkerSymbol("circle", 3.4f, 0.3f, Color.BLUE, true, Color.RED);
        ret.setLabelVisible(true);
        return ret;
    }

    public static OverlayRenderer createSymbolForFeature(Layer layer) {
        // Gives the same result as createSymbolForType for the layer's geometry type. The layer
        // must not be null.
        return createSymbolForType(layer.getGeometryType());
    }

    /**
     * Every call yields fresh random colours, so two layers of the same geometry type will usually
     * be drawn differently.
     */
    public static OverlayRenderer createRandomSymbolFor(Layer layer) {
        GeometryType geomType = layer.getGeometryType();
        switch (geomType) {
            case GeometryTypeUnknown:
                return null;
            case GeometryTypePoint:
            case GeometryTypeMultiPoint: {
                return createRandomPointSymbol();
            }
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: {
                return createRandomLineSymbol();
            }
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: {
                return createRandomPolygonSymbol();
            }
            default:
                return null;
        }
    }

    /**
     * Default styles: a white-outlined green circle for points, a magenta line with a white border
     * for lines, and a yellow outline with a red fill colour for polygons. Unknown or unlisted
     * types return null.
     */
    public static OverlayRenderer createSymbolForType(GeometryType type) {
        switch (type) {
            case GeometryTypeUnknown:
                return null;
            case GeometryTypePoint:
            case GeometryTypeMultiPoint: {
                return createDefaultPointSymbol();
            }
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: {
                return  createMagentaLineSymbol();
            }
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: {
                return createDefaultPolygonSymbol();
            }
            default:
                return null;
        }
    }

    public static OverlayRenderer createDefaultPointSymbol() {
        return new MarkerSymbol("circle", 1.8f, 0.3f, Color.WHITE,
                true, Color.GREEN);
    }

    /**
     * Example: 0.2 mm at 320 dpi gives 0.2*320*0.03937 ≈ 2.52; adding 0.5 gives 3.02, which the
     * cast truncates to 3.
     */
    public static int toRoundedPixels(int unit, float value) {
        int ret = (int) (toPixels(unit, value) + 0.5f);
        // If rounding collapses a nonzero value to 0, its sign decides the result. For example,
        // 0.05 mm at 160 dpi gives 0.315, then 0.815, then 0, so the method returns 1. A thin
        // width therefore never vanishes, and a value of exactly 0 stays 0.
        return (ret != 0) ? ret : (value == 0f) ? 0 : (value > 0f) ? 1 : -1;
    }

    public static OverlayRenderer createOrangeLineSymbol() {
        // The core and the border share the same orange, so the result draws as a single 0.6 mm
        // orange stroke (a 0.3 mm core plus a 0.3 mm border).
        SimpleLineSymbol lineDecorator = new SimpleLineSymbol(0.3f,
                Color.rgb(255, 165, 0), true, 0.3f, Color.rgb(255, 165, 0));

        return lineDecorator;
    }

    public static OverlayRenderer createMagentaLineSymbol() {
        // The border argument is 1 mm, so a 1.3 mm white outer stroke lies under the 0.3 mm
        // magenta core.
        return new SimpleLineSymbol(0.3f,
                Color.argb(255, 255, 0, 255), true, 1,
                Color.argb(255, 255, 255, 255));
    }

    /**
     * The arguments map differently in each branch. For lines, fillColor becomes the line colour,
     * outlineColor the border colour, screenWidth the width and size the border width. For
     * polygons, size is the outline width and screenWidth is not used.
     */
    public static OverlayRenderer createSymbol(GeometryType type, int outlineColor, int fillColor, boolean fillAll, float size, float screenWidth) {
        OverlayRenderer ret = null;
        switch (type) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint: {
                ret = new MarkerSymbol("circle", screenWidth, size, outlineColor, fillAll, fillColor);
                break;
            }
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline: {
                ret = new SimpleLineSymbol(screenWidth, fillColor, fillAll, size, outlineColor);
                break;
            }
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon: {
                ret = new OutlinedLineStyle(size, outlineColor, fillAll, fillColor);
                break;
            }
        }
        return ret;
    }

    /**
     * The map view is only checked for null. The flag itself is global and is not tied to that
     * view.
     */
    public static void setVisible(GeoMapView mapView, boolean visible) {
        if (mapView == null) {
            return;
        }

        SymbolStyles.visible = visible;
    }


    /**
     * A stored value of 0 or less counts as not cached, so if the conversion yields 0 the
     * computation repeats on every call.
     */
    public static float getSpacing() {
        float ret = cachedSpacing;
        if (ret > 0f) return ret;
        // This is 0.2 mm in pixels; at 160 dpi that is 0.2*160*0.03937 ≈ 1.26 px.
        ret = toPixels(5, 0.2f);
        cachedSpacing = ret;
        return ret;
    }

    public static float getMinSize() {
        float ret = cachedMinSize;
        if (ret > 0f) return ret;
        // Computes the same 0.2 mm conversion as getSpacing but caches it in a separate field.
        ret = toPixels(5, 0.2f);
        cachedMinSize = ret;
        return ret;
    }

    private static float getDisplayDpi() {
        // The empty default label falls through to case 0, so any unitMode other than 1 or 2 uses
        // xdpi.
        switch (unitMode) {
            default:
            case 0:
                return displayMetrics.xdpi;
            case 1:
                return displayMetrics.densityDpi;
            case 2:
                // This branch takes the dpi from ScreenAdapter and does not read displayMetrics.
                return ScreenAdapter.getTargetDensityDpi();
        }
    }

    /**
     * Converts a value to pixels. Units: 0 = pixels, 1 = dip, 2 = scaled (sp),
     * 3 = points, 4 = inches, 5 = millimetres.
     */
    public static float toPixels(int unit, float value) {
        // The dpi is fetched before the unit is checked, even for units that do not use it.
        float ddpi = getDisplayDpi();
        switch (unit) {
            case 0:
                return value;
            case 4:
                return value * ddpi;
            case 1:
                return value * displayMetrics.density;
            case 3:
                // There are 72 points per inch, so 12 pt at 160 dpi gives 12*160/72 ≈ 26.7 px.
                return value * ddpi * (1f / 72f);
            case 5:
                // 0.03937008 is the number of inches in a millimetre (1/25.4). For example, 0.5 mm
                // at 320 dpi ≈ 6.3 px.
                return value * ddpi * 0.03937008f;
            case 2:
                return value * displayMetrics.scaledDensity;
            default:
                // Unknown units yield 0, which getSpacing and getMinSize then treat as not cached.
                return 0;
        }
    }

    /**
     * 草图的绘制样式：红色线、半透明红色填充
     */
    public static PolylineRenderer createSketchRenderer() {
        // The stroke width is 0.5 mm converted to pixels, and the fill alpha is 0x40, which is 64
        // of 255.
        return new PolylineRenderer(toPixels(5, 0.5f), 0xFFFF0000, true, 0x40FF0000);
    }
}
