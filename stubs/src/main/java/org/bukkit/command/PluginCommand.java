// Stand-in for the Bukkit API, which no registry here serves: only the members CoinFlipZ calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(Plugin owner) {
        this.owningPlugin = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    // A command with no executor, or of a disabled plug-in, runs nothing and answers false.
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && owningPlugin.isEnabled() && executor.onCommand(sender, this, commandLabel, args);
    }
}
