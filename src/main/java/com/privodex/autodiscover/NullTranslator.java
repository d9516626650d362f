/*
 * An identity translator: translate hands back the name it was given.
 */
package com.privodex.autodiscover;

public class NullTranslator implements InterfaceNameTranslator {
	
	@Override
	public String translate(String name) {
		return name;
	}
}
