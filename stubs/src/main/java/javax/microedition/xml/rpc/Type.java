/* Stand-in for the JSR-172 runtime: the XML type of an element. */
package javax.microedition.xml.rpc;

public class Type {

	/**
	 * Only STRING and LONG exist in this stub; the JSR-172 Type also has BOOLEAN, BYTE, DOUBLE,
	 * FLOAT, INT and SHORT.
	 */
	public static final Type STRING = new Type();
	public static final Type LONG = new Type();

	Type() {
	}
}
