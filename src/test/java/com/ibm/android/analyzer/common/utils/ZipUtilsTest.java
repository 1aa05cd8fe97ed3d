/*
 * Covers the zip helpers: compressing file lists, byte arrays and folders, listing and probing
 * entries, extracting archives, streams and single entries, renaming duplicate names on request,
 * refusing entries that climb out of the target folder, reading entries by exact or prefix name,
 * and copying an archive without chosen entries. Every file lives in a fresh JUnit temporary
 * folder, and a local helper builds archives in memory.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {
    @TempDir
    File dir;

    /**
     * Writes UTF-8 text under the temporary folder, creating parent folders first.
     */
    private File write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments come as name, text pairs, written as entries in that order.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void compressesAndExtractsFilesBytesAndFolders() throws IOException {
        File zip = new File(dir, "files.zip");
        // The missing file is skipped, and entries are named by file name only, without the
        // folder.
        ZipUtils.compress(Arrays.asList(write("in/a.txt", "A"), new File(dir, "missing.txt"), write("in/b.txt", "B")), zip);
        assertEquals(Arrays.asList("a.txt", "b.txt"), ZipUtils.listEntries(zip.getPath()));
        ZipUtils.extract(zip, new File(dir, "out"));
        assertEquals("B", read(new File(dir, "out/b.txt")));
        // The overload without a target returns a value that extract takes directly.
        ZipUtils.extract(ZipUtils.compress(Arrays.asList(new File(dir, "in/a.txt"))), new File(dir, "out2"));
        assertEquals("A", read(new File(dir, "out2/a.txt")));

        // The byte overload takes the content first, then the entry name, whose folder part is
        // recreated on extract.
        ZipUtils.extract(ZipUtils.compress("text", "t/x.txt"), new File(dir, "bytes"));
        assertEquals("text", read(new File(dir, "bytes/t/x.txt")));

        write("tree/sub/c.txt", "C");
        File tree = new File(dir, "tree.zip");
        ZipUtils.compressDir(tree, new File(dir, "tree"));
        // Folder entries are named relative to the compressed folder, with the subfolder, ending
        // in a slash, listed before its file.
        assertEquals(Arrays.asList("sub/", "sub/c.txt"), ZipUtils.listEntries(tree.getPath()));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(tree.toPath()))) {
            ZipUtils.extract(in, new File(dir, "tree2"));
        }
        assertEquals("C", read(new File(dir, "tree2/sub/c.txt")));

        assertTrue(ZipUtils.hasEntry(tree.getPath(), "sub/c.txt"));
        assertFalse(ZipUtils.hasEntry(tree.getPath(), "c.txt"));
        ZipUtils.extractEntry(tree, new File(dir, "one/c.copy"), "sub/c.txt");
        assertEquals("C", read(new File(dir, "one/c.copy")));
    }

    @Test
    void extractRenamesDuplicatesAndRefusesPathTraversal() throws IOException {
        File zip = new File(dir, "dups.zip");
        // ZipOutputStream refuses duplicate names, so b.txt and c.txt are renamed in the bytes
        String bytes = new String(zip("a.txt", "1", "b.txt", "2", "c.txt", "3"), StandardCharsets.ISO_8859_1);
        Files.write(zip.toPath(), bytes.replace("b.txt", "a.txt").replace("c.txt", "a.txt").getBytes(StandardCharsets.ISO_8859_1));
        // With the true flag, the second and third a.txt become a.1.txt and a.2.txt, numbered
        // before the extension.
        ZipUtils.extract(zip, new File(dir, "fixed"), true);
        assertEquals("1 2 3", read(new File(dir, "fixed/a.txt")) + " " + read(new File(dir, "fixed/a.1.txt")) + " " + read(new File(dir, "fixed/a.2.txt")));
        // Without the flag, each duplicate overwrites the one before, so only the last entry's
        // content, 3, remains.
        ZipUtils.extract(zip, new File(dir, "plain"));
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(dir, "plain").list()));
        assertEquals("3", read(new File(dir, "plain/a.txt")));

        File out = new File(dir, "safe");
        // Both the byte and stream overloads throw for a name with "..", and the second name
        // points into a sibling folder whose name starts with the target's name.
        assertThrows(IOException.class, () -> ZipUtils.extract(zip("../evil.txt", "x"), out));
        assertThrows(IOException.class, () -> ZipUtils.extract(new ZipInputStream(new ByteArrayInputStream(zip("../safe2/evil.txt", "x"))), out));
        assertFalse(new File(dir, "evil.txt").exists());
        assertFalse(new File(dir, "safe2/evil.txt").exists());
    }

    @Test
    void readsAndDeletesEntriesByName() throws IOException {
        File zip = new File(dir, "entries.zip");
        Files.write(zip.toPath(), zip("res/a", "1", "res/b", "2", "resource", "3", "other", "4"));
        List<String> exact = new ArrayList<>();
        // The false flag asks for an exact name, while true matches by prefix, so "resource"
        // matches "res" but "other" does not, and entry order is kept.
        ZipUtils.readFromZipFile(zip.getPath(), "res/a", (file, entry) -> exact.add(entry.getName()), false);
        assertEquals(Arrays.asList("res/a"), exact);
        List<String> prefixed = new ArrayList<>();
        ZipUtils.readFromZipFile(zip.getPath(), "res", (file, entry) -> prefixed.add(entry.getName()), true);
        assertEquals(Arrays.asList("res/a", "res/b", "resource"), prefixed);
        // A missing archive makes readFromZipFile throw IOException.
        assertThrows(IOException.class, () -> ZipUtils.readFromZipFile(new File(dir, "none.zip").getPath(), "x", (file, entry) -> { }, true));

        File smaller = new File(dir, "smaller.zip");
        // The prefix "res/" removes res/a and res/b but keeps "resource", and the remaining
        // entries keep their order.
        ZipUtils.deleteEntriesFromZip(zip, smaller, "res/");
        assertEquals(Arrays.asList("resource", "other"), ZipUtils.listEntries(smaller.getPath()));
        ZipUtils.extractEntry(smaller, new File(dir, "x/other"), "other");
        assertEquals("4", read(new File(dir, "x/other")));
    }
}
