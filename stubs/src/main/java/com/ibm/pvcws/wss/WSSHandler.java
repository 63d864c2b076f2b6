/*
 * Stand-in for the WS-Security message handler of the JSR-172 runtime. The ext config
 * (com.ibm.pvcws.wss.config.ext, "bundle::path") names the token to send, the bnd config the
 * callback handler that supplies it; a config path without a bundle is read from the ext
 * config's bundle. A UsernameToken is added to the envelope's header.
 */
package com.ibm.pvcws.wss;

import java.io.InputStream;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.microedition.xml.rpc.Operation;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WSSHandler implements BiConsumer<Document, Map<String, String>> {

	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public void accept(Document envelope, Map<String, String> properties) {
		String ext = properties.get("com.ibm.pvcws.wss.config.ext");
		Bundle bundle = Platform.getBundle(ext.substring(0, ext.indexOf("::")));
		Document extConfig = readConfig(bundle, ext);
		if (!"UsernameToken".equals(attribute(extConfig, "securityToken", "type"))) {
			return;
		}
		Document bndConfig = readConfig(bundle, properties.get("com.ibm.pvcws.wss.config.bnd"));
		NameCallback name = new NameCallback("username");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			CallbackHandler handler = (CallbackHandler) bundle.loadClass(attribute(bndConfig, "callbackHandler",
					"className")).getDeclaredConstructor().newInstance();
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new JAXRPCException(e.getMessage(), e);
		}

		Node header = envelope.getElementsByTagNameNS(Operation.SOAP_NS, "Header").item(0);
		Node token = header.appendChild(envelope.createElementNS(WSSE_NS, "wsse:Security"))
				.appendChild(envelope.createElementNS(WSSE_NS, "wsse:UsernameToken"));
		token.appendChild(envelope.createElementNS(WSSE_NS, "wsse:Username")).setTextContent(name.getName());
		char[] secret = password.getPassword();
		token.appendChild(envelope.createElementNS(WSSE_NS, "wsse:Password"))
				.setTextContent(secret == null ? "" : new String(secret));
	}

	private static Document readConfig(Bundle defaultBundle, String config) {
		int split = config.indexOf("::");
		Bundle bundle = split < 0 ? defaultBundle : Platform.getBundle(config.substring(0, split));
		try (InputStream in = bundle.getEntry(config.substring(split < 0 ? 0 : split + 2)).openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new JAXRPCException("WS-Security config not read: " + config, e);
		}
	}

	private static String attribute(Document config, String element, String attribute) {
		Node node = config.getElementsByTagName(element).item(0);
		return node == null ? null : ((org.w3c.dom.Element) node).getAttribute(attribute);
	}
}
