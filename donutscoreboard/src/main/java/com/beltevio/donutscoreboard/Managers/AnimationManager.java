/*
 * Loads named text animations from animations.yml and swaps each {anim:name} placeholder for that
 * animation's current frame. An async timer raises a shared tick counter once per server tick.
 * resolve and previewCurrentFrame read that counter and pick a frame by dividing it by each
 * animation's interval. load must run before any placeholder resolves to a frame, because the map
 * starts empty. The command helpers edit both animations.yml and the in-memory map, and they write
 * the file first.
 */
package com.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.DonutScoreboard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class AnimationManager {

    /**
     * Group 1 takes everything up to the first closing brace, so {anim: wave } captures " wave "
     * and resolve trims it to wave.
     */
    private static final Pattern ANIM_PATTERN = Pattern.compile("\\{anim:([^}]+)\\}");

    private final DonutScoreboard plugin;
    /**
     * Keyed by the section name in animations.yml. It is concurrent because resolve can read it
     * while load or the command helpers replace entries.
     */
    private final ConcurrentHashMap<String, Animation> animations = new ConcurrentHashMap<>();
    /**
     * Counts server ticks since startTicker ran. It is atomic because the async scheduler thread
     * writes it while other threads read it.
     */
    private final AtomicLong tick = new AtomicLong(0);

    public AnimationManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    static class Animation {
        final long interval;
        final List<String> frames;

        Animation(long interval, List<String> frames) {
            // An interval below 1 is raised to 1, so the division in currentFrame never divides by
            // zero; setInterval passes its value through here unchecked.
            this.interval = Math.max(1, interval);
            this.frames = Collections.unmodifiableList(frames);
        }

        String currentFrame(long currentTick) {
            if (frames.isEmpty()) return "";
            // Each frame shows for interval ticks and the list wraps. With interval 10 and three
            // frames, tick 25 gives 25/10 = 2, so index 2, and tick 35 gives 3 % 3 = 0.
            int index = (int) ((currentTick / interval) % frames.size());
            return frames.get(index);
        }
    }

    public void load() {
        // Cleared first so a reload drops animations removed from the file; if loading then stops
        // early, the map stays empty.
        animations.clear();
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) {
            try {
                // Copies the bundled default file into the data folder when none exists yet.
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
            // Defaults to 10 ticks when interval is absent.
            long interval = Math.max(1, sec.getLong("interval", 10));
            List<String> rawFrames = sec.getStringList("frames");
            // An animation with no frames is skipped and not counted.
            if (rawFrames.isEmpty()) continue;
            animations.put(name, new Animation(interval, new ArrayList<>(rawFrames)));
            loaded++;
        }
        plugin.getLogger().info("[Animations] Loaded " + loaded + " animation(s).");
    }

    /** Starts the global async ticker. */
    public void startTicker() {
        // Starts after one tick and repeats every tick, so the counter rises by about 20 per
        // second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, tick::incrementAndGet, 1L, 1L);
    }

    /**
     * Replaces all {anim:name} placeholders in {@code input} with the
     * current animation frame.  Returns a new string.
     * Unknown animation names are shown as {anim:name?} so they stay visible.
     */
    public String resolve(String input) {
        // Skips the regex for text with no placeholder; null comes back as null.
        if (input == null || !input.contains("{anim:")) return input;
        Matcher m = ANIM_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        // Read once so every placeholder in the same string shows frames from the same tick.
        long currentTick = tick.get();
        while (m.find()) {
            String name = m.group(1).trim();
            Animation anim = animations.get(name);
            String replacement = anim != null
                ? anim.currentFrame(currentTick)
                : "{anim:" + name + "?}";
            // quoteReplacement keeps $ and \ in frame text literal instead of reading them as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── Command support ───────────────────────────────────────────────────────

    public int getLoadedCount() {
        return animations.size();
    }

    public boolean exists(String name) {
        return animations.containsKey(name);
    }

    public Set<String> getAnimationNames() {
        // Returns the map's live key view, not a copy, so later loads and deletes show through it.
        return animations.keySet();
    }

    /**
     * Returns the current frame of the named animation, or null if it
     * does not exist.
     */
    public String previewCurrentFrame(String name) {
        Animation anim = animations.get(name);
        if (anim == null) return null;
        return anim.currentFrame(tick.get());
    }

    public long getInterval(String name) {
        Animation anim = animations.get(name);
        // -1 marks an unknown name, since a stored interval is at least 1.
        return anim == null ? -1 : anim.interval;
    }

    public boolean deleteAnimation(String name) {
        if (!animations.containsKey(name)) return false;
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) return false;
        YamlConfiguration yaml;
        try { yaml = YamlConfiguration.loadConfiguration(file); } catch (Exception e) { return false; }
        // Setting the path to null removes the whole section from the YAML before it is saved.
        yaml.set("animations." + name, null);
        try { yaml.save(file); } catch (IOException e) { return false; }
        // The in-memory entry is removed only after the save succeeds, so a false return leaves
        // both file and map as they were.
        animations.remove(name);
        return true;
    }

    public boolean setInterval(String name, long interval) {
        Animation anim = animations.get(name);
        if (anim == null) return false;
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) return false;
        YamlConfiguration yaml;
        try { yaml = YamlConfiguration.loadConfiguration(file); } catch (Exception e) { return false; }
        yaml.set("animations." + name + ".interval", interval);
        try { yaml.save(file); } catch (IOException e) { return false; }
        // Animation fields are final, so a new instance replaces the old one and reuses the same
        // frame list.
        animations.put(name, new Animation(interval, anim.frames));
        return true;
    }
}
