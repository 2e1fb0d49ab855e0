/*
 * Holds where a layer's data lives (a file path, a type string and a table name) and converts it
 * to and from a list of <Parameter name="..."> XML elements. DataSourceReader fills a fresh
 * instance from an element's children. DataSourceWriter appends three Parameter children to a
 * given parent. LayerConfig uses both for its <DataSource> tag.
 */
package app.layer.config;

import app.layer.util.XmlUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSourceConfig implements Cloneable {
    String file;
    String table;
    String type;

    /**
     * Arguments come as file, type, table, unlike the field order.
     */
    public DataSourceConfig(String file, String type, String table) {
        this.file = file;
        this.table = table;
        this.type = type;
    }

    public String getFile() {
        return file;
    }

    /**
     * 数据源的连接信息就是数据文件本身
     */
    public DataSourceConfig getConnection() {
        // Returns this same instance, so changes made through it alter this config.
        return this;
    }

    public String getTable() {
        return table;
    }

    @Override
    protected DataSourceConfig clone() throws CloneNotSupportedException {
        // A shallow Object.clone suffices since all three fields are Strings, which are immutable.
        return (DataSourceConfig) super.clone();
    }

    public DataSourceConfig() {

    }

    public static class DataSourceReader {
        private Element element;

        public DataSourceReader(Element element) {
            this.element = element;
        }

        /**
         * Parameters with unknown names are ignored, and if a name appears more than once the last
         * one wins. A parameter with no child node reads as null.
         */
        public DataSourceConfig read() {
            List<Element> parameters = XmlUtils.getChildElements(element);
            DataSourceConfig config = new DataSourceConfig();

            for (Element parameterElement : parameters) {
                // Only the first child node's value is read; an element with no children yields
                // null.
                String value = parameterElement.getFirstChild() == null ? null : parameterElement.getFirstChild().getNodeValue();
                // A missing name attribute reads as an empty string, which matches no case, so the
                // element is skipped.
                String key = parameterElement.getAttribute("name");
                switch (key) {
                    case "file":
                        config.file = value;
                        break;
                    case "type":
                        config.type = value;
                        break;
                    case "table":
                        config.table = value;
                        break;
                }
            }

            return config;
        }
    }

    public static class DataSourceWriter {
        private DataSourceConfig dataSource;
        public DataSourceWriter(DataSourceConfig dataSource) {
            this.dataSource = dataSource;
        }

        public Element write(Element parent) {
            Document document = parent.getOwnerDocument();

            // <Parameter name="file">
            Element fileElem = (Element) parent.appendChild(document.createElement("Parameter"));
            fileElem.setAttribute("name", "file");
            // setTextContent with null or an empty string leaves the element childless, so such a
            // value reads back through DataSourceReader as null.
            fileElem.setTextContent(dataSource.file);

            // <Parameter name="type">
            Element typeElem = (Element) parent.appendChild(document.createElement("Parameter"));
            typeElem.setAttribute("name", "type");
            typeElem.setTextContent(dataSource.type);

            // <Parameter name="table">
            Element tableElem = (Element) parent.appendChild(document.createElement("Parameter"));
            tableElem.setAttribute("name", "table");
            tableElem.setTextContent(dataSource.table);

            return parent;
        }
    }
}
