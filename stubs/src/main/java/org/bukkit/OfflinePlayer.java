// Stand-in for the Bukkit API, which no registry here serves: only the members CoinFlipZ calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
