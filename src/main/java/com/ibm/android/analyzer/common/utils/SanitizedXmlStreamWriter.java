/*
 * Wraps another XMLStreamWriter and forwards every call to it. Before text reaches the wrapped
 * writer, each character listed in CHARS_ARRAY is replaced with U+FFFD in attribute values,
 * character data and CDATA sections. Element names, namespaces, comments, DTDs, entity references
 * and processing instructions pass through unchanged. Apart from the static character set, the
 * wrapped writer is the only state, so flush, close and namespace calls act on it directly.
 */
package com.ibm.android.analyzer.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SanitizedXmlStreamWriter implements XMLStreamWriter {

	protected XMLStreamWriter streamWriter;
	
	/**
	 * The Unicode replacement character. Each listed char is swapped for exactly one char, so
	 * string length and positions stay the same.
	 */
	private static char REPLACEMENT = '\uFFFD';
	
	private static final Character[] CHARS_ARRAY = {
	};
	
	/**
	 * Built once from CHARS_ARRAY so that each character check is a single set lookup.
	 */
	private static Set<Character> illegalChars = new HashSet<>(Arrays.asList(CHARS_ARRAY));
	
	private String escapeString(String string){
		char[] escaped = null;
		for(int i = 0; i < string.length(); i++){
			if(!isValidChar(string.charAt(i))){
				if(escaped == null){
					escaped = string.toCharArray();
				}
				escaped[i] = REPLACEMENT;
			}
		}
		return escaped==null?string:new String(escaped);
	}
	
	/**
	 * The char from charAt is boxed to a Character to match the Set<Character> lookup.
	 */
	private boolean isValidChar(Character character) {
		return !illegalChars.contains(character);
	}
	
	public SanitizedXmlStreamWriter(XMLStreamWriter streamWriter){
		this.streamWriter = streamWriter;
	}
	
	@Override
	public void close() throws XMLStreamException {
		streamWriter.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		streamWriter.flush();
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return streamWriter.getNamespaceContext();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return streamWriter.getPrefix(uri);
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return streamWriter.getProperty(name);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		streamWriter.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context)
			throws XMLStreamException {
		streamWriter.setNamespaceContext(context);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		streamWriter.setPrefix(prefix, uri);
	}

	@Override
	public void writeAttribute(String localName, String value)
			throws XMLStreamException {
		streamWriter.writeAttribute(localName, escapeString(value));
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value)
			throws XMLStreamException {
		streamWriter.writeAttribute(namespaceURI, localName, escapeString(value));
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName,
			String value) throws XMLStreamException {
		streamWriter.writeAttribute(prefix, namespaceURI, localName, escapeString(value));
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		streamWriter.writeCData(escapeString(data));
	}

	@Override
	public void writeCharacters(String data) throws XMLStreamException {
		streamWriter.writeCharacters(escapeString(data));
	}

	@Override
	public void writeCharacters(char[] text, int start, int len)
			throws XMLStreamException {	
		// The slice is copied into a String so it can be sanitized, and the wrapped writer
		// receives that cleaned copy instead of the caller's array.
		streamWriter.writeCharacters(escapeString(new String(text, start, len)));
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		streamWriter.writeComment(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		streamWriter.writeDTD(dtd);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		streamWriter.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		streamWriter.writeEmptyElement(localName);
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName)
			throws XMLStreamException {
		streamWriter.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI)
			throws XMLStreamException {
		streamWriter.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		streamWriter.writeEndDocument();
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		streamWriter.writeEndElement();
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		streamWriter.writeEntityRef(name);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI)
			throws XMLStreamException {
		streamWriter.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeProcessingInstruction(String target)
			throws XMLStreamException {
		streamWriter.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data)
			throws XMLStreamException {
		streamWriter.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		streamWriter.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		streamWriter.writeStartDocument(version);
	}

	@Override
	public void writeStartDocument(String encoding, String version)
			throws XMLStreamException {
		streamWriter.writeStartDocument(encoding, version);
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		streamWriter.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName)
			throws XMLStreamException {
		streamWriter.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI)
			throws XMLStreamException {
		streamWriter.writeStartElement(prefix, localName, namespaceURI);
	}

}
