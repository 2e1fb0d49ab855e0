/*
 * Models one styling rule: an optional filter expression plus point, line, fill and patterned-line
 * symbol parameters, and turns them into an OverlayRenderer. RuleParser builds a Rule from a style
 * element by dispatching on the node names of the children of its Rule child. RuleWriter does the
 * reverse, emitting one Style element per rule of a LayerConfig plus one for the layer's default
 * style. The symbol fields are package-private, so the nested parser and writer set and read them
 * directly. createSymbolizer converts the stored "(r,g,b)" color strings into packed colors.
 * RuleWriter needs its geometry type set, which writeWithType does before writing.
 */
package app.layer.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import app.dataset.geometry.GeometryType;
import app.map.symbol.MarkerSymbol;
import app.layer.util.XmlUtils;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 样式规则：过滤条件及点、线、面符号参数
 *
 */
public class Rule implements Cloneable {
    /**
     * Selects the branch in both createSymbolizer and RuleWriter. RuleParser copies it from its
     * constructor argument rather than reading it from XML.
     */
    private GeometryType geometryType;
    // filter
    private String filter;
    // cartolinerule
    double patternWidth;
    double patternXOffset;
    String patternLineCap;
    String patternLineJoin;
    /**
     * One ValueHandler per child of a CartoLineSymbolizer element, in document order.
     */
    List<ValueHandler> patterns = new ArrayList<>();
    double patternYOffset;
    int patternCount;
    private String name;

    // 颜色格式为 "(r,g,b)"，为空时返回随机颜色
    private int parseColor(String colorStr) {
        if (TextUtils.isEmpty(colorStr)) {
            // Each channel is (int)(Math.random()*255), so it falls in 0 to 254. The color differs
            // on every call, so two symbolizers built from the same empty string get different
            // colors.
            int r = (int) (Math.random() * 255);
            int g = (int) (Math.random() * 255);
            int b = (int) (Math.random() * 255);
            return Color.rgb(r, g, b);
        }
        // Takes the text between the first "(" and the first ")". For "(255,128,0)" that is
        // "255,128,0", which splits into 255, 128 and 0 and gives Color.rgb(255,128,0). Components
        // past the third are parsed but not used.
        String colorStrs = colorStr.substring(colorStr.indexOf("(") + 1,
                colorStr.indexOf(")"));
        String[] rgbs = colorStrs.split(",");
        int[] color = new int[rgbs.length];
        for (int i = 0; i < rgbs.length; i++) {
            color[i] = Integer.parseInt(rgbs[i]);
        }
        return Color.rgb(color[0], color[1], color[2]);
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    // Symbolizer
    String markerFillColor;
    double markerBorderWidth;
    public String getFillColor() {
        return fillColor;
    }

    public String getMarkerFillColor() {
        return markerFillColor;
    }

    public String getMarkerBorderColor() {
        return markerBorderColor;
    }

    public double getMarkerBorderWidth() {
        return markerBorderWidth;
    }

    public double getMarkerSize() {
        return markerSize;
    }

    public String getName() {
        return name;
    }

    public String getShape() {
        return shape;
    }

    String markerBorderColor;
    // FillSymbolizer
    String fillColor;
    String fillType;
    /**
     * Kept as text. createSymbolizer treats null as filled and otherwise uses
     * Boolean.parseBoolean, so only a case-insensitive "true" fills.
     */
    String isFill;

    // LineSymbolizer
    String lineColor;
    String lineCap;
    String lineJoin;
    String lineStyle;
    double lineWidth;
    double lineXOffset;
    double lineYOffset;
    public void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public void setName(String name) {
        this.name = name;
    }

    // marker
    private String shape;
    /**
     * Used only when shape is "SVG", where it is passed to MarkerSymbol.setIcon together with the
     * Context.
     */
    String svgFileName;
    double markerSize;
    double markerAngle;
    double markerXOffset;
    double markerYOffset;

    public void setShape(String shape) {
        this.shape = shape;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the patterns list with the
     * original. The other fields are strings, numbers or an enum constant.
     */
    @Override
    public Rule clone() throws CloneNotSupportedException {
        return (Rule) super.clone();
    }

    public OverlayRenderer createSymbolizer(Context context) {
        // Symbolizer
        OverlayRenderer overlayRenderer = null;
        // Returns null when geometryType matches none of the six cases. The point branch casts the
        // result to MarkerSymbol, relying on SymbolStyles returning one for point types.
        switch (geometryType) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                // Border and fill colors both go through parseColor, so an empty color string
                // yields a random color.
                int borderPointColor = parseColor(markerBorderColor);
                int pointColor = parseColor(markerFillColor);
                overlayRenderer = SymbolStyles.createSymbol(geometryType,
                        borderPointColor, pointColor, true,
                        (float) getMarkerBorderWidth(), (float) getMarkerSize());
                // Any shape other than the four names falls back to circle. That includes the
                // empty string a missing style attribute leaves behind.
                switch (shape) {
                    case "circle":
                        ((MarkerSymbol) overlayRenderer).setShape("circle");
                        break;
                    case "square":
                        ((MarkerSymbol) overlayRenderer).setShape("square");
                        break;
                    case "triangle":
                        ((MarkerSymbol) overlayRenderer).setShape("triangle");
                        break;
                    // SVG also loads the icon named by svgFileName through the Context; the other
                    // shapes ignore the file name.
                    case "SVG":
                        ((MarkerSymbol) overlayRenderer).setShape("SVG");
                        ((MarkerSymbol) overlayRenderer).setIcon(context,
                                svgFileName);
                        break;
                    default:
                        ((MarkerSymbol) overlayRenderer).setShape("circle");
                        break;
                }
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                // A line has one color, used for both the border and the inner color. The last
                // argument is a fixed 0.01 size, because the rule carries no size for lines.
                int borderLineColor = parseColor(lineColor);
                // non care border
                int innerLineColor = borderLineColor;
                overlayRenderer = SymbolStyles.createSymbol(geometryType,
                        borderLineColor, innerLineColor, true, (float) lineWidth, 0.01f);
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                borderLineColor = parseColor(lineColor);
                int borderFillColor = parseColor(fillColor);
                // The fill flag is true when isFill was never set. parseFill stores "true" itself
                // when the attribute is missing, so a parsed rule without isFill is filled.
                overlayRenderer = SymbolStyles.createSymbol(geometryType,
                        borderLineColor, borderFillColor, isFill == null ? true
                                : Boolean.parseBoolean(isFill), (float) lineWidth, 0.01f);
                break;
        }
        return overlayRenderer;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getLineColor() {
        return lineColor;
    }

    public static class RuleParser {

        private Element element;

        private GeometryType geometryType;

        /**
         * geometryType comes from the caller and is stored on every parsed Rule. ele is the Style
         * element whose Rule child holds the symbolizers.
         */
        public RuleParser(Element ele, GeometryType geometryType) {
            super();
            this.element = ele;
            this.geometryType = geometryType;
        }

        private void parseFill(Element ele, Rule rule) {
            // DOM getAttribute returns an empty string for a missing attribute. A missing color
            // therefore becomes "", and parseColor later turns it into a random color.
            rule.fillColor = ele.getAttribute("color");
            rule.fillType = ele.getAttribute("simple-filltype");
            rule.isFill = ele.hasAttribute("isFill") ? ele
                    .getAttribute("isFill") : "true";
        }

        private void parseLine(Element ele, Rule rule) {
            rule.lineColor = ele.getAttribute("color");
            rule.lineCap = ele.getAttribute("line-cap");
            rule.lineJoin = ele.getAttribute("line-join");
            rule.lineStyle = ele.getAttribute("line-style");
            // Numeric attributes go through Double.parseDouble. A missing or non-numeric width or
            // offset throws NumberFormatException and aborts the whole parse.
            rule.lineWidth = Double.parseDouble(ele.getAttribute("width"));
            rule.lineXOffset = Double.parseDouble(ele.getAttribute("x-offset"));
            rule.lineYOffset = Double.parseDouble(ele.getAttribute("y-offset"));
        }

        private void parseMarker(Element ele, Rule rule) {
            rule.markerFillColor = ele.getAttribute("fill-color");
            rule.svgFileName = ele.getAttribute("svgFileName");
            // As in parseLine, size, angle, both offsets and border-width must all be present and
            // numeric.
            rule.markerSize = Double.parseDouble(ele.getAttribute("size"));
            rule.markerAngle = Double.parseDouble(ele.getAttribute("angle"));
            rule.markerXOffset = Double.parseDouble(ele.getAttribute("x-offset"));
            rule.markerYOffset = Double.parseDouble(ele.getAttribute("y-offset"));
            rule.markerBorderWidth = Double.parseDouble(ele.getAttribute("border-width"));
            rule.markerBorderColor = ele.getAttribute("border-color");
        }

        public Rule parse() {
            Rule rule = new Rule();
            rule.setGeometryType(geometryType);
            rule.setName(element.getAttribute("name"));
            // The symbolizers sit under a Rule child of the Style element, while the Style
            // element's own name attribute becomes the rule name.
            Element ruleElement = XmlUtils.getChild(element, "Rule");
            List<Element> eles = XmlUtils.getChildElements(ruleElement);
            // Default for rules without a SimplePointSymbolizer, matching what createSymbolizer
            // falls back to.
            rule.shape = "circle";
            for (Element ele : eles) {
                String eleName = ele.getNodeName();
                // Children are handled by node name in document order. A later symbolizer of the
                // same kind overwrites the earlier one's fields, and unknown names are skipped.
                switch (eleName) {
                    case "Filter":
                        // The filter is the value of the first child node, which is the text node
                        // that createFilter writes.
                        rule.setFilter(ele.getFirstChild().getNodeValue());
                        break;
                    case "SimplePointSymbolizer": {
                        parseMarker(ele, rule);
                        // A missing style attribute yields "", which replaces the default circle
                        // here; createSymbolizer maps it back to circle.
                        String style = ele.getAttribute("style");
                        rule.shape = style;
                    }
                    break;
                    case "SimpleFillSymbolizer":
                        parseFill(ele, rule);
                        break;
                    case "SimpleLineSymbolizer":
                        parseLine(ele, rule);
                        break;
                    case "CartoLineSymbolizer":
                        parseCartoLine(ele, rule);
                        break;
                }
            }
            return rule;
        }

        private void parseCartoLine(Element ele, Rule rule) {
            rule.patternLineCap = ele.getAttribute("line-cap");
            rule.patternLineJoin = ele.getAttribute("line-join");
            rule.patternWidth = Double.parseDouble(ele.getAttribute("width"));
            rule.patternXOffset = Double.parseDouble(ele
                    .getAttribute("x-offset"));
            rule.patternYOffset = Double.parseDouble(ele
                    .getAttribute("y-offset"));
            rule.patternCount = Integer.parseInt(ele
                    .getAttribute("pattern-count"));
            List<Element> patterns = XmlUtils.getChildElements(ele);// Pattern
            for (int i = 0; i < patterns.size(); i++) {
                Element pattern = patterns.get(i);
                // Each Pattern child produces a handler fed, in order, its zero-based index, its
                // interval and its is-solidline flag. Boolean.parseBoolean makes any flag value
                // other than "true" false.
                ValueHandler handler = new ValueHandler();
                handler.handle(i);
                handler.handle(Double.parseDouble(pattern
                        .getAttribute("interval")));
                handler.handle(Boolean.parseBoolean(pattern
                        .getAttribute("is-solidline")));
                rule.patterns.add(handler);
            }
        }
    }

    public static class RuleWriter {

        /**
         * Set only by writeWithType. write and writeSymbolizers read it as it stands, so it must
         * be set before write is called directly.
         */
        private GeometryType geometryType;

        private void writeSymbolizers(Element rootElement, LayerConfig layer) {
            List<Rule> styles = layer.getStyles();
            int count = 0, len;
            // Each rule in the layer's styles becomes a named Style element holding a Rule with a
            // Filter and the symbolizers for the geometry group.
            switch (geometryType) {
                case GeometryTypePoint:
                case GeometryTypeMultiPoint:
                    if (!styles.isEmpty()) {
                        for (count = 0, len = styles.size(); count < len; count++) {
                            Rule rule = styles.get(count);
                            Element styleElement = createElement(rootElement, "Style");
                            // appendChild returns the appended node, so the cast just keeps the
                            // reference to the Style element now under rootElement.
                            styleElement = (Element) rootElement
                                    .appendChild(styleElement);
                            XmlUtils.setAttribute(styleElement, "name",
                                    rule.getName());
                            Element ruleElement = (Element) styleElement
                                    .appendChild(createElement(rootElement, "Rule"));
                            {
                                ruleElement.appendChild(createFilter(rootElement,
                                        rule.getFilter()));
                                Element markerElement = pointSymbolizer(
                                        rootElement, rule);
                                ruleElement.appendChild(markerElement);
                            }
                        }
                    }
                    {
                        // The layer's default style, if any, follows the listed rules as a Style
                        // with no name attribute and no Filter.
                        Rule rule = layer.getStyle();
                        if (rule != null) {
                            Element styleElement = (Element) rootElement.appendChild(createElement(rootElement, "Style"));
                            Element ruleElement = (Element) styleElement.appendChild(createElement(rootElement, "Rule"));
                            Element markerElement = pointSymbolizer(
                                    rootElement, rule);
                            ruleElement.appendChild(markerElement);
                        }
                    }
                    break;
                case GeometryTypePolyline:
                case GeometryTypeMultiPolyline:
                    if (!styles.isEmpty()) {
                        for (count = 0, len = styles.size(); count < len; count++) {
                            Rule rule = styles.get(count);
                            Element styleElement = createElement(rootElement, "Style");
                            styleElement = (Element) rootElement
                                    .appendChild(styleElement);
                            XmlUtils.setAttribute(styleElement, "name",
                                    rule.getName());
                            Element ruleElement = (Element) styleElement
                                    .appendChild(createElement(rootElement, "Rule"));
                            {
                                ruleElement.appendChild(createFilter(rootElement,
                                        rule.getFilter()));
                                Element lineElement = lineSymbolizer(
                                        rootElement, rule);
                                ruleElement.appendChild(lineElement);
                            }
                        }
                    }
                    {
                        Rule rule = layer.getStyle();
                        if (rule != null) {
                            Element styleElement = (Element) rootElement.appendChild(createElement(rootElement, "Style"));
                            Element ruleElement = (Element) styleElement.appendChild(createElement(rootElement, "Rule"));
                            Element lineElement = lineSymbolizer(rootElement, rule);
                            ruleElement.appendChild(lineElement);
                        }
                    }
                    break;
                case GeometryTypePolygon:
                case GeometryTypeMultiPolygon:
                    if (!styles.isEmpty()) {
                        for (count = 0, len = styles.size(); count < len; count++) {
                            Rule rule = styles.get(count);
                            Element styleElement = createElement(rootElement, "Style");
                            styleElement = (Element) rootElement
                                    .appendChild(styleElement);
                            XmlUtils.setAttribute(styleElement, "name",
                                    rule.getName());
                            Element ruleElement = (Element) styleElement
                                    .appendChild(createElement(rootElement, "Rule"));
                            {
                                ruleElement.appendChild(createFilter(rootElement,
                                        rule.getFilter()));
                                // Polygon rules write the fill symbolizer before the line
                                // symbolizer inside the same Rule element. RuleParser accepts the
                                // two in either order.
                                Element fillElement = fillSymbolizer(
                                        rootElement, rule);
                                ruleElement.appendChild(fillElement);
                                Element lineElement = lineSymbolizer(
                                        rootElement, rule);
                                ruleElement.appendChild(lineElement);
                            }
                        }
                    }
                    {
                        Rule rule = layer.getStyle();
                        if (rule != null) {
                            Element styleElement = (Element) rootElement.appendChild(createElement(rootElement, "Style"));
                            Element ruleElement = (Element) styleElement.appendChild(createElement(rootElement, "Rule"));
                            Element fillElement = fillSymbolizer(
                                    rootElement, rule);
                            ruleElement.appendChild(fillElement);
                            Element lineElement = lineSymbolizer(
                                    rootElement, rule);
                            ruleElement.appendChild(lineElement);
                        }
                    }
                    break;
                // Geometry types outside the three groups write no Style elements.
                default:
                    break;
            }
        }

        public void write(Element rootElement, LayerConfig layer) {
            writeSymbolizers(rootElement, layer);
        }

        public void writeWithType(Element rootElement, LayerConfig layer) {
            // Copies the layer's geometry type into the writer before writing. Calling write alone
            // uses whatever type the writer last held.
            geometryType = layer.getGeometryType();
            write(rootElement, layer);
        }

        private Element fillSymbolizer(Element rootElement, Rule rule) {
            Element styleElement = createElement(rootElement, "SimpleFillSymbolizer");
            XmlUtils.setAttribute(styleElement, "color", rule.getFillColor());
            // The fill type is always written as this fixed value, whatever fillType the rule
            // holds.
            XmlUtils.setAttribute(styleElement, "simple-filltype",
                    "simplefilltypesoild");
            XmlUtils.setAttribute(styleElement, "isFill", rule.isFill + "");
            return styleElement;
        }

        private Element lineSymbolizer(Element rootElement, Rule rule) {
            Element lineElement = createElement(rootElement, "SimpleLineSymbolizer");
            // Only width and color come from the rule. String concatenation turns a width of 2
            // into "2.0", which parseLine reads back. Offsets, cap, join and style are written as
            // fixed values.
            XmlUtils.setAttribute(lineElement, "width", rule.lineWidth + "");
            XmlUtils.setAttribute(lineElement, "color", rule.getLineColor());
            XmlUtils.setAttribute(lineElement, "x-offset", "0");
            XmlUtils.setAttribute(lineElement, "y-offset", "0");
            XmlUtils.setAttribute(lineElement, "line-cap", "linecapflat");
            XmlUtils.setAttribute(lineElement, "line-join", "linejoinmiter");
            XmlUtils.setAttribute(lineElement, "line-style", "linestyle_solid");

            return lineElement;
        }

        private Element createElement(Element rootElement,String name) {
            // Nodes are created by rootElement's owner document, since DOM appendChild accepts
            // only nodes belonging to the same document.
            return rootElement.getOwnerDocument().createElement(name);
        }

        private Element createFilter(Element rootElement, String filterStr) {
            Element filterEle = createElement(rootElement, "Filter");
            // The filter string becomes a single text node, the first child that RuleParser reads
            // the filter from.
            Text text = filterEle.getOwnerDocument().createTextNode(filterStr);
            filterEle.appendChild(text);
            return filterEle;
        }

        private Element pointSymbolizer(Element rootElement, Rule rule) {
            Element styleElement = createElement(rootElement, "SimplePointSymbolizer");
            XmlUtils.setAttribute(styleElement, "style", rule.getShape());
            XmlUtils.setAttribute(styleElement, "fill-color",
                    rule.getMarkerFillColor());
            XmlUtils.setAttribute(styleElement, "svgFileName", rule.svgFileName);
            XmlUtils.setAttribute(styleElement, "size", rule.getMarkerSize()
                    + "");
            // Angle and offsets are written as "0" whatever the rule holds. Size and border width
            // are written as Java double text, so parseMarker can parse every numeric attribute
            // back.
            XmlUtils.setAttribute(styleElement, "angle", "0");
            XmlUtils.setAttribute(styleElement, "x-offset", "0");
            XmlUtils.setAttribute(styleElement, "y-offset", "0");
            XmlUtils.setAttribute(styleElement, "border-width",
                    rule.getMarkerBorderWidth() + "");
            XmlUtils.setAttribute(styleElement, "border-color",
                    rule.getMarkerBorderColor());
            return styleElement;
        }

    }

}
