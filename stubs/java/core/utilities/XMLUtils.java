/*
 * Replacement for the maker's utility library, which cannot be had: only the members that the
 * speech server calls.
 */
package core.utilities;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML file parsing and XPath look-ups.
 */
public class XMLUtils
{
   public static Document parseXmlFile(String path) throws Exception
   {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(path));
   }

   /** @return The first node matching the XPath expression, or null */
   public static Node extractNode(Document document, String xpath) throws Exception
   {
      return (Node)XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
   }

   /** @return The attribute's value, or null when the node has no such attribute */
   public static String getAttributeValue(Node node, String attribute)
   {
      if(!(node instanceof Element) || !((Element)node).hasAttribute(attribute))
      {
         return null;
      }
      return ((Element)node).getAttribute(attribute);
   }
}
