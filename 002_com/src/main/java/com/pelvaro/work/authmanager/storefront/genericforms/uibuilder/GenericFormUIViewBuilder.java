/*
 * Holds one shared string constant, DefaultButtonValue, set to "1".
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

public class GenericFormUIViewBuilder {
/*
 * Constants
 */
	public final static String DefaultButtonValue = "1";
}
