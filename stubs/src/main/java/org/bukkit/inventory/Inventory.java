// Stand-in for the Bukkit API, which no registry here serves: only the members CoinFlipZ calls.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);
}
