/*
 * Holds one element's name, a type flag meant to hold SIMPLE_TYPE (0) or COMPLEX_TYPE (1), and
 * untyped lists of child Element and Attr nodes.
 */
package cs.arizona.util;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ElementDetails {
	public static int SIMPLE_TYPE = 0;
	public static int COMPLEX_TYPE = 1;
	private String elementName;
	private int elementType;
	private ArrayList childElements;
	private ArrayList attributes;
	public ArrayList getAttributes() {
		return attributes;
	}
	public void setAttributes(ArrayList attributes) {
		this.attributes = attributes;
	}
	/**
	 * The attribute list starts null, so setAttributes must supply a list before this is called,
	 * or it throws NullPointerException.
	 */
	public void addAttribute(Attr attr) {
		this.attributes.add(attr);
	}
	/**
	 * Child list has the same rule: call setChildElements first.
	 */
	public void addChildElement(Element element) {
		this.childElements.add(element);
	}
	public ArrayList getChildElements() {
		return childElements;
	}
	public void setChildElements(ArrayList childElements) {
		this.childElements = childElements;
	}
	public String getElementName() {
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public int getElementType() {
		return elementType;
	}
	public void setElementType(int elementType) {
		this.elementType = elementType;
	}
	
	
}
