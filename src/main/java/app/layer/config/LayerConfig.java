/*
 * Describes one map layer: its name, spatial reference, scale range, visibility, edit and select
 * flags, opacity, data source, a default style rule, value-matched rules and a label style.
 * LayerConfigReader.parse builds it from a layer XML element, reading attributes first and then
 * the DataSource, LableStyle and Style children, optionally checked against a DataSource.
 * readFeatureLayer and createFromDatabaseLayer build it from live layer objects instead.
 * LayerConfigWriter writes it back as attributes plus child elements, and createLayer turns the
 * rules into a RuleSet. Rule filters travel as strings of the form ([field]='value'), made by
 * buildFilter and taken apart by extractValue.
 */
package app.layer.config;

import android.content.Context;
import android.text.TextUtils;

import app.gis.layer.DataSource;
import app.gis.layer.Layer;
import app.dataset.geometry.GeometryType;
import f.a.a.a.a.d.label.LabelElement;
import f.a.a.a.a.d.label.LabelLayout;
import f.a.a.a.a.d.label.LabelStack;
import f.a.a.a.a.d.label.LabelText;
import app.layer.util.MapError;
import app.layer.util.XmlUtils;
import app.layer.render.FeatureLayer;
import app.split.rule.ColumnSource;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;
import app.style.line.OutlinedLineStyle;
import app.symbol.line.SimpleLineSymbol;
import app.map.symbol.MarkerSymbol;
import app.style.text.TextLabelStyle;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LayerConfig implements Cloneable {
    private String name;              // 名称
    private DataSourceConfig dataSource; // 数据源
    /**
     * Stays null after parsing when no database is given; setGeometryType pushes it into every
     * rule, and readColumnSource and applyRenderer depend on it being set first.
     */
    private GeometryType geometryType;
    private int srid;                 // 空间参考
    private boolean visible;          // 是否可见
    /**
     * readFeatureLayer stores -1 in both scale fields when the layer ignores its scale range;
     * parsing defaults them to 0.
     */
    private int maxScale;             // 最大比例尺
    private int minScale;             // 最小比例尺
    private boolean editable;         // 是否可编辑
    private boolean selectable;       // 是否可选择

    /**
     * Field whose values select among styles; used as the RuleSet key field in createLayer and
     * inside every filter built by buildFilter.
     */
    private String uniqueValueField = "";        // 唯一值字段
    /**
     * Opacity; defaults to 255 here and when the alpha attribute is missing or not a number, and
     * is copied from getOpacity in readFeatureLayer.
     */
    public int alpha = 255;

    private String tableName;         // 构造图层时需要的参数 出现在<DataSource>标签下的<Parameter name="table">

    /**
     * Rule used when no value matches; parsed <Style> elements without a filter land here.
     */
    private Rule style;               // 默认渲染
    /**
     * After parsing this holds the rules that carry a filter; readColumnSource clears and refills
     * it.
     */
    private List<Rule> styles = new ArrayList<>();     // 唯一值样式
    private LabelStyle labelStyle;    // 标签样式

    public String getName() {
        return name;
    }

    public int getSrid() {
        return srid;
    }

    public List<Rule> getStyles() {
        return styles;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUniqueValueField() {
        return uniqueValueField;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Pulls the value out of a filter made by buildFilter: it splits on '=', then drops the first
     * character and the last two of the right part. For ([TBBH]='5010S501031') the right part is
     * '5010S501031') and substring(1, 12) gives 5010S501031. A non-empty filter must contain '=';
     * right parts of two characters or fewer give an empty string.
     */
    private String extractValue(String filter) {
        if (filter.equals(""))
            return "";
        String[] strs = filter.split("=");
        if (strs[1].equals("")) {
            return "";
        }

        if (strs[1].length() <= 2) {
            return "";
        }

        return strs[1].substring(1, strs[1].length()-2);
    }

    @Override
    public LayerConfig clone() throws CloneNotSupportedException {
        // super.clone copies primitives and references; the lines below replace the rule, rule
        // list, label style and data source with copies so the clone can be edited without
        // touching this config.
        LayerConfig config = (LayerConfig) super.clone();
        config.style = style == null ? null : style.clone();
        if (styles != null) {
            config.styles = new ArrayList<>();
            for (int i = 0; i < styles.size(); i++) {
                Rule rule = styles.get(i);
                config.styles.add(rule.clone());
            }
        }

        config.labelStyle = labelStyle == null ? null : labelStyle.clone();
        config.dataSource = dataSource == null ? null : dataSource.clone();

        return config;
    }

    public LabelStyle getLabelStyle() {
        return labelStyle;
    }

    public int getMaxScale() {
        return maxScale;
    }

    public int getMinScale() {
        return minScale;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Rule getStyle() {
        return style;
    }

    /**
     * 可选择
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public void setUniqueValueField(String uniqueValueField) {
        this.uniqueValueField = uniqueValueField;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    public DataSourceConfig getDataSource() {
        return dataSource;
    }

    public void setMinScale(int minScale) {
        this.minScale = minScale;
    }

    /**
     * Builds the renderer from the rules: style becomes the default, then each rule with no filter
     * is passed to setDefaultRule again, and each filtered rule is added under the value
     * extractValue takes from its filter, in list order. The Context is handed to every
     * createSymbolizer call.
     */
    public ColumnSource createLayer(Context context) {
        RuleSet container = new RuleSet(uniqueValueField, geometryType);
        if (style != null) {
            container.setDefaultRule(style.getName(), style.createSymbolizer(context));
        }
        for (Rule rule : styles) {
            if (rule.getFilter() == null) {
                container.setDefaultRule(rule.getName(), rule.createSymbolizer(context));
            } else {
                String fieldValue = extractValue(rule.getFilter());
                container.addRule(rule.getName(), fieldValue, rule.createSymbolizer(context));
            }
        }

        return container;
    }

    public void setStyle(Rule style) {
        this.style = style;
    }

    /**
     * Only rules already present receive the type, so call this after the rules are in place;
     * rules added later keep whatever type they had.
     */
    public void setGeometryType(GeometryType type) {
        this.geometryType = type;
        if (style != null)
            style.setGeometryType(type);
        for (Rule rule : styles)
            rule.setGeometryType(type);
    }

    public void setLabelStyle(LabelStyle labelStyle) {
        this.labelStyle = labelStyle;
    }

    public void setDataSource(DataSourceConfig dataSource) {
        this.dataSource = dataSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public static class LayerConfigWriter {
        private LayerConfig layer;

        public LayerConfigWriter(LayerConfig layer) {
            this.layer = layer;
        }

        /**
         * Null name and unique-value field are written as empty strings; numbers and booleans
         * become text by concatenation, so a scale of -1 is written as -1.
         */
        private void writeAttributes(Element parent) {

            XmlUtils.setAttribute(parent, "name", layer.name == null ? "" : layer.name);
            XmlUtils.setAttribute(parent, "srid", "" + layer.getSrid());
            XmlUtils.setAttribute(parent, "visible", "" + layer.isVisible());
            XmlUtils.setAttribute(parent, "min-scale", "" + layer.getMinScale());
            XmlUtils.setAttribute(parent, "max-scale", "" + layer.getMaxScale());
            XmlUtils.setAttribute(parent, "uniquevalue-field", layer.uniqueValueField == null ? "" : layer.uniqueValueField);
            XmlUtils.setAttribute(parent, "editable", layer.isEditable() + "");
            XmlUtils.setAttribute(parent, "selectable", layer.isSelectable() + "");
            XmlUtils.setAttribute(parent, "alpha", layer.getAlpha() + "");
        }

        public Element write(Element parent) {
            // Order of output: attributes, then rules via RuleWriter, then the label style, then
            // <DataSource> last.
            writeAttributes(parent);

            new Rule.RuleWriter().writeWithType(parent, layer);

            // <LabelSyle>
            LabelStyle.StyleWriter styleWriter = new LabelStyle.StyleWriter(layer.labelStyle);
            styleWriter.write(parent);

            // <DataSource>
            Element dataSourceElem = createChild(parent, "DataSource");
            DataSourceConfig.DataSourceWriter dataSourceWriter = new DataSourceConfig.DataSourceWriter(layer.dataSource);
            dataSourceWriter.write(dataSourceElem);

            parent.appendChild(dataSourceElem);

            return parent;
        }

        private Element createChild(Element parent, String tag) {
            Document document = parent.getOwnerDocument();
            return document.createElement(tag);
        }

    }

    /**
     * Holds the element and optional database for one parse call; on failure parse returns null
     * and the reason stays in error.
     */
    public static class LayerConfigReader {
        private Element element;
        private DataSource database;  // 可以为空
        private MapError error = MapError.OK;

        /**
         * Copies a live FeatureLayer's settings into config, the reverse of createLayer. Label
         * settings are written only when the layer has a label filter, reusing any label style
         * already on config.
         */
        public static void readFeatureLayer(FeatureLayer layer, LayerConfig config) {
            config.setName(layer.getLabel());
            String table = layer.getSource().getName();
            config.setTableName(table);

            config.setSrid(layer.getSpatialReference().getCode());
            config.setUniqueValueField(layer.getUniqueValueField());
            if (layer.isScaleRangeIgnored()) {
                config.setMinScale(-1);
                config.setMaxScale(-1);
            } else {
                config.setMinScale((int) layer.getMinRange());
                config.setMaxScale((int) layer.getMaxRange());
            }
            config.setVisible(layer.isVisible());
            // 是否可编辑
            config.setEditable(layer.isEditable());
            // 是否可选
            config.setSelectable(layer.isSelectable());
            config.setAlpha(layer.getOpacity());

            LabelElement filter = layer.getFilter();
            if (filter != null) {
                LabelStyle labelStyle = config.getLabelStyle();
                if (labelStyle == null)
                    labelStyle = new LabelStyle();
                labelStyle.expression = toLabelExpression(filter);
                labelStyle.show = layer.isLabelVisible();
                double minScale = layer.getLabelMinScale();
                double maxScale = layer.getLabelMaxScale();
                // Label scales of 0 and 0 are stored as -1 and -1; any other pair is truncated to
                // int.
                if (minScale == 0 && maxScale == 0) {
                    labelStyle.minScale = -1;
                    labelStyle.maxScale = -1;
                } else {
                    labelStyle.minScale = (int) minScale;
                    labelStyle.maxScale = (int) maxScale;
                }

                // Font size and color come from the first LabelText reached by unwrap, so other
                // labels in a stack do not affect them.
                LabelText text = (LabelText) unwrap(filter);  // 只取第一个标签的
                TextLabelStyle style = text.getStyle();
                labelStyle.fontSize = (int) style.getScale();
                int hexColor = style.getColor();

                // Color becomes (r,g,b) without the rgb prefix that toRgbString adds, and the
                // alpha byte is dropped; for 0xFF336699 this gives (51,102,153).
                String rgb = "(" + ((hexColor & 0x00ff0000) >> 16) + "," + ((hexColor & 0x0000ff00) >> 8)
                        + "," + (hexColor & 0x000000ff) + ")";
                labelStyle.setColor(rgb);

                config.setLabelStyle(labelStyle);
            }
            // Geometry type must be set before readColumnSource, which reads it to choose how each
            // renderer is cast in applyRenderer.
            config.setGeometryType(layer.getGeometryType());
            readColumnSource(layer.getRenderer(), config);
        }

        /**
         * Follows the first branch of each LabelStack until it reaches a LabelText; for
         * stack(stack(A, B), C) it returns A. Any element that is neither type fails the cast.
         */
        private static LabelElement unwrap(LabelElement label) {
            if (label instanceof LabelText)
                return label;
            return unwrap(((LabelStack) label).getFirst());
        }

        /**
         * For field TBBH and value 5010S501031 this gives ([TBBH]='5010S501031'), which
         * extractValue turns back into 5010S501031. A null field or value appears as the text
         * null.
         */
        private static String buildFilter(String fieldName, String fieldValue) {
            //  Filter 样式如下
            //  <Filter>([TBBH]='5010S501031')</Filter>
            String filter = "";
            filter += "(";
            filter += "[";
            filter += fieldName;
            filter += "]='";
            filter += fieldValue;
            filter += "'";
            filter += ")";
            return filter;
        }

        /**
         * Reads the DataSource, LableStyle and Style children; it runs after readAttributes so
         * error messages can name the layer. A missing DataSource gives error -22; with a
         * database, a table name the database does not know gives -21.
         */
        private boolean readDataSource(LayerConfig config) {
            Element dataSourceElement = XmlUtils.getChild(element, "DataSource");
            if (dataSourceElement == null) {
                String message = "地图文档配置错误：Layer = \"" + config.name + "\"  没有配置 DataSource ";
                error = new MapError(-22, message);
                return false;
            }
            DataSourceConfig.DataSourceReader dataSourceReader = new DataSourceConfig.DataSourceReader(dataSourceElement);
            config.dataSource = dataSourceReader.read();
            config.tableName = config.dataSource.getTable();

            if (database != null) {
                Layer databaseLayer = database.getLayerByName(config.getTableName());
                if (databaseLayer == null) {
                    String message = "地图文档配置错误：Layer name=\"" + config.getName() + "\" -> DataSource 标签中 table 配置的table与数据库中的tableId 不一致";
                    error = new MapError(-21, message);
                    return false;
                }

                // Without a database the geometry type stays null and the Style parsers below
                // receive null.
                config.geometryType = databaseLayer.getGeometryType();
            }

            Element labelElement = XmlUtils.getChild(element, "LableStyle");
            if (labelElement != null) {
                LabelStyle.StyleReader labelStyleReader = new LabelStyle.StyleReader(labelElement);
                config.labelStyle = labelStyleReader.read();
            }

            List<Element> styleElements = XmlUtils.getChildren(element, "Style");
            // Rules without a filter overwrite style, so with several the last one wins; filtered
            // rules are appended to styles in element order.
            for (Element styleElement : styleElements) {
                Rule.RuleParser styleParser = new Rule.RuleParser(styleElement, config.geometryType);
                Rule style = styleParser.parse();
                if (style.getFilter() == null) {
                    config.style = style;
                } else {
                    config.styles.add(style);
                }

            }

            // A lone <Style> is parsed again and made the default even if it has a filter, so such
            // a rule then appears both in styles and, as a separate object, in style.
            if (styleElements.size() == 1) {
                Rule.RuleParser styleParser = new Rule.RuleParser(styleElements.get(0), config.geometryType);
                config.style = styleParser.parse();
            }
            return true;
        }

        /**
         * Mirrors a label tree as an expression: LabelText becomes a label, and a LabelStack
         * becomes DivideLabel when vertical and UnionLabel otherwise, with both branches converted
         * recursively. Any other element gives an empty expression.
         */
        private static LabelExpression toLabelExpression(LabelElement labelElement) {
            LabelExpression expression = new LabelExpression();
            if (labelElement instanceof LabelText) {
                expression.setLabel(((LabelText) labelElement).getText());
            } else if (labelElement instanceof LabelStack) {
                LabelStack labelStack = (LabelStack) labelElement;
                expression.setOperation(labelStack.getLayout() == LabelLayout.LabelLayoutVertical ? "DivideLabel" : "UnionLabel");

                LabelElement left = labelStack.getFirst();
                LabelElement right = labelStack.getSecond();

                expression.setLeft(toLabelExpression(left));
                expression.setRight(toLabelExpression(right));
            }

            return expression;
        }

        /**
         * Turns a RuleSet back into rules; other ColumnSource types leave config unchanged.
         * config's geometry type must be set first because each new rule takes it and
         * applyRenderer switches on it.
         */
        public static void readColumnSource(ColumnSource columnSource, LayerConfig config) {
            // 匹配表达式
            if (columnSource instanceof RuleSet) {
                RuleSet ruleSet = (RuleSet) columnSource;

                // <Style>
                Rule defaultStyle = new Rule();
                GeometryType type = config.getGeometryType();

                defaultStyle.setName(ruleSet.getOrCreateDefaultRule().getName());
                // The default rule also gets a filter, built from its template the same way as the
                // others.
                defaultStyle.setFilter(buildFilter(config.uniqueValueField, ruleSet.getOrCreateDefaultRule().getTemplate()));
                defaultStyle.setGeometryType(type);
                applyRenderer(defaultStyle, ruleSet.getOrCreateDefaultRule().getValueType());
                config.setStyle(defaultStyle);

                List<Rule> styles = config.getStyles();
                // Existing rules are discarded so the list mirrors the RuleSet exactly.
                styles.clear();
                if (!ruleSet.isEmpty()) {
                    List<TemplateRule> rules = ruleSet.getRules();
                    for (int i = 0; i < rules.size(); i++) {
                        TemplateRule rule = rules.get(i);

                        Rule childStyle = new Rule();
                        childStyle.setName(rule.getName());
                        childStyle.setFilter(buildFilter(config.uniqueValueField, rule.getTemplate()));
                        childStyle.setGeometryType(type);
                        applyRenderer(childStyle, rule.getValueType());
                        styles.add(childStyle);
                    }
                }
            }
        }

        /**
         * Copies symbol settings into the rule by geometry type, casting the renderer to the
         * matching symbol class; offsets, angle, cap, join and line style are fixed values.
         * Polygons set both fill and outline. Other geometry types leave the rule unchanged, and a
         * null type throws NullPointerException at the switch.
         */
        private static void applyRenderer(Rule rule, OverlayRenderer symbol) {
            GeometryType type = rule.getGeometryType();
            switch (type) {
                case GeometryTypePoint:
                case GeometryTypeMultiPoint:
                    // 点符号样式
                    MarkerSymbol markerSymbol = (MarkerSymbol) symbol;
                    rule.setShape(markerSymbol.getShapeName());
                    rule.markerFillColor = toRgbString(markerSymbol.getFillColor());
                    rule.markerSize = markerSymbol.getBaseSize();
                    rule.markerAngle = 0;
                    rule.markerXOffset = 0;
                    rule.markerYOffset = 0;
                    rule.markerBorderWidth = markerSymbol.getStrokeRatio();
                    rule.markerBorderColor = toRgbString(markerSymbol.getStrokeColor());
                    rule.svgFileName = markerSymbol.getIconName();
                    break;
                case GeometryTypePolyline:
                case GeometryTypeMultiPolyline:
                    // 线样式
                    SimpleLineSymbol simpleLineSymbol = (SimpleLineSymbol) symbol;
                    rule.lineColor = toRgbString(simpleLineSymbol.getLineColor());
                    rule.lineCap = "linecapflat";
                    rule.lineJoin = "linejoinmiter";
                    rule.lineStyle = "linestyle_solid";
                    rule.lineWidth = simpleLineSymbol.getOutlineExtra();
                    rule.lineXOffset = 0;
                    rule.lineYOffset = 0;
                    break;
                case GeometryTypePolygon:
                case GeometryTypeMultiPolygon:
                    // 填充样式
                    OutlinedLineStyle simpleFillSymbol = (OutlinedLineStyle) symbol;
                    rule.fillColor = toRgbString(simpleFillSymbol.getFillColor());
                    rule.fillType = "simplefilltypesoild";
                    rule.isFill = simpleFillSymbol.isFillEnabled() + "";

                    rule.lineColor = toRgbString(simpleFillSymbol.getColor());
                    rule.lineCap = "linecapflat";
                    rule.lineJoin = "linejoinmiter";
                    rule.lineStyle = "linestyle_solid";
                    rule.lineWidth = simpleFillSymbol.getWidth();
                    rule.lineXOffset = 0;
                    rule.lineYOffset = 0;
                    break;
            }
        }

        /**
         * For 0xFF336699 this gives rgb(51,102,153); each mask clears the other bytes before the
         * shift, so every part is 0 to 255 and alpha is ignored.
         */
        public static String toRgbString(int hexColor) {
            String rgb = "rgb(" + ((hexColor & 0x00ff0000) >> 16) + "," + ((hexColor & 0x0000ff00) >> 8)
                    + "," + (hexColor & 0x000000ff) + ")";
            return rgb;
        }

        /**
         * Builds a config for a database layer: the name comes from getTableName, the table from
         * getName, the data source is of type zdb at sqliteFilePath, and a random symbol is the
         * single default rule. Geometry type is set before readColumnSource needs it; scales 0,
         * visible, editable and selectable are then set, and alpha keeps 255.
         */
        public static LayerConfig createFromDatabaseLayer(Layer layer, String sqliteFilePath) {
            LayerConfig config = new LayerConfig();
            config.setName(layer.getTableName());
            config.setTableName(layer.getName());
            config.setSrid(layer.getSpatialRef().getCode());
            config.setGeometryType(layer.getGeometryType());
            config.setDataSource(new DataSourceConfig(sqliteFilePath, "zdb", config.getTableName()));

            RuleSet container = new RuleSet("", config.getGeometryType());
            OverlayRenderer symbol = SymbolStyles.createRandomSymbolFor(layer);
            container.setDefaultRule("", symbol);

            readColumnSource(container, config);

            config.setMinScale(0);
            config.setMaxScale(0);
            config.setVisible(true);
            config.setEditable(true);
            config.setSelectable(true);
            return config;
        }

        /**
         * Stores element and database in fields for the helpers, then reads attributes before the
         * data source so the layer name is known for error messages. Returns null on the first
         * failure; getError gives the reason.
         */
        public LayerConfig parse(Element element, DataSource database) {
            this.element = element;
            this.database = database;

            LayerConfig config = new LayerConfig();

            // 解析属性值
            if (!readAttributes(config)) {
                return null;
            }

            // 解析数据源
            if (!readDataSource(config)) {
                return null;
            }

            return config;
        }

        /**
         * Missing attributes default to empty strings, srid 0, scales 0, alpha 255 and true for
         * the flags. An srid rejected by XmlUtils.isValidSrid sets error -22 and stops parsing.
         */
        private boolean readAttributes(LayerConfig config) {
            config.uniqueValueField = getAttribute("uniquevalue-field");
            config.name = getAttribute("name");
            config.srid = getIntAttribute("srid", 0);
            config.visible = getBooleanAttribute("visible", true);
            config.maxScale = getIntAttribute("max-scale", 0);
            config.minScale = getIntAttribute("min-scale", 0);

            config.selectable = getBooleanAttribute("selectable", true);
            config.editable = getBooleanAttribute("editable", true);
            config.alpha = getIntAttribute("alpha", 255);

            if (!XmlUtils.isValidSrid(config.srid)) {
                String message = "地图文档配置错误：Layer = \"" + config.name + "\"  标签中 srid 配置的不正确";
                error = new MapError(-22, message);
                return false;
            }
            return true;
        }

        private String getAttribute(String name) {
            return getAttributeOrDefault(name, "");
        }

        private String getAttributeOrDefault(String name, String defaultString) {
            // hasAttribute separates a missing attribute, which gets the default, from one present
            // but empty, which is returned as empty.
            return element.hasAttribute(name) ? element.getAttribute(name) : defaultString;
        }

        /**
         * Empty or missing text gives the default silently; text that is not a base-10 int, such
         * as 12a, is logged and also gives the default.
         */
        private int getIntAttribute(String name, int defaultValue) {
            String value = getAttribute(name);

            if (!TextUtils.isEmpty(value)) {
                try {
                    return Integer.parseInt(value, 10);
                } catch (Exception e) {
                    MapControl.logException(e);
                }
            }

            return defaultValue;
        }


        /**
         * Boolean.parseBoolean returns true only for true in any letter case, so present text such
         * as yes or 1 gives false, while empty or missing text gives the default.
         */
        private boolean getBooleanAttribute(String name, boolean defaultValue) {
            String value = getAttribute(name);
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Boolean.parseBoolean(value);
                } catch (Exception e) {
                    MapControl.logException(e);
                }
            }

            return defaultValue;
        }

        /**
         * Stays MapError.OK unless readAttributes or readDataSource set it.
         */
        public MapError getError() {
            return error;
        }
    }
}
