package com.ibm.android.analyzer.common.utils;

import com.ibm.analyzer.common.Range;
import com.ibm.android.analyzer.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides helper methods for XML manipulation.
 */
public class XMLUtils {
	private static final String TAG = XMLUtils.class.getSimpleName();

	// Typical XPath selectors
	public static String ALL_SELECTOR = "//";
	public static String DESCENDANTS_SELECTOR = ".//";

	/**
	 * Serializes an object to a formatted XML string using JAXB, writing
	 * through a sanitizing stream writer.
	 *
	 * @param object
	 *            to convert to a string
	 * @return the converted string
	 */
	public static String serializeToXML(Object object)
			throws UnsupportedEncodingException, TransformerException, JAXBException, XMLStreamException {
		return serializeToXML(object, true);
	}

	/**
	 * Serializes an object to an XML string using JAXB, writing through a
	 * sanitizing stream writer.
	 * 
	 * @param object
	 *            to convert to a string
	 * @param format
	 *            whether or not to format (pretty print) the XML
	 * @return the converted string
	 */
	public static String serializeToXML(Object object, boolean format)
			throws TransformerException, JAXBException, XMLStreamException, UnsupportedEncodingException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The sanitizing wrapper sits between JAXB and the real writer, so every piece of
		// marshalled text passes through it.
		XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(byteArrayOutputStream, StringUtils.UTF8.name());
		SanitizedXmlStreamWriter sanitizedXmlStreamWriter = new SanitizedXmlStreamWriter(xmlStreamWriter);

		JAXBContext jaxbContext = JAXBContext.newInstance(object.getClass());
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		jaxbMarshaller.marshal(object, sanitizedXmlStreamWriter);

		if (format) {
			// The formatting pass reparses the bytes, so any output the parser rejects fails here
			// and not during marshalling.
			return formatXML(byteArrayOutputStream);
		} else {
			return byteArrayOutputStream.toString(StringUtils.UTF8.name());
		}
	}

	private static String formatXML(ByteArrayOutputStream byteArrayOutputStream) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// STANDALONE="yes" adds standalone="yes" to the XML declaration of the formatted output
		// only; unformatted output has no such attribute.
		transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.ENCODING, StringUtils.UTF8.name());
		StreamResult result = new StreamResult(new StringWriter());

		Source source = new StreamSource(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));

		transformer.transform(source, result);
		return result.getWriter().toString();
	}

	public static Document loadFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		InputSource inputSource = new InputSource(new StringReader(xml));

		return getDocumentBuilder().parse(inputSource);
	}

	public static void transformDocument(Document doc, Result result) throws TransformerException {
		transformDocument(doc, result, false);
	}

	public static void transformDocument(Document doc, Result result, boolean outputAsHtml)
			throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		if (outputAsHtml) {
			transformer.setOutputProperty(OutputKeys.METHOD, "html");
		}
		transformer.transform(new DOMSource(doc), result);
	}

	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		dbFactory.setNamespaceAware(true);
		// Namespace awareness is switched on and then the namespaces feature is set off; the
		// feature set last decides the parser's behaviour, so prefixed names stay literal node
		// names.
		dbFactory.setFeature("http://xml.org/sax/features/namespaces", false);
		dbFactory.setFeature("http://xml.org/sax/features/validation", false);
		// Turning off DTD loading and external entities means a DOCTYPE in the input pulls in no
		// outside files.
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbFactory.newDocumentBuilder();
	}

	public static String singleXmlNodeToString(Node xmlNode) {
		// With no attributes of interest the range list is always empty, so only the text is
		// returned.
		return singleXmlNodeToString(xmlNode, new String[0]).getLeft();
	}

	/**
	 * Converts a Node into a nicely formatted String.
	 * 
	 * @param xmlNode
	 *            the Node to convert.
	 * @param interestingAttributes
	 *            list the Node's attributes that we are interested in tracking
	 *            ranges for.
	 * @return the Node's String representation and the ranges of the
	 *         interesting attributes within it.
	 */
	public static Pair<String, List<Range>> singleXmlNodeToString(Node xmlNode, String... interestingAttributes) {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(xmlNode.getNodeName());
		sb.append(" ");

		// Indents following attributes to line up after "<name ". For "<manifest " the indent is
		// 10 spaces.
		String indent = org.apache.commons.lang3.StringUtils.repeat(" ", sb.length());
		List<String> interestingAttrsList = Arrays.asList(interestingAttributes);
		List<Range> ranges = new ArrayList<Range>();

		NamedNodeMap attributes = xmlNode.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (i > 0) {
				sb.append("\n");
				sb.append(indent);
			}

			Node attr = attributes.item(i);

			// Ranges are offsets into the returned string, counted from the first character of the
			// attribute name, so the name, the quotes and the escaped value all fall inside the
			// range.
			int start = sb.length();

			sb.append(attr.getNodeName());
			sb.append("=\"");
			sb.append(StringEscapeUtils.escapeXml10(attr.getNodeValue()));
			sb.append("\"");

			int end = sb.length();

			if (interestingAttributes != null) {
				if (interestingAttrsList.contains(attr.getNodeName())) {
					// The Range holds the start offset and the length. For a="b" at offset 10 it
					// is (10, 5).
					ranges.add(new Range(start, end - start));
				}
			}
		}

		// Only an opening tag is produced, never the children or a closing tag; a node with
		// children ends with ">" and one without ends with " />".
		if (xmlNode.hasChildNodes()) {
			sb.append(">");
		} else {
			sb.append(" />");
		}

		return Pair.of(sb.toString(), ranges);
	}

	/**
	 * Finds the Elements within the entire document matching the XPath query.
	 */
	public static List<Element> getElementsByXPath(Document doc, String xpath) {
		return getElementsByXPath(doc.getDocumentElement(), xpath);
	}

	/**
	 * Finds Elements within this element matching the XPath query
	 */
	public static List<Element> getElementsByXPath(Element element, String xpath) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes;
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			nodes = (NodeList) xPath.evaluate(xpath, element, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "Error in XPath expression: " + xpath, e);
			return elements;
		}

		for (int i = 0; i < nodes.getLength(); i++) {
			// Assumes every node the query matches is an element; an expression that selects
			// attributes or text throws ClassCastException.
			Element e = (Element) nodes.item(i);
			elements.add(e);
		}

		return elements;
	}

	public static Element getFirstElementByXPath(Element element, String xpath) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// Evaluates to null when nothing matches; a match that is not an element throws
			// ClassCastException.
			return (Element) xPath.evaluate(xpath, element, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "Error in XPath expression: " + xpath, e);
			return null;
		}
	}

	/**
	 * Helper method to convert a java.util.Date to the UTC version of the
	 * equivalent XMLGregorianCalendar, suitable for use with JAXB.
	 */
	public static XMLGregorianCalendar utcDate(Date date) {
		try {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			// The time zone is set after setTime, so the instant stays the same and only the field
			// values move to UTC.
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException e) {
			// Callers get null instead of an exception when no DatatypeFactory can be created.
			return null;
		}
	}

	/**
	 * Removes from a DOM all nodes that match a given pattern.
	 *
	 * @param dom
	 *            the DOM to modify.
	 * @param excludedPattern
	 *            The XPath pattern of the nodes to remove.
	 */
	public static void excludeElementsByPattern(Document dom, String excludedPattern) {
		List<Element> excludedElements = getElementsByXPath(dom, excludedPattern);
		for (Element element : excludedElements) {
			Node parentNode = element.getParentNode();
			// Matches are gathered in full before any removal. If an ancestor and its descendant
			// both match, the descendant is removed from the detached subtree and this does not
			// fail.
			parentNode.removeChild(element);
		}
	}

	/**
	 * Retrieves an Element boolean attribute value, or returns a given default
	 * value if no attribute with that name exists or it is blank.
	 *
	 * @param element
	 *            The Element whose attribute to retrieve.
	 * @param attributeName
	 *            The name of the attribute to retrieve.
	 * @param defaultValue
	 *            If the attribute is not set, its default value.
	 * @return the attribute value, or the defaultValue.
	 */
	public static boolean getBooleanAttribute(Element element, String attributeName, boolean defaultValue) {
		String attributeValue = element.getAttribute(attributeName);
		// getAttribute returns an empty string when the attribute is missing, so a missing and a
		// blank value both give the default. Any value other than a case-insensitive "true" gives
		// false.
		if (StringUtils.isNullOrWhitespace(attributeValue))
			return defaultValue;
		else
			return Boolean.parseBoolean(attributeValue);
	}

	/**
	 * Retrieves an Element String attribute value, or returns a given default
	 * value if no attribute with that name exists.
	 *
	 * @param element
	 *            The Element whose attribute to retrieve.
	 * @param attributeName
	 *            The name of the attribute to retrieve.
	 * @param defaultValue
	 *            If the attribute is not set, its default value.
	 * @return the attribute value, or the defaultValue.
	 */
	public static String getStringAttribute(Element element, String attributeName, String defaultValue) {
		String attributeValue = element.getAttribute(attributeName);
		// hasAttribute lets an attribute present with an empty value return "" and not the
		// default.
		if (attributeValue == null || !element.hasAttribute(attributeName))
			return defaultValue;
		else
			return attributeValue;
	}

	/**
	 * Retrieves the closest parent matching a given name.
	 *
	 * @param element
	 *            the Element to start from.
	 * @param parentNodeName
	 *            the name of the parent node. Case insensitive.
	 * @return the closest parent, or null if no matching parent was found.
	 */
	public static Element getClosestParent(Element element, String parentNodeName) {
		Node parent = element.getParentNode();
		while (parent != null) {
			// The comparison is on the full node name, including any prefix, since the parser
			// treats namespaces as plain text.
			if (parent.getNodeName().equalsIgnoreCase(parentNodeName))
				return (Element) parent;
			parent = parent.getParentNode();
		}

		return null;
	}

	/**
	 * Converts an XML element (including all its child elements) to a printable
	 * string.
	 *
	 * @param element
	 *            the Element to print.
	 * @return a string representation of the Element, or an empty string on
	 *         failure.
	 */
	public static String elementToString(Element element) {
		try {
			StreamResult xmlOutput = new StreamResult(new StringWriter());
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), xmlOutput);
			return xmlOutput.getWriter().toString();
		} catch (Exception e) {
			return "";
		}
	}
}
