/*
 * Tests the typed readers of system properties and their defaults, the platform checks, and how
 * the working folder is chosen under the user's home and then kept.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

    @Test
    void typedPropertiesFallBackToTheirDefaults() {
        System.setProperty("test.text", " ");
        System.setProperty("test.int", "12");
        System.setProperty("test.badInt", "12x");
        System.setProperty("test.bool", "TRUE");
        System.setProperty("test.double", "0.5");
        // A blank value counts as missing. An int or double that does not parse, or a missing
        // property, gives the default. A boolean reads TRUE as true and "12" as false, not as the
        // default.
        assertEquals("d", Environment.readStringProperty("test.text", "d"));
        assertEquals("d", Environment.readStringProperty("test.missing", "d"));
        assertEquals(12, Environment.readIntProperty("test.int", 7));
        assertEquals(7, Environment.readIntProperty("test.badInt", 7));
        assertTrue(Environment.readBooleanProperty("test.bool", false));
        assertFalse(Environment.readBooleanProperty("test.int", true));
        assertTrue(Environment.readBooleanProperty("test.missing", true));
        assertEquals(0.5, Environment.readDoubleProperty("test.double", 1.0));
        assertEquals(1.0, Environment.readDoubleProperty("test.badInt", 1.0));
        // The test expects to run on Linux.
        assertTrue(Environment.isLinux());
        assertFalse(Environment.isWindows() || Environment.isMac());
    }

    @Test
    void workingFolderGetsAFreeNameOnce(@TempDir File home) {
        System.setProperty("user.home", home.getPath());
        File work = new File(home, "IBM/MobileAnalyzer/work");
        new File(work, "scan").mkdirs();
        new File(work, "scan 2").mkdirs();

        // With "scan" and "scan 2" taken, the first free name is "scan 3". A later call with
        // another name keeps that folder. Passing a File sets that folder directly, with inputs
        // and outputs beneath it.
        Environment.setupWorkingDirectory("scan");
        assertEquals(new File(work, "scan 3").getAbsoluteFile(), Environment.getWorkingDirectory().getAbsoluteFile());
        assertEquals(new File(Environment.getWorkingDirectory(), "outputs"), Environment.getOutputDirectory());
        Environment.setupWorkingDirectory("other");
        assertEquals("scan 3", Environment.getWorkingDirectory().getName());

        Environment.setupWorkingDirectory(home);
        assertEquals(home, Environment.getWorkingDirectory());
        assertEquals(new File(home, "inputs"), Environment.getInputDirectory());
    }
}
