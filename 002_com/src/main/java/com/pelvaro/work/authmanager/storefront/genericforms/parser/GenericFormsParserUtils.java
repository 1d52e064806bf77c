/*
 * Both checks return false for any parser, null included, without reading the parser passed in.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.parser;

import com.pelvaro.auth.genericforms.GenericFormsParser;

public class GenericFormsParserUtils {

	public static boolean containsPasscode(GenericFormsParser genericFormParser) {
        return false;
	}

	public static boolean containsPassword(GenericFormsParser genericFormParser) {
		return false;
	}
}
