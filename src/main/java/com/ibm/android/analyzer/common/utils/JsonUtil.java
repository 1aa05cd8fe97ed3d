/*
 * Wraps Jackson for writing indented JSON and for reading JSON text or files into a type given by
 * a TypeReference, which keeps generic parameters such as List<Foo>. Each call builds a new
 * ObjectMapper with default settings.
 */
package com.ibm.android.analyzer.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

public class JsonUtil {

    public static ObjectWriter getObjectWriter() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return mapper.writer(JsonPrettyPrinter.instance);
    }

    public static <T> T jsonStringToObject(String json, TypeReference<T> typeReference) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, typeReference);
    }

    public static <T> T jsonFileToObject(File file, TypeReference<T> typeReference) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(file, typeReference);
    }

    static class JsonPrettyPrinter extends DefaultPrettyPrinter {

        private static final long serialVersionUID = 2137591040831381684L;
        public static final JsonPrettyPrinter instance = new JsonPrettyPrinter();

        public JsonPrettyPrinter() {
            // Replaces the default single-line array layout with one element per line, so arrays
            // are indented like objects.
            _arrayIndenter = new DefaultPrettyPrinter.Lf2SpacesIndenter();
        }
    }
}
