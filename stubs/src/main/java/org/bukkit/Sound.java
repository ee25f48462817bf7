// Stand-in (stubs/) for Bukkit's Sound: the sounds the plugin and its config name.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, BLOCK_STONE_BUTTON_CLICK_ON, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, ENTITY_VILLAGER_HURT
}
