package nl.brivilio.json;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns an XML text into an MBJSONObject. Each element's qualified name (prefix included, e.g.
 * "soap:Envelope") is a key; an element with child elements becomes a nested MBJSONObject, one
 * without them its trimmed text as a String. Sibling elements with the same name are gathered in
 * an MBJSONArray. Attributes are not kept.
 */
public class XmlToJsonConverter {

    public static MBJSONObject convert(String xml) throws MBJSONException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            MBJSONObject result = new MBJSONObject();
            result.put(root.getNodeName(), convertElement(root));
            return result;
        } catch (Exception e) {
            throw new MBJSONException("could not convert xml", e);
        }
    }

    private static Object convertElement(Element element) throws JSONException {
        MBJSONObject object = null;
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (object == null) {
                object = new MBJSONObject();
            }

            String key = child.getNodeName();
            Object value = convertElement((Element) child);
            Object existing = object.opt(key);

            if (existing == null) {
                object.put(key, value);
            } else if (existing instanceof MBJSONArray) {
                ((MBJSONArray) existing).put(value);
            } else {
                MBJSONArray array = new MBJSONArray();
                array.put(existing);
                array.put(value);
                object.put(key, array);
            }
        }

        if (object == null) {
            return element.getTextContent().trim();
        }

        return object;
    }
}
