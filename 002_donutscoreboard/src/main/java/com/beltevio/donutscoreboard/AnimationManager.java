/*
 * Loads named text animations from animations.yml in the plugin data folder into a shared map and
 * swaps {anim:name} tokens in strings for the frame each animation is on at the current tick. A
 * single counter, advanced by a repeating asynchronous task, drives every animation, and each one
 * picks its frame from that counter and its own interval. Call load before resolve so names can be
 * found. Without startTicker the counter stays at 0 and every token shows its first frame.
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

/**
 * Loads animations from animations.yml and provides tick-based frame resolution.
 */
public class AnimationManager {

    /** Pattern that matches {anim:name} in any string. */
    private static final Pattern ANIM_PATTERN = Pattern.compile("\\{anim:([^}]+)\\}");

    private final DonutScoreboard plugin;
    /**
     * Keyed by the exact section name under "animations". It is concurrent so resolve can read it
     * while load clears and refills it, and tokens looked up mid-reload may briefly render as
     * unknown.
     */
    private final ConcurrentHashMap<String, Animation> animations = new ConcurrentHashMap<>();
    /**
     * The only moving state. It is incremented off the main thread and read once per resolve call,
     * so an atomic long is used.
     */
    private final AtomicLong tick = new AtomicLong(0);

    public AnimationManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // ── Inner model ───────────────────────────────────────────────────────────

    static class Animation {
        final long interval;
        final List<String> frames;

        Animation(long interval, List<String> frames) {
            // The interval is clamped to at least 1 so the division in currentFrame can never
            // divide by zero.
            this.interval = Math.max(1L, interval);
            this.frames   = Collections.unmodifiableList(frames);
        }

        String currentFrame(long tick) {
            if (frames.isEmpty()) return "";
            // With interval 10 and 3 frames, tick 25 gives 25/10=2 and 2%3=2, the third frame.
            // Tick 35 gives 3%3=0 and wraps to the first. The modulo keeps the value below the
            // frame count, so the int cast fits.
            int index = (int) ((tick / interval) % frames.size());
            return frames.get(index);
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void load() {
        // The map is cleared first so animations removed from the file vanish on reload. Every
        // early return below leaves the map empty.
        animations.clear();

        File file = new File(plugin.getDataFolder(), "animations.yml");

        if (!file.exists()) {
            try {
                // Copies the bundled default file. With false, an existing file is never
                // overwritten.
                plugin.saveResource("animations.yml", false);
                plugin.getLogger().info("[Animations] Created animations.yml with examples.");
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
        if (root == null) {
            plugin.getLogger().warning("[Animations] No 'animations' section found in animations.yml — no animations loaded.");
            return;
        }

        int loaded = 0;
        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            if (sec == null) continue;

            // A missing interval defaults to 10 ticks, and zero or negative values are raised to
            // 1.
            long intervalTicks = Math.max(1L, sec.getLong("interval", 10L));
            List<String> rawFrames = sec.getStringList("frames");

            if (rawFrames.isEmpty()) {
                plugin.getLogger().warning("[Animations] Animation '" + name + "' has no frames — skipping.");
                continue;
            }

            animations.put(name, new Animation(intervalTicks, new ArrayList<>(rawFrames)));
            loaded++;
        }

        plugin.getLogger().info("[Animations] Loaded " + loaded + " animation(s).");
    }

    /**
     * Starts the global ticker task, which advances the tick counter once every server tick.
     */
    public void startTicker() {
        // The task starts after 1 tick and repeats every tick. Each call schedules another task
        // that also increments the same counter.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, tick::incrementAndGet, 1L, 1L);
    }

    /**
     * Replaces all {anim:name} placeholders in the input string with the
     * current frame for that animation. Format codes are left intact.
     *
     * @param input Raw string that may contain {anim:...} tokens
     * @return String with animation tokens replaced
     */
    public String resolve(String input) {
        // Fast path: null or token-free input is returned as is, with no regex work.
        if (input == null || !input.contains("{anim:")) return input;

        Matcher m = ANIM_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        // The tick is read once so every token in one string is resolved against the same moment.
        long currentTick = tick.get();

        while (m.find()) {
            // The name is trimmed, so {anim: fire } finds "fire".
            String name = m.group(1).trim();
            Animation anim = animations.get(name);
            // Unknown names become a visible "{anim:name?}" marker. quoteReplacement stops "$" or
            // "\" in frame text from being read as group references.
            String replacement = anim != null ? anim.currentFrame(currentTick) : "{anim:" + name + "?}";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public int getLoadedCount() {
        return animations.size();
    }
}
