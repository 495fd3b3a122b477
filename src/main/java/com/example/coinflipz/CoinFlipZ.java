/*
 * Runs coin flip and roulette betting on a Bukkit server, with stakes taken and paid through a
 * Vault economy provider. onEnable writes the default config, builds the message manager and looks
 * up the economy; without one it disables itself, and otherwise it registers the listener, both
 * command names and a repeating cleanup task. onCommand routes /coinflipz and /cfz subcommands to
 * inventory menus, game creation, stats and admin tools, while clicks and joins are handled by
 * CoinFlipZListener. Pending coin flips, roulette tables and per-player stats sit in UUID-keyed
 * maps that the listener reaches through the getters. onDisable pays back stakes still held before
 * the maps are emptied.
 */
package com.example.coinflipz;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipZ extends JavaPlugin {
    /**
     * Static and null until setupEconomy succeeds, so getEconomy returns null before enable or
     * after a failed lookup.
     */
    private static Economy econ = null;
    private MessageManager messageManager;
    /**
     * Stays null when the economy check fails, which is why onCommand and the cleanup task test it
     * before use.
     */
    private CoinFlipZListener listener;

    // Storage for active games
    private final HashMap<UUID, CoinFlipGame> pendingCoinFlips = new HashMap<>();
    /**
     * This class only reads and clears these tables; entries arrive through getActiveRoulettes.
     */
    private final HashMap<UUID, RouletteGame> activeRoulettes = new HashMap<>();
    // Each player's figures over the games they played, kept in memory
    private final HashMap<UUID, PlayerStats> playerStats = new HashMap<>();
    /**
     * Unseeded, so draws differ from one server run to the next.
     */
    private final Random random = new Random();

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        // Built after the default config is written and before the economy check, so onCommand
        // always has a manager to send messages with.
        messageManager = new MessageManager(this);
        // Setup economy
        if (!setupEconomy()) {
            getLogger().severe("Vault or compatible economy plugin not found! Plugin will be disabled.");
            // The return after disabling skips the listener, commands and cleanup task, so the
            // plugin registers no handlers at all.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Register listener
        listener = new CoinFlipZListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // Register commands
        getCommand("coinflipz").setExecutor(this);
        // Both names share one executor, and onCommand never reads the label, so the two behave
        // identically.
        getCommand("cfz").setExecutor(this);

        // Start cleanup task every 30 seconds
        startCleanupTask();

        getLogger().info("CoinFlipZ has been enabled!");
        getLogger().info("MiniMessage support: " + (messageManager.isUsingMiniMessage() ? "ENABLED" : "DISABLED"));
        getLogger().info("Adventure API support: " + (messageManager.hasNativeAdventureSupport() ? "NATIVE" : "COMPATIBILITY"));
    }

    /**
     * When called by the failed-economy path in onEnable, both maps are still empty, so the loops
     * never touch the null economy.
     */
    @Override
    public void onDisable() {
        // Return all pending bets
        for (CoinFlipGame game : pendingCoinFlips.values()) {
            // Every creator gets the stake back, online or not. getPlayer returns null for offline
            // players, so only those online at shutdown are told.
            econ.depositPlayer(Bukkit.getOfflinePlayer(game.getCreator()), game.getBetAmount());
            Player player = Bukkit.getPlayer(game.getCreator());
            if (player != null) {
                messageManager.sendMessageNoPrefix(player, "coinflip.game-cancelled-shutdown");
            }
        }

        // Emptied only after every stake above has been deposited, so no creator can be paid back
        // a second time by a later pass.
        pendingCoinFlips.clear();
        // A spinning table has taken its stakes, which go back before it is dropped. The other
        // tables have taken none.
        for (RouletteGame game : activeRoulettes.values()) {
            if (game.isSpinning()) {
                // A table holds at most one bet per UUID, so each bettor gets exactly the single
                // stake recorded for them.
                game.getBets().forEach((id, bet) -> econ.depositPlayer(Bukkit.getOfflinePlayer(id), bet.getAmount()));
            }
        }
        activeRoulettes.clear();

        getLogger().info("CoinFlipZ has been disabled!");
    }

    /**
     * Returns true only when the Vault plugin is loaded and a registered Economy provider exists;
     * either lookup failing returns false and leaves econ unset.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        econ = rsp.getProvider();
        return econ != null;
    }

    public static Economy getEconomy() {
        return econ;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public CoinFlipZListener getListener() {
        return listener;
    }

    /**
     * Every draw of the games, the coin and the roulette wheel, comes from this one generator.
     */
    public Random getRandom() {
        return random;
    }

    private void startCleanupTask() {
        // runTaskTimer runs this on the main server thread, so the cleanup touches the game maps
        // on the same thread as commands and events. The first run comes after 600 ticks, then
        // every 600.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (listener != null) {
                listener.cleanupExpiredGames();

                // Also cleanup expired bet inputs
                long timeout = 300000; // 5 minutes
                // 300000 ms is 5 × 60 × 1000; the state map is pruned in place through its entry
                // set.
                listener.getBetInputStates().entrySet().removeIf(entry -> entry.getValue().isExpired(timeout));
            }
        }, 600L, 600L); // Run every 30 seconds (600 ticks)
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; non-players are
     * refused and a bare command opens the main menu. The first argument is matched
     * case-insensitively.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "coinflip":
                if (args.length < 2) {
                    // A missing amount reuses the minimum-bet message, showing the configured
                    // minimum (10.0 when unset) as a hint.
                    messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", messageManager.formatCurrency(getConfig().getDouble("coinflip.min-bet", 10.0)));
                    return true;
                }
                try {
                    // Text that is not a number throws NumberFormatException and gets
                    // invalid-number; range and balance checks happen in createCoinFlipGame.
                    double amount = Double.parseDouble(args[1]);
                    createCoinFlipGame(player, amount);
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                }
                return true;

            case "join":
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.no-active-games");
                    return true;
                }
                if (listener != null) {
                    // The second argument is passed on as raw text; resolving it to a game is left
                    // to the listener.
                    listener.handleJoinCommand(player, args[1]);
                }
                return true;

            case "roulette":
                openRouletteMenu(player);
                return true;

            case "stats":
                showPlayerStats(player);
                return true;

            case "help":
                showHelp(player);
                return true;

            case "admin":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                if (args.length > 1) {
                    String action = args[1];
                    // The target is optional: "/cfz admin cleanup" passes null, "/cfz admin cancel
                    // Steve" passes "Steve".
                    String target = args.length > 2 ? args[2] : null;
                    listener.handleAdminAction(player, action, target);
                } else {
                    openAdminPanel(player);
                }
                return true;

            case "reload":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                reloadConfig();
                messageManager.reloadMessages();
                messageManager.sendMessage(player, "admin.config-reloaded");
                return true;

            case "format":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }

                // Toggle format mode
                boolean currentSetting = getConfig().getBoolean("messages.use-minimessage", true);
                getConfig().set("messages.use-minimessage", !currentSetting);
                // Saved to disk before the manager is updated, so the new mode survives a restart.
                saveConfig();

                // Update MessageManager
                messageManager.setUseMiniMessage(!currentSetting);

                String statusText = !currentSetting ? "MiniMessage" : "Legacy";
                // Each literal is written in the syntax of the mode just switched to, so it
                // renders correctly under the new setting.
                String formatMessage = !currentSetting ?
                        "<green>Switched to <yellow>MiniMessage <green>formatting!" :
                        "&aSwitched to &eLegacy &aformatting!";

                messageManager.sendRawMessage(player, formatMessage);

                // Log the change
                getLogger().info("Format switched to " + statusText + " by " + player.getName());
                return true;

            case "test":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                messageManager.testMiniMessage(player);
                return true;

            case "debug":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                // These lines go straight through player.sendMessage as plain text, without the
                // message manager.
                player.sendMessage("=== CoinFlipZ Debug Info ===");
                player.sendMessage("Config MiniMessage setting: " + getConfig().getBoolean("messages.use-minimessage", true));
                player.sendMessage("MessageManager MiniMessage: " + messageManager.isUsingMiniMessage());
                player.sendMessage("Native Adventure support: " + messageManager.hasNativeAdventureSupport());
                player.sendMessage("Config file exists: " + getConfig().contains("messages.use-minimessage"));
                return true;


            default:
                messageManager.sendMessage(player, "unknown-command");
                return true;
        }
    }

    /**
     * Builds a 27-slot, three-row chest menu. Filler goes in every slot first, then the three
     * items overwrite slots 11, 13 and 15, which are columns 3, 5 and 7 of the middle row (slot =
     * row × 9 + column).
     */
    private void openMainMenu(Player player) {
        String title = messageManager.getMessage("gui.main-menu-title");
        Inventory menu = Bukkit.createInventory(null, 27, title);

        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        // A single-space name keeps the filler panes from showing a readable item name.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        // CoinFlipZ item (Golden Ingot)
        ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta coinflipMeta = coinflipItem.getItemMeta();
        coinflipMeta.setDisplayName(messageManager.getMessage("gui.coinflip-item-name"));
        coinflipMeta.setLore(messageManager.getMessageList("gui.coinflip-item-lore"));
        coinflipItem.setItemMeta(coinflipMeta);
        menu.setItem(11, coinflipItem);

        // Roulette item (Emerald)
        ItemStack rouletteItem = new ItemStack(Material.EMERALD);
        ItemMeta rouletteMeta = rouletteItem.getItemMeta();
        rouletteMeta.setDisplayName(messageManager.getMessage("gui.roulette-item-name"));
        rouletteMeta.setLore(messageManager.getMessageList("gui.roulette-item-lore"));
        rouletteItem.setItemMeta(rouletteMeta);
        menu.setItem(15, rouletteItem);

        // Stats item (Book)
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);

        player.openInventory(menu);
    }

    /**
     * Package-private so the listener can create games too. Checks run in order: minimum, maximum,
     * balance, and money is taken only after all pass. With the defaults 10 and 10000, an amount
     * of 5 hits the minimum error and 20000 hits the maximum error.
     */
    void createCoinFlipGame(Player player, double amount) {
        // Check minimum bet
        double minBet = getConfig().getDouble("coinflip.min-bet", 10.0);
        if (amount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        // Check maximum bet
        double maxBet = getConfig().getDouble("coinflip.max-bet", 10000.0);
        if (amount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error", "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        if (!econ.has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        // Take money and create game
        econ.withdrawPlayer(player, amount);
        CoinFlipGame game = new CoinFlipGame(player.getUniqueId(), amount);
        // Keyed by the creator's UUID, so there is at most one pending game per creator. A second
        // game from the same player replaces the first entry, whose stake goes back.
        CoinFlipGame replaced = pendingCoinFlips.put(player.getUniqueId(), game);
        if (replaced != null) {
            econ.depositPlayer(player, replaced.getBetAmount());
        }

        // Broadcast if enabled
        if (getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            // Built once and sent to every online player, the creator included.
            String broadcast = messageManager.getMessage("coinflip.game-created-broadcast",
                    "player", player.getName(),
                    "amount", messageManager.formatCurrency(amount));
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(broadcast);
            }
        }

        messageManager.sendMessage(player, "coinflip.waiting-opponent");
    }

    /**
     * Builds a 54-slot, six-row table: zero at slot 4 in the top row, numbers 1 to 36 in rows 2 to
     * 5, and bet and spin buttons along the bottom row.
     */
    private void openRouletteMenu(Player player) {
        String title = messageManager.getMessage("gui.roulette-menu-title");
        Inventory menu = Bukkit.createInventory(null, 54, title);

        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        for (int i = 0; i < 54; i++) {
            menu.setItem(i, filler);
        }

        // 0 in the center of the top row
        ItemStack zeroItem = new ItemStack(Material.LIME_WOOL);
        ItemMeta zeroMeta = zeroItem.getItemMeta();
        zeroMeta.setDisplayName(messageManager.getMessage("gui.roulette-number-0"));
        zeroItem.setItemMeta(zeroMeta);
        menu.setItem(4, zeroItem);

        // Numbers 1-36 fill rows 2 to 5, nine per row
        int[] row1Slots = {9, 10, 11, 12, 13, 14, 15, 16, 17};
        int[] row2Slots = {18, 19, 20, 21, 22, 23, 24, 25, 26};
        int[] row3Slots = {27, 28, 29, 30, 31, 32, 33, 34, 35};

        // Fill numbers 1-27
        for (int i = 1; i <= 27; i++) {
            Material material;
            String color;

            // Alternate red/black
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            } else {
                material = Material.BLACK_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            }

            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + i);
            numberItem.setItemMeta(numberMeta);

            // Place in layout (simplified)
            if (i <= 9) menu.setItem(row1Slots[i-1], numberItem);
            else if (i <= 18) menu.setItem(row2Slots[i-10], numberItem);
            else menu.setItem(row3Slots[i-19], numberItem);
        }

        // Fill numbers 28-36
        int[] row4Slots = {36, 37, 38, 39, 40, 41, 42, 43, 44};
        for (int i = 28; i <= 36; i++) {
            Material material;
            String color;

            // Alternate red/black
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            } else {
                material = Material.BLACK_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            }

            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + i);
            numberItem.setItemMeta(numberMeta);

            // The same n + 8 rule holds here: 28 goes to 36 and 36 to 44, filling the fifth row.
            menu.setItem(row4Slots[i-28], numberItem);
        }

        // Add betting options (bottom row)
        // Red bet
        ItemStack redBet = new ItemStack(Material.RED_DYE);
        ItemMeta redMeta = redBet.getItemMeta();
        redMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-red"));
        redBet.setItemMeta(redMeta);
        // The bottom row uses slots 45, 47, 49, 51 and 53, leaving 46, 48, 50 and 52 as filler
        // between the buttons.
        menu.setItem(45, redBet);

        // Black bet
        ItemStack blackBet = new ItemStack(Material.BLACK_DYE);
        ItemMeta blackMeta = blackBet.getItemMeta();
        blackMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-black"));
        blackBet.setItemMeta(blackMeta);
        menu.setItem(47, blackBet);

        // Even bet
        ItemStack evenBet = new ItemStack(Material.PAPER);
        ItemMeta evenMeta = evenBet.getItemMeta();
        evenMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-even"));
        evenBet.setItemMeta(evenMeta);
        menu.setItem(49, evenBet);

        // Odd bet
        ItemStack oddBet = new ItemStack(Material.PAPER);
        ItemMeta oddMeta = oddBet.getItemMeta();
        oddMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-odd"));
        oddBet.setItemMeta(oddMeta);
        menu.setItem(51, oddBet);

        // Start spinning button
        ItemStack spinButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta spinMeta = spinButton.getItemMeta();
        spinMeta.setDisplayName(messageManager.getMessage("gui.roulette-spin-button"));
        spinButton.setItemMeta(spinMeta);
        menu.setItem(53, spinButton);

        player.openInventory(menu);
    }

    /**
     * getOrDefault does not store the new empty PlayerStats, so only viewing stats never adds an
     * entry to the map.
     */
    private void showPlayerStats(Player player) {
        // A player who has not played yet sees zeros
        PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
        // The zero check avoids dividing by zero. Example: 3 wins out of 4 games gives 75.0, which
        // is then printed with the currency formatter.
        double winRate = stats.getGamesPlayed() == 0 ? 0 : 100.0 * stats.getGamesWon() / stats.getGamesPlayed();
        messageManager.sendMessageNoPrefix(player, "stats.header");
        messageManager.sendMessageNoPrefix(player, "stats.games-played", "games", String.valueOf(stats.getGamesPlayed()));
        messageManager.sendMessageNoPrefix(player, "stats.games-won", "won", String.valueOf(stats.getGamesWon()));
        messageManager.sendMessageNoPrefix(player, "stats.win-rate", "rate", messageManager.formatCurrency(winRate));
        messageManager.sendMessageNoPrefix(player, "stats.total-wagered", "wagered", messageManager.formatCurrency(stats.getTotalWagered()));
        messageManager.sendMessageNoPrefix(player, "stats.total-winnings", "winnings", messageManager.formatCurrency(stats.getTotalWinnings()));
        // Net profit is payouts minus stakes: 300 wagered and 500 paid out shows 200, and a run of
        // losses shows a negative value.
        messageManager.sendMessageNoPrefix(player, "stats.net-profit", "profit", messageManager.formatCurrency(stats.getTotalWinnings() - stats.getTotalWagered()));
        messageManager.sendMessageNoPrefix(player, "stats.biggest-win", "biggest_win", messageManager.formatCurrency(stats.getBiggestWin()));
    }

    /**
     * Help mixes configured messages with lines built in code, each written in the syntax of the
     * active mode, because sendRawMessage takes the text as given.
     */
    private void showHelp(Player player) {
        messageManager.sendMessageNoPrefix(player, "help.header");
        messageManager.sendMessageNoPrefix(player, "help.main-menu");
        messageManager.sendMessageNoPrefix(player, "help.coinflip");

        // Custom join command help with MiniMessage support
        String joinCommand = messageManager.isUsingMiniMessage() ?
                "<yellow>/cfz join <player> <gray>- Join a player's coin flip game" :
                "&e/cfz join <player> &7- Join a player's coin flip game";
        messageManager.sendRawMessage(player, joinCommand);

        messageManager.sendMessageNoPrefix(player, "help.roulette");
        messageManager.sendMessageNoPrefix(player, "help.stats");

        // Admin lines appear only with coinflipz.admin, the same permission that gates the admin
        // subcommands.
        if (player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessageNoPrefix(player, "help.admin");
            // Add the custom admin commands
            String[] adminCommands = {
                    "/cfz admin cleanup <gray>- Force cleanup all games",
                    "/cfz admin cancel <player> <gray>- Cancel player's games",
                    "/cfz admin stats <gray>- Show detailed statistics",
                    "/cfz format <gray>- Toggle MiniMessage/Legacy formatting",
                    "/cfz test <gray>- Test MiniMessage functionality",
                    "/cfz debug <gray>- Show debug information"
            };

            for (String cmd : adminCommands) {
                String formattedCmd = messageManager.isUsingMiniMessage() ?
                        "<yellow>" + cmd : "&e" + cmd;
                messageManager.sendRawMessage(player, formattedCmd);
            }

            messageManager.sendMessageNoPrefix(player, "help.reload");
        }
    }
    /**
     * Same layout as the main menu with red filler: 27 slots, and options at 11, 13 and 15.
     */
    private void openAdminPanel(Player player) {
        String title = messageManager.getMessage("gui.admin-panel-title");
        Inventory menu = Bukkit.createInventory(null, 27, title);

        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        // Toggle feature option
        ItemStack toggleItem = new ItemStack(Material.LEVER);
        ItemMeta toggleMeta = toggleItem.getItemMeta();
        toggleMeta.setDisplayName(messageManager.getMessage("gui.admin-toggle-name"));
        toggleMeta.setLore(messageManager.getMessageList("gui.admin-toggle-lore"));
        toggleItem.setItemMeta(toggleMeta);
        menu.setItem(11, toggleItem);

        // Statistics option
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.admin-stats-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.admin-stats-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);

        // Settings option
        ItemStack settingsItem = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta settingsMeta = settingsItem.getItemMeta();
        settingsMeta.setDisplayName(messageManager.getMessage("gui.admin-settings-name"));
        settingsMeta.setLore(messageManager.getMessageList("gui.admin-settings-lore"));
        settingsItem.setItemMeta(settingsMeta);
        menu.setItem(15, settingsItem);

        player.openInventory(menu);
    }

    /**
     * Each getter returns the live map rather than a copy, so entries the listener adds or removes
     * are exactly what onDisable later pays back.
     */
    public HashMap<UUID, CoinFlipGame> getPendingCoinFlips() {
        return pendingCoinFlips;
    }

    public HashMap<UUID, RouletteGame> getActiveRoulettes() {
        return activeRoulettes;
    }

    public HashMap<UUID, PlayerStats> getPlayerStats() {
        return playerStats;
    }

    // Inner classes for game data
    public class CoinFlipGame {
        /**
         * These inner classes are not static, so each instance is tied to a plugin instance, and
         * code outside the plugin must create them through plugin.new.
         */
        private final UUID creator;
        private final double betAmount;
        // When the game was made, for the expiry of games nobody joins
        private final long createdAt = System.currentTimeMillis();
        /**
         * Null until a second player joins and setOpponent is called.
         */
        private UUID opponent;

        public CoinFlipGame(UUID creator, double betAmount) {
            this.creator = creator;
            this.betAmount = betAmount;
        }

        public UUID getCreator() { return creator; }
        public double getBetAmount() { return betAmount; }
        public long getCreatedAt() { return createdAt; }
        public UUID getOpponent() { return opponent; }
        public void setOpponent(UUID opponent) { this.opponent = opponent; }
    }

    /**
     * A table starts not spinning. onDisable pays bets back only when the flag is set, so it must
     * be set at the moment the stakes are taken.
     */
    public class RouletteGame {
        private final UUID creator;
        private final HashMap<UUID, RouletteBet> bets;
        private boolean isSpinning;

        public RouletteGame(UUID creator) {
            this.creator = creator;
            this.bets = new HashMap<>();
            this.isSpinning = false;
        }

        public UUID getCreator() { return creator; }
        public HashMap<UUID, RouletteBet> getBets() { return bets; }
        public boolean isSpinning() { return isSpinning; }
        public void setSpinning(boolean spinning) { this.isSpinning = spinning; }
        /**
         * put replaces any earlier bet by the same player, and the replaced bet is not returned or
         * paid back here.
         */
        public void addBet(UUID player, RouletteBet bet) { bets.put(player, bet); }
    }

    /**
     * All fields are final and set once in the constructor, so a bet cannot be changed after it is
     * placed.
     */
    public class RouletteBet {
        private final String betType;
        private final int number;
        private final double amount;

        public RouletteBet(String betType, int number, double amount) {
            this.betType = betType;
            this.number = number;
            this.amount = amount;
        }

        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        public double getAmount() { return amount; }
    }

    /**
     * All counters start at zero and change only through record.
     */
    public class PlayerStats {
        private int gamesPlayed;
        private int gamesWon;
        private double totalWagered;
        private double totalWinnings;
        private double biggestWin;

        /**
         * Counts one resolved game: the stake put in and what it paid out, 0 for a loss.
         */
        public void record(double wagered, double winnings) {
            // Example: record(100, 200) then record(50, 0) leaves 2 played, 1 won, 150 wagered,
            // 200 winnings, biggest win 200. Any payout above zero counts as a win.
            gamesPlayed++;
            totalWagered += wagered;
            totalWinnings += winnings;
            if (winnings > 0) {
                gamesWon++;
                biggestWin = Math.max(biggestWin, winnings);
            }
        }

        public int getGamesPlayed() { return gamesPlayed; }
        public int getGamesWon() { return gamesWon; }
        public double getTotalWagered() { return totalWagered; }
        public double getTotalWinnings() { return totalWinnings; }
        public double getBiggestWin() { return biggestWin; }
    }
}
