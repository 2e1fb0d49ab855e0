/*
 * Rewrites a map document in place: it parses the XML file, sets the text of every "file"
 * parameter found inside a DataSource element to the given name, and writes the whole tree back
 * over the same path as UTF-8.
 */
package com.tornelor.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * 地图文档(.mzmap)的修改
 */
public class MzMapUtils {

    /**
     * 把地图文档中各图层数据源的 file 参数改为 dataName(数据文件名)
     */
    public static void updateDataName(String mzmapPath, String dataName) throws Exception {
        File file = new File(mzmapPath);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // getElementsByTagName searches all descendants at any depth, not only direct children, so
        // DataSource elements nested anywhere below the root are found.
        NodeList dataSources = document.getDocumentElement().getElementsByTagName("DataSource");
        for (int i = 0; i < dataSources.getLength(); i++) {
            NodeList parameters = ((Element) dataSources.item(i)).getElementsByTagName("Parameter");
            for (int j = 0; j < parameters.getLength(); j++) {
                Element parameter = (Element) parameters.item(j);
                // The match ignores case, so name="File" also qualifies, and a Parameter without a
                // name attribute never matches.
                if ("file".equalsIgnoreCase(parameter.getAttribute("name"))) {
                    // setTextContent drops any child nodes of the parameter and leaves one text
                    // node.
                    parameter.setTextContent(dataName);
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
