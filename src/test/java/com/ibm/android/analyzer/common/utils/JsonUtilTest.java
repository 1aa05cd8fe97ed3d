/*
 * Checks that the JsonUtil writer indents by two spaces and puts each array element on its own
 * line, and that the string and file readers return an equal map for a generic type.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.core.type.TypeReference;

class JsonUtilTest {

    @Test
    void writesArraysOneElementPerLineAndReadsThemBack(@TempDir File dir) throws Exception {
        Map<String, List<Integer>> value = Collections.singletonMap("ports", Arrays.asList(80, 443));
        String json = JsonUtil.getObjectWriter().writeValueAsString(value);
        assertEquals("{\n  \"ports\" : [\n    80,\n    443\n  ]\n}", json);

        // The anonymous TypeReference subclass keeps the full generic type, so the numbers read
        // back as a map of integer lists equal to the original.
        TypeReference<Map<String, List<Integer>>> type = new TypeReference<Map<String, List<Integer>>>() {
        };
        assertEquals(value, JsonUtil.jsonStringToObject(json, type));
        File file = new File(dir, "value.json");
        Files.write(file.toPath(), json.getBytes(StringUtils.UTF8));
        assertEquals(value, JsonUtil.jsonFileToObject(file, type));
    }
}
