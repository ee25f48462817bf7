/*
 * Loads named text animations from animations.yml and replaces {anim:name} tokens in strings with
 * the frame due at the current tick. load fills a shared concurrent map, startTicker runs an
 * asynchronous counter that rises by one each server tick, and resolve reads both. Without load,
 * tokens become placeholders; without startTicker, every animation stays on its first frame.
 */
package com.beltevio.donutscoreboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class AnimationManager {

    static class Animation {
        final long interval;
        final List<String> frames;

        Animation(long interval, List<String> frames) {
            this.interval = Math.max(1, interval);
            this.frames = Collections.unmodifiableList(frames);
        }

        /**
         * Each frame lasts interval ticks and the list wraps: with interval 10 and three frames,
         * tick 25 gives 25/10 = 2 and 2 % 3 = 2, the third frame, while tick 35 gives 3 % 3 = 0,
         * back to the first.
         */
        String currentFrame(long tick) {
            if (frames.isEmpty()) return "";
            int index = (int) ((tick / interval) % frames.size());
            return frames.get(index);
        }
    }

    /**
     * Captures everything between "{anim:" and the next "}" as the animation name.
     */
    private static final Pattern ANIM_PATTERN = Pattern.compile("\\{anim:([^}]+)\\}");

    private final DonutScoreboard plugin;
    private final ConcurrentHashMap<String, Animation> animations = new ConcurrentHashMap<>();
    private final AtomicLong tick = new AtomicLong(0);

    public AnimationManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Cleared first so animations removed from the file disappear on reload; a missing or
        // unreadable file then leaves the map empty.
        animations.clear();

        File file = new File(plugin.getDataFolder(), "animations.yml");

        if (!file.exists()) {
            try {
                plugin.saveResource("animations.yml", false);
            } catch (Exception e) {
                plugin.getLogger().warning("[Animations] Could not create animations.yml: " + e.getMessage());
                return;
            }
        }

        YamlConfiguration yaml;
        try {
            yaml = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().warning("[Animations] Failed to parse animations.yml: " + e.getMessage());
            return;
        }

        ConfigurationSection root = yaml.getConfigurationSection("animations");
        if (root == null) return;

        int loaded = 0;
        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            if (sec == null) continue;

            long interval = Math.max(1, sec.getLong("interval", 10));
            List<String> rawFrames = sec.getStringList("frames");

            if (rawFrames.isEmpty()) continue;

            // Each Animation gets its own copied list before it is wrapped unmodifiable.
            animations.put(name, new Animation(interval, new ArrayList<>(rawFrames)));
            loaded++;
        }

        plugin.getLogger().info("[Animations] Loaded " + loaded + " animation(s).");
    }

    public void startTicker() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, tick::incrementAndGet, 1L, 1L);
    }

    public String resolve(String input) {
        if (input == null || !input.contains("{anim:")) return input;

        Matcher m = ANIM_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        // Read once so every token in this string uses the same tick even if the ticker advances
        // during the loop.
        long currentTick = tick.get();

        while (m.find()) {
            String name = m.group(1).trim();
            Animation anim = animations.get(name);
            // Unknown names stay visible as "{anim:name?}" with the trimmed name instead of
            // vanishing.
            String replacement = (anim != null)
                ? anim.currentFrame(currentTick)
                : "{anim:" + name + "?}";
            // quoteReplacement keeps $ and \ in frame text literal instead of treating them as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    public int getLoadedCount() {
        return animations.size();
    }
}
