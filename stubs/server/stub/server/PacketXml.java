// Stand-in for the company's servers, used by the tests: the reading of the app's packets; not the real servers.
package stub.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The command of one packet from the app: in {@code <XML><VER/><USER><LOGIN .../></USER></XML>}
 * the group is USER and the command LOGIN with its attributes. Packets without the XML wrapper
 * ({@code <USER>...</USER>}) are read the same way.
 */
final class PacketXml {
    final String group;
    final String tag;
    final Map<String, String> attributes;
    final Element element;

    private PacketXml(String group, Element element) {
        this.group = group;
        this.element = element;
        this.tag = element.getTagName();
        this.attributes = new LinkedHashMap<String, String>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node n = map.item(i);
            attributes.put(n.getNodeName(), n.getNodeValue());
        }
    }

    static PacketXml parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            Element group = root;
            if ("XML".equals(root.getTagName())) {
                group = null;
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && !"VER".equals(((Element) n).getTagName())) {
                        group = (Element) n;
                        break;
                    }
                }
                if (group == null) return null;
            }
            for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) return new PacketXml(group.getTagName(), (Element) n);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
