/*
 * Reads from a zip archive on disk, returning either the text of one entry or the names of all
 * entries. Failures print a stack trace and return whatever had been gathered so far.
 */
package com.galbedex.rcsdk.util;

public class ZipUtils {

    public static String readZipEntry(String zipFilePath, String entryName) {
        java.lang.StringBuilder text = new java.lang.StringBuilder();
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipFilePath)) {
            java.util.zip.ZipEntry entry = zipFile.getEntry(entryName);
            // An entry is read only when its recorded size is positive, so a missing entry or an
            // unknown size (-1) gives an empty string.
            if (entry != null && entry.getSize() > 0) {
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(zipFile.getInputStream(entry),
                                java.nio.charset.StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are decoded as UTF-8 and joined without their line breaks.
                    text.append(line);
                }
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    public static java.util.ArrayList<String> listZipEntries(String zipFilePath) {
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipFilePath)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                // Names come in the archive's entry order; an error partway through keeps the
                // names already collected.
                names.add(entry.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

}
