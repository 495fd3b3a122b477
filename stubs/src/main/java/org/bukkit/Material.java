// Stand-in for the Bukkit API, which no registry here serves: only the members CoinFlipZ calls.
package org.bukkit;

public enum Material {
    BLACK_DYE,
    BLACK_WOOL,
    BOOK,
    EMERALD,
    EMERALD_BLOCK,
    GOLD_INGOT,
    GRAY_STAINED_GLASS_PANE,
    LEVER,
    LIME_WOOL,
    PAPER,
    RED_DYE,
    RED_STAINED_GLASS_PANE,
    RED_WOOL,
    REDSTONE_TORCH
}
