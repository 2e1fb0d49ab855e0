/*
 * Holds a data source's type, name, key and datasource strings and moves them between DOM elements
 * and objects. DataSourceWriter copies the four fields onto attributes of a given element.
 * DataSourceParser reads them back, either from its element alone or from each of its child
 * elements, and keeps only entries whose name is non-empty. The parser reads attributes through
 * its element field, which parseDataSources repoints at each child in turn.
 */
package app.layer.config;

import android.text.TextUtils;

import app.layer.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DataSource implements Cloneable {

    /**
     * Package-private so the nested writer and parser can read and set them directly.
     */
    String type;
    String name;
    String key;
    String datasource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataSource clone() throws CloneNotSupportedException {
        // A shallow copy is all this needs, since the only state is four strings.
        return (DataSource) super.clone();
    }

    public static class DataSourceWriter {

        private DataSource dataSource;

        public DataSourceWriter(DataSource dataSource) {
            super();
            this.dataSource = dataSource;
        }

        /**
         * Writes all four fields under their own names, so DataSourceParser can read the element
         * back.
         */
        public Element fillElement(Element element) {
            XmlUtils.setAttribute(element, "type", dataSource.type);
            XmlUtils.setAttribute(element, "name", dataSource.name);
            XmlUtils.setAttribute(element, "key", dataSource.key);
            XmlUtils.setAttribute(element, "datasource", dataSource.datasource);
            return element;
        }

    }

    public static class DataSourceParser {

        private Element element;

        public DataSourceParser(Element element) {
            super();
            this.element = element;
        }

        // 无子元素时读取元素自身的属性，否则逐个读取子元素
        public List<DataSource> parseDataSources() {
            List<DataSource> dataSources = new ArrayList<>();
            List<Element> elements = XmlUtils.getChildElements(element);
            if (elements.size() <= 0) {
                DataSource dataSource = new DataSource();
                parseFields(dataSource);
                // An entry with no name attribute, or an empty one, is dropped rather than
                // returned.
                if (!TextUtils.isEmpty(dataSource.name)) {
                    dataSources.add(dataSource);
                }
            } else {
                for (Element ele : elements) {
                    // parseFields reads from the element field, so it is pointed at each child
                    // here. It stays on the last child afterwards, and a second call would read
                    // that child's children.
                    element = ele;
                    DataSource dataSource = new DataSource();
                    parseFields(dataSource);
                    if (!TextUtils.isEmpty(dataSource.name)) {
                        dataSources.add(dataSource);
                    }
                }
            }
            return dataSources;
        }

        private void parseFields(DataSource dataSource) {
            dataSource.type = getAttributeOrEmpty("type");
            dataSource.name = getAttributeOrEmpty("name");
            dataSource.key = getAttributeOrEmpty("key");
            dataSource.datasource = getAttributeOrEmpty("datasource");
        }

        /**
         * Gives "" for a missing attribute, so each field is set and never null.
         */
        private String getAttributeOrEmpty(String name) {
            return element.hasAttribute(name) ? element.getAttribute(name) : "";
        }

    }
}
