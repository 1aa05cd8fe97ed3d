package com.ibm.android.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ZipUtils {

    static final String TAG = ZipUtils.class.getSimpleName();

    public static byte[] compress(List<File> files) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        compress(files, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    public static void compress(List<File> files, File zipFile) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);

        compress(files, fileOutputStream);

        // Not reached if compress throws, leaving the file stream open; on success the inner
        // ZipOutputStream has already closed it, so this second close has no effect.
        fileOutputStream.close();
    }

    private static void compress(List<File> files, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];

        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (File file : files) {

                // Missing files are skipped silently; the result may hold fewer entries than the
                // list, and an empty or all-missing list gives a zip with no entries.
                if (!file.exists()) {
                    // if the file doesn't exist, just don't add it to the zip
                    continue;
                }

                try (FileInputStream fis = new FileInputStream(file)) {
                    // begin writing a new ZIP entry, positions the stream to the start of the entry data
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);

                    // copy the file to the zip
                    int len;
                    long size = 0;
                    while ((len = fis.read(buf)) > 0) {
                        size += len;
                        zos.write(buf, 0, len);
                    }

                    // Set after the data is written; with the default DEFLATED method the stream
                    // records sizes in the data descriptor, so this value is not needed to write
                    // the entry.
                    zipEntry.setSize(size);

                    // close the zip entry
                    zos.closeEntry();
                }
            }
        }
    }

    public static byte[] compress(byte[] contents, String name) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try (ZipOutputStream zos = new ZipOutputStream(byteArrayOutputStream)) {

            ZipEntry zEntry = new ZipEntry(name);
            zEntry.setSize(contents.length);
            zos.putNextEntry(zEntry);

            zos.write(contents);
            zos.closeEntry();
        }

        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] compress(String contents, String name) throws IOException {

        // Uses the platform default charset, so the stored bytes can differ between machines for
        // non-ASCII text.
        return compress(contents.getBytes(), name);
    }

    public static void extract(ZipInputStream zis, File directory) throws IOException {
        extract(zis, directory, false);
    }

    public static void extract(ZipInputStream zis, File directory, boolean fixDuplicateEntries) throws IOException {
        ZipEntry zipEntry = zis.getNextEntry();
        while (zipEntry != null) {

            String entryName = zipEntry.getName();
            validateEntryName(directory, entryName);

            File file = new File(directory, entryName);

            if (zipEntry.isDirectory()) {
                file.mkdirs();
            } else {

                // Entries may appear before their directory entry or with no directory entry at
                // all, so parents are created for every file.
                file.getParentFile().mkdirs();

                // With fixDuplicateEntries off, a later entry with the same name overwrites the
                // earlier file; with it on, the copy is renamed instead.
                if (file.exists() && fixDuplicateEntries) {

                    String fileBaseName = FilenameUtils.getBaseName(file.getName());
                    String extension = FilenameUtils.getExtension(file.getName());
                    File parentFile = file.getParentFile();
                    int i = 1;
                    // Probes base.1.ext, base.2.ext and so on until a free name is found, so
                    // "a.txt" repeated three times yields a.txt, a.1.txt and a.2.txt.
                    while (file.exists()) {
                        file = new File(parentFile, String.format("%s.%d.%s", fileBaseName, i++, extension));
                    }
                }

                // IOUtils.copy reads only up to the end of the current entry, so the stream stays
                // positioned for the next getNextEntry call.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    IOUtils.copy(zis, fos);
                }
            }

            zipEntry = zis.getNextEntry();
        }
    }

    /**
     * Opens the zipFile and finds the entry entryName within that zip
     *
     * @param zipFile  the zip file path
     * @param destFile the file to which entry entryName will be saved to
     * @param entryName     the entry to find
     * @throws IOException
     */
    public static void extractEntry(File zipFile, File destFile, String entryName) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            extractEntry(zis, destFile, entryName);
        }
    }

    /**
     * extracts an entry from a stream
     *
     * @param zis ZipInputStream
     * @param destFile the file to which entry entryName will be saved to
     * @param entryToExtract the entry to find
     * @throws IOException
     */
    public static void extractEntry(ZipInputStream zis, File destFile, String entryToExtract) throws IOException {
        ZipEntry zipEntry = zis.getNextEntry();
        while (zipEntry != null) {
            String entryName = zipEntry.getName();

            // Only the first entry with a matching name is written; if none matches, destFile is
            // neither created nor touched.
            if (entryToExtract.equals(entryName)) {
                // The absolute form has a parent even when destFile is a bare file name.
                destFile.getAbsoluteFile().getParentFile().mkdirs();

                try (FileOutputStream fos = new FileOutputStream(destFile)) {
                    IOUtils.copy(zis, fos);
                }

                break;
            }

            zipEntry = zis.getNextEntry();
        }
    }

    private static void validateEntryName(File directory, String entryName) throws IOException {
        File file = new File(directory, entryName);
        // compare path components so that sibling directories sharing a name prefix are rejected
        if (!file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())) {
            throw new IOException("Entry contains path traversal: " + entryName);
        }
    }

    public static void extract(File zipFile, File directory) throws IOException {
        extract(zipFile, directory, false);
    }

    public static void extract(File zipFile, File directory, boolean fixDuplicateEntries) throws IOException {

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            extract(zis, directory, fixDuplicateEntries);
        }
    }

    public static void extract(byte[] data, File directory) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            extract(zis, directory);
        }
    }

    public interface ZipCommand {
        void execute(ZipFile zip, ZipEntry entry);
    }


    /**
     * iterates over all entries in the zip file, and checks if the entryName is equal or the beginning, if necessary
     *
     * @param zipPath      the path of the zip file
     * @param entryName    the entry to search for
     * @param zipCommand   the command to execute on each entry
     * @param matchPrefix whether to search for all entries that match the pattern in zip or find an exact match
     * @throws IOException
     */
    public static void readFromZipFile(String zipPath, String entryName, ZipCommand zipCommand, boolean matchPrefix)
            throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);

            Enumeration<? extends ZipEntry> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = enu.nextElement();

                // && binds tighter than ||, so an exact name match always passes and the prefix
                // test applies only when matchPrefix is true.
                boolean zipEntryExists = matchPrefix && zipEntry.getName().startsWith(entryName) || (zipEntry.getName().equals(entryName));

                if (zipEntryExists) {
                    zipCommand.execute(zipFile, zipEntry);
                }
            }
        } catch (IOException e) {
            // Logged here and rethrown unchanged, so callers still see the original exception.
            Log.w(TAG, String.format("Failed reading entry '%s' from zip file '%s' : ", entryName, zipPath), e);
            throw e;
        } finally {
            if (zipFile != null) {
                try {
                    // A failure on close is swallowed so it cannot replace an exception already
                    // thrown from the try block.
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Checks if the specified entry exists in the zip
     */
    public static boolean hasEntry(String zipPath, String entry) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            return zipFile.getEntry(entry) != null;
        }
    }

    public static void compressDir(File zip, File dirToCompress) throws IOException {
        try (ZipOutputStream zp = new ZipOutputStream(new FileOutputStream(zip))) {
            compressDir(zp, dirToCompress);
        }
    }

    public static void compressDir(ZipOutputStream zp, File dirToCompress) throws IOException {
        Path inputPath = dirToCompress.toPath();

        Files.walkFileTree(inputPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dirPath, BasicFileAttributes attrs) throws IOException {
                String relativePath = inputPath.relativize(dirPath).toString();
                // The root directory relativizes to an empty string; it is skipped so the archive
                // has no "/" entry.
                if (relativePath.equals("")) {
                    return FileVisitResult.CONTINUE;
                }
                // A trailing slash marks the entry as a directory for ZipEntry.isDirectory on
                // extraction.
                ZipEntry entry = new ZipEntry(relativePath + "/");
                zp.putNextEntry(entry);
                zp.closeEntry();
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Uses the platform separator from Path.toString, so on Windows entry names
                // contain backslashes.
                ZipEntry entry = new ZipEntry(inputPath.relativize(file).toString());
                zp.putNextEntry(entry);
                Files.copy(file, zp);
                zp.closeEntry();
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * returns a complete list of all the items in the zip file
     *
     * @param zipFilePath the complete zip path
     * @return List<String> of entries (can return an empty list)
     * @throws IOException
     */
    public static List<String> listEntries(String zipFilePath) throws IOException {
        final List<String> result = new ArrayList<>();

        ZipCommand zipCommand = new ZipCommand() {
            @Override
            public void execute(ZipFile zip, ZipEntry entry) {
                result.add(entry.getName());
            }
        };

        // An empty prefix matches every entry name, so every entry is collected in central
        // directory order.
        readFromZipFile(zipFilePath, "", zipCommand, true);

        return result;
    }

    /**
     * Deletes all entries from the given zip file, that match the given pattern
     *
     * @param zipFile        the source zip file
     * @param newZipFile     the resulting zip file
     * @param entryIdPattern the string pattern of the entries to skip
     * @throws IOException
     */
    public static void deleteEntriesFromZip(File zipFile, File newZipFile, String entryIdPattern) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
             ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(newZipFile))) {

            ZipEntry inEntry = zipInputStream.getNextEntry();
            while (inEntry != null) {
                String entryName = inEntry.getName();

                // A plain substring test, not a regex or glob; an empty pattern matches every name
                // and yields an empty archive.
                if (!entryName.contains(entryIdPattern)) {
                    // A fresh entry drops the source's method, times and comments, and the data is
                    // recompressed with the defaults.
                    ZipEntry outEntry = new ZipEntry(entryName);
                    zipOutputStream.putNextEntry(outEntry);
                    IOUtils.copy(zipInputStream, zipOutputStream);
                    zipOutputStream.closeEntry();
                }

                inEntry = zipInputStream.getNextEntry();
            }
        }
    }

}
