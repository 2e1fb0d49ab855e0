/*
 * Static DOM helpers for map documents: writing attributes that never receive null, filtering
 * child nodes down to elements, selecting children by tag name, checking an SRID, and removing
 * whitespace-only text nodes once an element is built.
 */
package app.layer.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图文档XML的读写工具
 */
public class XmlUtils {

    /**
     * 写属性，空值写为空串
     */
    public static void setAttribute(Element element, String name, String value) {
        element.setAttribute(name, value == null ? "" : value);
    }

    public static boolean isElement(Node node) {
        // Rejects null, text, comment and every other non-element node.
        return node != null && node.getNodeType() == Node.ELEMENT_NODE;
    }

    /**
     * @return 节点的全部子元素，按文档顺序；节点为空时返回空列表
     */
    public static List<Element> getChildElements(Node node) {
        List<Element> list = new ArrayList<>();
        if (node == null) {
            return list;
        }
        NodeList children = node.getChildNodes();
        // Direct children only; deeper descendants are not visited.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (isElement(child)) {
                list.add((Element) child);
            }
        }
        return list;
    }

    /**
     * @return 指定标签名的子元素
     */
    public static List<Element> getChildren(Element element, String tagName) {
        List<Element> list = new ArrayList<>();
        for (Element child : getChildElements(element)) {
            // getTagName is compared exactly, case included, so a prefixed name must be given with
            // its prefix.
            if (child.getTagName().equals(tagName)) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * @return 指定标签名的第一个子元素，没有时返回null
     */
    public static Element getChild(Element element, String tagName) {
        // Returns the first match in document order.
        for (Element child : getChildElements(element)) {
            if (child.getTagName().equals(tagName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * 坐标系号为正数时有效
     */
    public static boolean isValidSrid(int srid) {
        // Zero and negative values are invalid.
        return srid > 0;
    }

    /**
     * 元素写完后去掉其中只含空白的文本节点
     */
    public static void finishElement(Element element) {
        NodeList children = element.getChildNodes();
        // Walks backwards because the NodeList is live; removing while moving forwards would shift
        // the later nodes and skip some.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            // Text nodes with any non-blank character are kept, and comments and CDATA sections
            // are left alone.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                element.removeChild(child);
            }
        }
    }
}
