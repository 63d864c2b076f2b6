/* Stand-in for the JSR-172 runtime: a type made of a sequence of elements. */
package javax.microedition.xml.rpc;

public class ComplexType extends Type {

	public Element[] elements;
}
