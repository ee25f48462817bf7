/*
 * Holds one static API reference set through set(); get() throws IllegalStateException until a
 * non-null instance is stored, which isAvailable() checks first.
 */
package com.beltevio.donutscoreboard.API;

public final class DonutScoreboardProvider {
    private static DonutScoreboardAPI instance;

    private DonutScoreboardProvider() {}

    public static DonutScoreboardAPI get() {
        if (instance == null)
            throw new IllegalStateException("DonutScoreboard API is not loaded yet.");
        return instance;
    }

    public static void set(DonutScoreboardAPI api) {
        instance = api;
    }

    public static boolean isAvailable() {
        return instance != null;
    }
}
