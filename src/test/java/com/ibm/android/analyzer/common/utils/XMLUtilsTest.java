/*
 * Checks the XML helpers from end to end: JAXB serialization in compact and indented form, parsing
 * a string into a DOM, rendering one node with the ranges of chosen attributes, XPath lookups,
 * typed attribute reads, the parent search, element removal, and writing a document as XML or
 * HTML. The parse test shares one document and edits it last, so the earlier queries see it whole.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.analyzer.common.Range;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLUtilsTest {

    /**
     * A JAXB-mapped class whose default values need escaping: an ampersand in the attribute and
     * angle brackets in the element.
     */
    @XmlRootElement
    public static class Item {
        @XmlAttribute
        public String name = "a&b";
        @XmlElement
        public String value = "<v>";
    }

    @Test
    void serializesJaxbObjects() throws Exception {
        // The false flag gives the compact form with a short declaration and no line breaks, while
        // the one-argument overload indents by four spaces and ends with a line separator.
        assertEquals("<?xml version=\"1.0\" ?><item name=\"a&amp;b\"><value>&lt;v&gt;</value></item>",
                XMLUtils.serializeToXML(new Item(), false));
        assertEquals(String.join(System.lineSeparator(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>",
                "<item name=\"a&amp;b\">", "    <value>&lt;v&gt;</value>", "</item>", ""), XMLUtils.serializeToXML(new Item()));
    }

    @Test
    void parsesQueriesAndEditsDocuments() throws Exception {
        Document doc = XMLUtils.loadFromString("<manifest a=\"b\" x:y=\"z\" on=\"TRUE\" blank=\" \" empty=\"\" xmlns:x=\"u\">"
                + "<app><activity name=\"one\"/><activity name=\"two\"><intent/></activity></app><ads/></manifest>");
        Element root = doc.getDocumentElement();

        // Attributes come out sorted by name, one per line after the first, aligned under it.
        Pair<String, List<Range>> node = XMLUtils.singleXmlNodeToString(root, "a", "on");
        assertEquals("<manifest a=\"b\"\n          blank=\" \"\n          empty=\"\"\n          on=\"TRUE\"\n          x:y=\"z\"\n          xmlns:x=\"u\">", node.getLeft());
        // Each range is start:length in the rendered string for an asked-for attribute: a="b"
        // starts at 10 after "<manifest " and is 5 long, and on="TRUE" starts at 16+20+19+10=65,
        // past three earlier lines and its indent, and is 9 long.
        assertEquals("10:5,65:9", node.getRight().stream().map(r -> r.getStart() + ":" + r.getLength()).collect(Collectors.joining(",")));
        assertEquals("<activity name=\"one\" />", XMLUtils.singleXmlNodeToString(root.getElementsByTagName("activity").item(0)));

        List<Element> activities = XMLUtils.getElementsByXPath(doc, "//activity");
        assertEquals(2, activities.size());
        assertEquals("two", XMLUtils.getFirstElementByXPath(root, ".//activity[intent]").getAttribute("name"));
        // An invalid expression yields an empty list or null rather than an exception.
        assertTrue(XMLUtils.getElementsByXPath(doc, "//[").isEmpty());
        assertNull(XMLUtils.getFirstElementByXPath(root, "//["));
        assertNull(XMLUtils.getFirstElementByXPath(root, "//service"));

        // "TRUE" reads as true ignoring case, a blank or a missing value gives the default true
        // here, and other text such as "b" reads as false even with a true default.
        assertTrue(XMLUtils.getBooleanAttribute(root, "on", false));
        assertTrue(XMLUtils.getBooleanAttribute(root, "blank", true));
        assertTrue(XMLUtils.getBooleanAttribute(root, "missing", true));
        assertFalse(XMLUtils.getBooleanAttribute(root, "a", true));
        assertEquals("z", XMLUtils.getStringAttribute(root, "x:y", "d"));
        // An empty attribute is returned as it is, and only a missing one takes the default.
        assertEquals("", XMLUtils.getStringAttribute(root, "empty", "d"));
        assertEquals("d", XMLUtils.getStringAttribute(root, "missing", "d"));

        Element intent = (Element) doc.getElementsByTagName("intent").item(0);
        // The parent search compares names ignoring case.
        assertEquals("app", XMLUtils.getClosestParent(intent, "APP").getNodeName());
        assertNull(XMLUtils.getClosestParent(intent, "service"));
        assertEquals("<activity name=\"two\"><intent/></activity>", XMLUtils.elementToString(activities.get(1)));

        // Removing both activities leaves app empty, and the XML output is indented by two spaces.
        XMLUtils.excludeElementsByPattern(doc, "//activity");
        StringWriter xml = new StringWriter();
        XMLUtils.transformDocument(doc, new StreamResult(xml));
        assertTrue(xml.toString().endsWith(String.join(System.lineSeparator(),
                "<app/>", "  <ads/>", "</manifest>", "")), xml.toString());
        StringWriter html = new StringWriter();
        // The true flag gives HTML output, where br is written without a closing slash.
        XMLUtils.transformDocument(XMLUtils.loadFromString("<p>a<br/></p>"), new StreamResult(html), true);
        assertEquals(String.join(System.lineSeparator(), "<p>", "  a", "  <br>", "</p>", ""), html.toString());
    }

    @Test
    void utcDateKeepsTheInstantInUtc() {
        // Epoch zero comes out as midnight with milliseconds and a Z zone.
        XMLGregorianCalendar date = XMLUtils.utcDate(new Date(0));
        assertEquals("1970-01-01T00:00:00.000Z", date.toXMLFormat());
    }
}
