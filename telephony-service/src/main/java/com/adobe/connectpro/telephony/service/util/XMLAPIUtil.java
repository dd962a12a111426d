/*
 * Builds a JDOM "results" element holding one "status" child whose "code" attribute is always set,
 * while "subcode" and "param" are added only when non-null; the shorter overloads pass null for
 * the arguments they omit.
 */
package com.adobe.connectpro.telephony.service.util;

import org.jdom.Element;

/**
 * Utility class for creating XML API responses.
 *
 */
public class XMLAPIUtil {
	/**
	 * All methods are static, so the private constructor keeps the class from being instantiated.
	 */
	private XMLAPIUtil() {

	}

	public static Element createBlankResponse(String code) {
		return createBlankResponse(code, null, null);
	}

	public static Element createBlankResponse(String code, String subcode) {
		return createBlankResponse(code, subcode, null);
	}

	public static Element createBlankResponse(String code, String subcode, String param) {
		Element resultsElement = new Element("results");
		Element statusElement = new Element("status");

		resultsElement.addContent(statusElement);
		statusElement.setAttribute("code", code);

		// A null subcode leaves the attribute out entirely instead of writing an empty one.
		if (subcode != null) {
			statusElement.setAttribute("subcode", subcode);
		}

		if (param != null) {
			statusElement.setAttribute("param", param);
		}

		return resultsElement;
	}
}
