/*
 * Declares one hook that maps an interface name to another string.
 */
package com.privodex.autodiscover;

public interface InterfaceNameTranslator {
	
	public String translate(String name);

}
