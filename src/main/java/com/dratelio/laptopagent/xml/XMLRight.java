/*
 * Wraps a single right string in a bean with a getter, a setter and a text form; it carries no
 * JAXB annotations.
 */
package com.dratelio.laptopagent.xml;

public class XMLRight {
	private String aRight;

	public final String getRight() {
		return this.aRight;
	}

	public final void setRight(String otherRight) {
		this.aRight = otherRight;
	}

	@Override
	public final String toString() {
		return "XMLRight [aRight=" + aRight + "]";
	}
}
