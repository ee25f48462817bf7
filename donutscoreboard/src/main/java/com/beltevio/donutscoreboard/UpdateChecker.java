package com.beltevio.donutscoreboard;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Asks the release page's version list (the config setting update-check-url, JSON entries with a
 * "version_number") for the newest version, and remembers whether it is newer than plugin.yml's.
 */
public class UpdateChecker {

    /**
     * Scans the raw body instead of parsing JSON: every "version_number" string value anywhere in
     * it is a candidate.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final DonutScoreboard plugin;
    /**
     * Written by the async task and read from other threads.
     */
    private volatile boolean outdated = false;

    public UpdateChecker(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs off the main thread; a failed request or an empty list leaves the plugin "not outdated".
     */
    public void check() {
        String url = plugin.getConfig().getString("update-check-url", "");
        if (url == null || url.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Both timeouts are 5000 ms, so an unresponsive host ends the task instead of
                // holding an async thread.
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                String body;
                try (InputStream in = c.getInputStream()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                String newest = null;
                Matcher m = VERSION_NUMBER.matcher(body);
                while (m.find()) if (newest == null || compareVersions(m.group(1), newest) > 0) newest = m.group(1);
                outdated = newest != null && compareVersions(newest, plugin.getDescription().getVersion()) > 0;
            } catch (Exception e) {
                outdated = false;
            }
        });
    }

    public boolean isOutdated() {
        return outdated;
    }

    /**
     * Compares the numbers of two versions part by part, so 1.10 is newer than 1.9; text after a
     * part's digits (as in 1.2-beta) is ignored.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(leadingNumber(x, i), leadingNumber(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int leadingNumber(String[] parts, int i) {
        // A missing part counts as 0, so 1.2 equals 1.2.0.
        if (i >= parts.length) return 0;
        // A leading v is dropped: "v1" gives 1, while "beta" gives 0.
        Matcher m = Pattern.compile("^\\d+").matcher(parts[i].trim().replaceFirst("^[vV]", ""));
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }
}
