package com.adobe.connectpro.telephony.service.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * The utility methods functions for caching the XPath for reuse
 */

public class XPathUtil {

    /**
     * Compiled expressions are keyed by their text and shared across threads. Access is guarded by
     * synchronizing on the map, and entries are never removed.
     */
    private static Map<String, XPath> expressionMap = new HashMap<String, XPath>();
    private static Logger logger = Logger.getLogger(XPathUtil.class.getName());

    private XPathUtil() {};

    /**
     * Returns the string value of the result of evaluating this XPath expression as applied to
     * the specified Element.
     *
     * @param searchRootElement The Element to apply this XPath expression to.
     * @param xPathExpression the expression from which to obtain XPath for further processing
     * @return a string containing the value of this XPath expression as computed on the specified Object.
     */
    public static String getXPathValue(Element searchRootElement, String xPathExpression) {
        XPath xPath = null;
        try {
            synchronized (expressionMap) {
                xPath = expressionMap.get(xPathExpression);
                if (xPath == null) {
                    xPath = XPath.newInstance(xPathExpression);
                    expressionMap.put(xPathExpression, xPath);
                }
            }

            return xPath.valueOf(searchRootElement);
        } catch (JDOMException e) {
            // An expression that fails to compile is never cached, so it is retried and logged on
            // every call. Callers receive null.
            logger.warn("Exception while instantiating xPath, expression: " + xPathExpression , e);
            return null;
        }
    }

}
