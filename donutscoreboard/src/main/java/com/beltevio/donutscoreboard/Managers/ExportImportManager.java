/*
 * Packs the plugin's data files into a timestamped ZIP under the exports folder, and unpacks such
 * a ZIP back over the data folder. Export stores each listed file that exists under an entry name
 * equal to its path inside the data folder, plus a text metadata entry, so import can map each
 * entry back to the same path. Import reads entries in order and skips the metadata and any entry
 * whose path resolves outside the data folder. It checks that each YAML entry parses before
 * writing it, and writes other entries as raw bytes. Both methods report failure with a logged
 * warning and a null or false return instead of an exception.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles export/import of plugin configuration and state.
 */
public class ExportImportManager {

    /**
     * Shared formatter for export names; its pattern has no slashes or colons, so the result can
     * be used in a file name.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Export current configuration to a timestamped ZIP file.
     * Includes:
     * - config.yml
     * - animations.yml
     * - toggles.dat
     * - custom_worlds/*.yml (all files)
     * - keyall.dat
     * 
     * @return File object pointing to the created ZIP, or null on failure
     */
    public static File exportToZip(DonutScoreboard plugin) {
        try {
            File exportsDir = new File(plugin.getDataFolder(), "exports");
            // Created on demand; if mkdirs fails, the error surfaces when the ZIP is opened below.
            if (!exportsDir.exists()) exportsDir.mkdirs();

            String timestamp = SDF.format(new Date());
            // importFromZip expects this file's name, with or without the .zip ending.
            File zipFile = new File(exportsDir, "export-" + timestamp + ".zip");

            // try-with-resources closes the stream even on failure, which is what writes the ZIP's
            // central directory.
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                // Add main config files
                addFileToZip(zos, new File(plugin.getDataFolder(), "config.yml"), "config.yml");
                addFileToZip(zos, new File(plugin.getDataFolder(), "animations.yml"), "animations.yml");
                addFileToZip(zos, new File(plugin.getDataFolder(), "toggles.dat"), "toggles.dat");

                // Add all custom world configs
                File customWorldsDir = new File(plugin.getDataFolder(), "custom_worlds");
                if (customWorldsDir.exists()) {
                    // Only .yml files directly inside custom_worlds are included; subfolders are
                    // not walked.
                    File[] worldFiles = customWorldsDir.listFiles((dir, name) -> name.endsWith(".yml"));
                    if (worldFiles != null) {
                        for (File worldFile : worldFiles) {
                            addFileToZip(zos, worldFile, "custom_worlds/" + worldFile.getName());
                        }
                    }
                }

                // Add keyall countdown, saved first so the zip holds the running value
                plugin.getCountdownManager().saveKeyallCountdown();
                addFileToZip(zos, new File(plugin.getDataFolder(), "keyall.dat"), "keyall.dat");

                // Add metadata file with export info
                StringBuilder metadata = new StringBuilder();
                metadata.append("# DonutScoreboard Export Metadata\n");
                // Export time is written as epoch milliseconds.
                metadata.append("export-time: ").append(System.currentTimeMillis()).append("\n");
                metadata.append("plugin-version: ").append(plugin.getDescription().getVersion()).append("\n");
                metadata.append("keyall-countdown: ").append(plugin.getKeyallCountdown()).append("\n");
                metadata.append("keyall-duration: ").append(plugin.getKeyallDuration()).append("\n");
                metadata.append("toggle-format-on: ").append(plugin.getToggleFormatOn()).append("\n");
                metadata.append("toggle-format-off: ").append(plugin.getToggleFormatOff()).append("\n");
                // Disabled worlds are joined with commas on one line.
                metadata.append("disabled-worlds: ").append(String.join(",", plugin.getDisabledWorlds())).append("\n");
                metadata.append("update-interval: ").append(plugin.getUpdateInterval()).append("\n");

                ZipEntry metaEntry = new ZipEntry("EXPORT_METADATA.txt");
                zos.putNextEntry(metaEntry);
                // getBytes uses the platform default charset.
                zos.write(metadata.toString().getBytes());
                zos.closeEntry();
            }

            plugin.getLogger().info("Export created: " + zipFile.getAbsolutePath());
            return zipFile;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to export: " + e.getMessage());
            return null;
        }
    }

    /**
     * Import configuration from a ZIP file.
     * Each YAML entry is checked before it is written.
     * 
     * @param filename The export ZIP filename (can omit .zip extension)
     * @return true if import succeeded, false otherwise
     */
    public static boolean importFromZip(DonutScoreboard plugin, String filename) {
        try {
            File exportsDir = new File(plugin.getDataFolder(), "exports");
            // The name is resolved inside exports, and .zip is appended when missing, so "backup"
            // and "backup.zip" name the same file.
            File zipFile = new File(exportsDir, filename.endsWith(".zip") ? filename : filename + ".zip");

            if (!zipFile.exists()) {
                plugin.getLogger().warning("Export file not found: " + zipFile.getAbsolutePath());
                return false;
            }

            // Extract entries one by one
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Directory entries are skipped; parent folders are created for each file
                    // below.
                    if (entry.isDirectory()) continue;

                    String entryName = entry.getName();
                    // The metadata entry is informational only and is never written back.
                    if (entryName.equals("EXPORT_METADATA.txt")) continue;

                    // Determine target file location
                    File targetFile;
                    if (entryName.startsWith("custom_worlds/")) {
                        File cwDir = new File(plugin.getDataFolder(), "custom_worlds");
                        if (!cwDir.exists()) cwDir.mkdirs();
                        // Strips the prefix to place the entry in custom_worlds; the canonical
                        // check below still applies to whatever name remains.
                        targetFile = new File(cwDir, entryName.substring("custom_worlds/".length()));
                    } else {
                        targetFile = new File(plugin.getDataFolder(), entryName);
                    }

                    // Skip entries that would escape the data folder
                    String dataPath = plugin.getDataFolder().getCanonicalPath() + File.separator;
                    if (!targetFile.getCanonicalPath().startsWith(dataPath)) {
                        plugin.getLogger().warning("Skipping unsafe entry: " + entryName);
                        continue;
                    }

                    // Needed for entries in subfolders that do not exist yet.
                    targetFile.getParentFile().mkdirs();

                    // Validate YAML files before writing
                    if (targetFile.getName().endsWith(".yml")) {
                        try {
                            // Read fully into memory so it can be checked before the target file
                            // is touched; load throws on text that is not valid YAML.
                            byte[] yamlContent = readZipEntry(zis);
                            // Decoded with the platform default charset only for the parse check;
                            // the original bytes are what get written.
                            String yamlStr = new String(yamlContent);
                            new YamlConfiguration().load(
                                new StringReader(yamlStr)
                            );
                            // Valid YAML, write it
                            writeFile(targetFile, yamlContent);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Invalid YAML in " + entryName + ": " + e.getMessage());
                            // Stops at the first bad YAML entry; files written from earlier
                            // entries stay in place.
                            return false;  // Fail fast on first invalid YAML
                        }
                    } else {
                        // Non-YAML files (like .dat) - just write them
                        try (FileOutputStream fos = new FileOutputStream(targetFile);
                             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            // zis.read returns -1 at the end of the current entry, not of the
                            // whole archive, so this copies exactly one entry.
                            while ((bytesRead = zis.read(buffer)) != -1) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                }
            }

            // Reached only after every entry was processed without a failed YAML check.
            plugin.getLogger().info("Import completed: " + zipFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to import: " + e.getMessage());
            return false;
        }
    }

    // ── Helper Methods ────────────────────────────────────────────────

    private static void addFileToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        // Missing files are skipped silently, so an export can lack any of the listed entries.
        if (!file.exists()) return;

        ZipEntry entry = new ZipEntry(entryName);
        zos.putNextEntry(entry);

        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, bytesRead);
            }
        }

        // Closing the entry lets the next putNextEntry start a fresh one.
        zos.closeEntry();
    }

    private static byte[] readZipEntry(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = zis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        // The whole entry is held in memory, so memory use grows with the entry's size.
        return baos.toByteArray();
    }

    private static void writeFile(File file, byte[] content) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Overwrites any existing file at that path.
            fos.write(content);
        }
    }
}
