// Stand-in for the Bukkit API, which no registry here serves: only the members CoinFlipZ calls.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
