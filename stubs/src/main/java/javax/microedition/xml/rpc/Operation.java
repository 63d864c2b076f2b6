/*
 * Stand-in for the JSR-172 runtime: one SOAP 1.1 document/literal call. The input is written by
 * the input element (a complex type from an Object[], a repeated element from an array, null as
 * xsi:nil), the handler class named by com.ibm.pvcws.jaxrpc.msg.handler may add to the envelope,
 * and the reply is read back by the output element; a SOAP fault is a JAXRPCException.
 */
package javax.microedition.xml.rpc;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Operation {

	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private final QName name;
	private final Element input;
	private final Element output;
	private final Map<String, String> properties = new HashMap<>();

	private Operation(QName name, Element input, Element output) {
		this.name = name;
		this.input = input;
		this.output = output;
	}

	public static Operation newInstance(QName name, Element input, Element output) {
		return new Operation(name, input, output);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public Object invoke(Object params) throws JAXRPCException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document envelope = factory.newDocumentBuilder().newDocument();
			org.w3c.dom.Element root = (org.w3c.dom.Element) envelope.appendChild(
					envelope.createElementNS(SOAP_NS, "soapenv:Envelope"));
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NS);
			root.appendChild(envelope.createElementNS(SOAP_NS, "soapenv:Header"));
			write(root.appendChild(envelope.createElementNS(SOAP_NS, "soapenv:Body")), input, params);
			String handler = properties.get("com.ibm.pvcws.jaxrpc.msg.handler");
			if (handler != null) {
				((BiConsumer<Document, Map<String, String>>) Class.forName(handler).getDeclaredConstructor()
						.newInstance()).accept(envelope, properties);
			}

			// Only the endpoint address and the handler key are ever read from the properties; the
			// JSR-172 Operation also sends its username and password properties as HTTP Basic
			// authentication, which this stub never does.
			URL endpoint = new URL(properties.get("javax.xml.rpc.service.endpoint.address"));
			HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAPAction here is always the quoted operation name, while the JSR-172 Operation
			// takes it from its SOAPAction use and URI properties.
			conn.setRequestProperty("SOAPAction", "\"" + name.getLocalPart() + "\"");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(envelope),
					new StreamResult(conn.getOutputStream()));
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			org.w3c.dom.Element body = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
			org.w3c.dom.Element fault = child(body, "Fault");
			if (fault != null) {
				throw new JAXRPCException(child(fault, "faultstring").getTextContent());
			}
			return read(child(body, output.name.getLocalPart()), output);
		} catch (JAXRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new JAXRPCException(e);
		}
	}

	private static void write(Node parent, Element element, Object value) {
		if (element.maxOccurs != 1 && value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				writeOne(parent, element, Array.get(value, i));
			}
		} else if (value != null || element.isNillable) {
			writeOne(parent, element, value);
		}
	}

	private static void writeOne(Node parent, Element element, Object value) {
		Document document = parent.getOwnerDocument();
		String namespace = element.name.getNamespaceURI();
		org.w3c.dom.Element node = (org.w3c.dom.Element) parent.appendChild(namespace.isEmpty()
				? document.createElementNS(null, element.name.getLocalPart())
				: document.createElementNS(namespace, "ns:" + element.name.getLocalPart()));
		if (value == null) {
			node.setAttributeNS(XSI_NS, "xsi:nil", "true");
		} else if (element.contentType instanceof ComplexType) {
			Element[] elements = ((ComplexType) element.contentType).elements;
			for (int i = 0; i < elements.length; i++) {
				write(node, elements[i], ((Object[]) value)[i]);
			}
		} else {
			node.setTextContent(value.toString());
		}
	}

	/** The value of one occurrence of the element: an Object[] for a complex type. */
	private static Object read(org.w3c.dom.Element node, Element element) {
		if (node == null || "true".equals(node.getAttributeNS(XSI_NS, "nil"))) {
			return null;
		}
		if (element.contentType instanceof ComplexType) {
			Element[] elements = ((ComplexType) element.contentType).elements;
			Object[] values = new Object[elements.length];
			for (int i = 0; i < elements.length; i++) {
				List<Object> occurrences = new ArrayList<>();
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (elements[i].name.getLocalPart().equals(n.getLocalName())) {
						occurrences.add(read((org.w3c.dom.Element) n, elements[i]));
					}
				}
				values[i] = elements[i].maxOccurs != 1
						? occurrences.toArray(elements[i].contentType == Type.STRING ? new String[0] : new Object[0])
						: occurrences.isEmpty() ? null : occurrences.get(0);
			}
			return values;
		}
		// Only LONG is converted, and any other simple value comes back as its text; the JSR-172
		// runtime gives each of its Types its own Java class.
		return element.contentType == Type.LONG ? (Object) Long.valueOf(node.getTextContent().trim())
				: node.getTextContent();
	}

	private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (localName.equals(n.getLocalName())) {
				return (org.w3c.dom.Element) n;
			}
		}
		return null;
	}
}
