package com.ibm.android.analyzer.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SanitizedXmlStreamWriter implements XMLStreamWriter {

	protected XMLStreamWriter streamWriter;
	
	private static char REPLACEMENT = '\uFFFD';
	
	private static final Character[] CHARS_ARRAY = {
	};
	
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
	public String getPrefix(String arg0) throws XMLStreamException {
		return streamWriter.getPrefix(arg0);
	}

	@Override
	public Object getProperty(String arg0) throws IllegalArgumentException {
		return streamWriter.getProperty(arg0);
	}

	@Override
	public void setDefaultNamespace(String arg0) throws XMLStreamException {
		streamWriter.setDefaultNamespace(arg0);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context)
			throws XMLStreamException {
		streamWriter.setNamespaceContext(context);
	}

	@Override
	public void setPrefix(String arg0, String arg1) throws XMLStreamException {
		streamWriter.setPrefix(arg0, arg1);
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
		streamWriter.writeCharacters(escapeString(new String(text, start, len)));
	}

	@Override
	public void writeComment(String arg0) throws XMLStreamException {
		streamWriter.writeComment(arg0);
	}

	@Override
	public void writeDTD(String arg0) throws XMLStreamException {
		streamWriter.writeDTD(arg0);
	}

	@Override
	public void writeDefaultNamespace(String arg0) throws XMLStreamException {
		streamWriter.writeDefaultNamespace(arg0);
	}

	@Override
	public void writeEmptyElement(String arg0) throws XMLStreamException {
		streamWriter.writeEmptyElement(arg0);
	}

	@Override
	public void writeEmptyElement(String arg0, String arg1)
			throws XMLStreamException {
		streamWriter.writeEmptyElement(arg0, arg1);
	}

	@Override
	public void writeEmptyElement(String arg0, String arg1, String arg2)
			throws XMLStreamException {
		streamWriter.writeEmptyElement(arg0, arg1, arg2);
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
	public void writeEntityRef(String arg0) throws XMLStreamException {
		streamWriter.writeEntityRef(arg0);
	}

	@Override
	public void writeNamespace(String arg0, String arg1)
			throws XMLStreamException {
		streamWriter.writeNamespace(arg0, arg1);
	}

	@Override
	public void writeProcessingInstruction(String arg0)
			throws XMLStreamException {
		streamWriter.writeProcessingInstruction(arg0);
	}

	@Override
	public void writeProcessingInstruction(String arg0, String arg1)
			throws XMLStreamException {
		streamWriter.writeProcessingInstruction(arg0, arg1);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		streamWriter.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String arg0) throws XMLStreamException {
		streamWriter.writeStartDocument(arg0);
	}

	@Override
	public void writeStartDocument(String arg0, String arg1)
			throws XMLStreamException {
		streamWriter.writeStartDocument(arg0, arg1);
	}

	@Override
	public void writeStartElement(String arg0) throws XMLStreamException {
		streamWriter.writeStartElement(arg0);
	}

	@Override
	public void writeStartElement(String arg0, String arg1)
			throws XMLStreamException {
		streamWriter.writeStartElement(arg0, arg1);
	}

	@Override
	public void writeStartElement(String arg0, String arg1, String arg2)
			throws XMLStreamException {
		streamWriter.writeStartElement(arg0, arg1, arg2);
	}

}
