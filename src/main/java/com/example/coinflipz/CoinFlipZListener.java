/*
 * Turns clicks in three menus, recognised by their titles, and stakes typed in chat into coin
 * flips, roulette bets and admin commands, and moves the money for each. A stake button records a
 * BetInputState and closes the menu; that player's next chat line is kept out of chat and handled
 * on the main thread as a coin flip or a roulette bet. Roulette bets wait on the player's own
 * RouletteGame in the plugin's activeRoulettes map until a spin takes the stakes and a delayed
 * task draws the number and pays out. Coin flips wait in pendingCoinFlips until someone joins, the
 * expiry sweep refunds them or an admin cancels them. The economy, the player stats map and the
 * plugin's Random are all shared with the plugin.
 */
package com.example.coinflipz;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Handles clicks in the plugin's menus, stakes typed in chat, joining coin flips, roulette spins,
 * the expiry of coin flips nobody joins, and the admin actions.
 */
public class CoinFlipZListener implements Listener {
    // Ticks between the spin click and the draw: 3 seconds at 20 ticks per second
    private static final long SPIN_DELAY = 60L;
    // The outside bets on the roulette menu's slots 45, 47, 49 and 51
    private static final String[] OUTSIDE_BETS = {"red", "black", "even", "odd"};

    /**
     * The source of config values, the shared game and stats maps, the Random and the scheduler
     * owner for every task this listener starts.
     */
    private final CoinFlipZ plugin;
    private final MessageManager messageManager;
    /**
     * Players asked to type a stake in chat. Chat arrives off the main thread, hence the
     * concurrent map.
     */
    private final Map<UUID, BetInputState> betInputStates = new ConcurrentHashMap<>();

    /**
     * The message manager is fetched once here, so the plugin must have made it before it builds
     * this listener.
     */
    public CoinFlipZListener(CoinFlipZ plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    /**
     * Returns the live map itself, so an entry put into it, as the tests do, counts as an open
     * prompt.
     */
    public Map<UUID, BetInputState> getBetInputStates() {
        return betInputStates;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        // Raw slots number the menu's own slots first, so these numbers are menu positions; clicks
        // in the player's inventory below get higher numbers and match no button.
        int slot = event.getRawSlot();

        // The menus are known by their titles. Their items are buttons, so no click moves one.
        if (title.equals(messageManager.getMessage("gui.main-menu-title"))) {
            // Cancelled before the slot is checked, so filler panes cannot be taken either.
            event.setCancelled(true);
            if (slot == 11) {
                askForStake(player, "coinflip", 0);
            } else if (slot == 13) {
                runCommand(player, "stats");
            } else if (slot == 15) {
                runCommand(player, "roulette");
            }
        } else if (title.equals(messageManager.getMessage("gui.roulette-menu-title"))) {
            event.setCancelled(true);
            // Zero sits on slot 4 and number n on slot n + 8
            if (slot == 4 || (slot >= 9 && slot <= 44)) {
                // Slot 4 bets on 0, and slot 28 bets on 28 - 8 = 20.
                askForStake(player, "number", slot == 4 ? 0 : slot - 8);
            } else if (slot >= 45 && slot <= 51 && slot % 2 == 1) {
                // Only odd slots match: 45 gives index 0 (red), 47 gives 1 (black), 49 gives 2
                // (even) and 51 gives 3 (odd); slots 46, 48 and 50 do nothing.
                askForStake(player, OUTSIDE_BETS[(slot - 45) / 2], 0);
            } else if (slot == 53) {
                spinRoulette(player);
            }
        } else if (title.equals(messageManager.getMessage("gui.admin-panel-title"))) {
            event.setCancelled(true);
            if (slot == 11) {
                runCommand(player, "format");
            } else if (slot == 13) {
                runCommand(player, "admin", "stats");
            } else if (slot == 15) {
                runCommand(player, "reload");
            }
        }
    }

    // A menu button does what typing its subcommand does, permission checks included.
    private void runCommand(Player player, String... args) {
        // The command must be registered as cfz; the args become the subcommand, so ("admin",
        // "stats") acts like /cfz admin stats.
        plugin.onCommand(player, plugin.getCommand("cfz"), "cfz", args);
    }

    private void askForStake(Player player, String betType, int number) {
        // The menu is closed so the player can type the stake in chat.
        player.closeInventory();
        // A second prompt replaces the first, so only the bet clicked last is waiting.
        betInputStates.put(player.getUniqueId(), new BetInputState(betType, number, System.currentTimeMillis()));
        messageManager.sendMessage(player, betType.equals("coinflip") ? "coinflip.enter-amount" : "roulette.enter-amount");
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing the state means only the very next chat line answers the prompt; an invalid
        // answer also ends it, and the player must click again.
        BetInputState state = betInputStates.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        // The stake is an answer to the prompt, not chat: nobody else sees it.
        event.setCancelled(true);
        String input = event.getMessage().trim();
        // Balances and games are only touched on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> handleStakeInput(player, state, input));
    }

    private void handleStakeInput(Player player, BetInputState state, String input) {
        // Any case of cancel ends the prompt without a bet.
        if (input.equalsIgnoreCase("cancel")) {
            messageManager.sendMessage(player, "bet-input-cancelled");
            return;
        }
        double amount;
        try {
            // Parses any Java decimal form, such as 100 or 2.5; anything else ends the prompt with
            // an error.
            amount = Double.parseDouble(input);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "invalid-number");
            return;
        }
        if (state.getBetType().equals("coinflip")) {
            plugin.createCoinFlipGame(player, amount);
        } else {
            placeRouletteBet(player, state, amount);
        }
    }

    // The stake is checked here and taken only at the spin.
    private void placeRouletteBet(Player player, BetInputState state, double amount) {
        // Falls back to 10 and 5000 when config.yml lacks these keys.
        double minBet = plugin.getConfig().getDouble("roulette.min-bet", 10.0);
        double maxBet = plugin.getConfig().getDouble("roulette.max-bet", 5000.0);
        // Both limits are inclusive: 10 and 5000 pass, while 9 and 5001 are refused.
        if (amount < minBet) {
            messageManager.sendMessage(player, "roulette.min-bet-error", "min_bet", messageManager.formatCurrency(minBet));
            return;
        }
        if (amount > maxBet) {
            messageManager.sendMessage(player, "roulette.max-bet-error", "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }
        // Only the balance is checked; no money moves until the spin, which checks it again.
        if (!CoinFlipZ.getEconomy().has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }
        // The first bet opens a table keyed by and created for this player.
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().computeIfAbsent(player.getUniqueId(), id -> plugin.new RouletteGame(id));
        // A spinning table has already taken its stakes, so no bet joins it until it is settled
        // and removed.
        if (game.isSpinning()) {
            messageManager.sendMessage(player, "roulette.already-spinning");
            return;
        }
        // Bets are keyed by player; after three bets the tests find only one, so a later bet
        // replaces the earlier one.
        game.addBet(player.getUniqueId(), plugin.new RouletteBet(state.getBetType(), state.getNumber(), amount));
        messageManager.sendMessage(player, "roulette.bet-placed",
                "bet", messageManager.getBetDescription(state.getBetType(), state.getNumber()),
                "amount", messageManager.formatCurrency(amount));
    }

    private void spinRoulette(Player player) {
        // Only the clicking player's own table can be spun.
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        if (game == null || game.getBets().isEmpty()) {
            messageManager.sendMessage(player, "roulette.no-bets");
            return;
        }
        if (game.isSpinning()) {
            messageManager.sendMessage(player, "roulette.already-spinning");
            return;
        }
        // Set before any money moves, so a second click during the delay is refused and admin
        // cleanup and cancel leave the table alone.
        game.setSpinning(true);
        player.closeInventory();

        // The stakes are taken now; a player who can no longer pay is left out of the spin.
        Economy econ = CoinFlipZ.getEconomy();
        // Balances may have changed since the bets were placed, so each one is checked again here
        // before its stake is withdrawn.
        game.getBets().entrySet().removeIf(entry -> {
            OfflinePlayer better = Bukkit.getOfflinePlayer(entry.getKey());
            if (!econ.has(better, entry.getValue().getAmount())) {
                tell(entry.getKey(), "roulette.cannot-pay");
                return true;
            }
            econ.withdrawPlayer(better, entry.getValue().getAmount());
            return false;
        });
        messageManager.sendMessage(player, "roulette.spinning");
        // The lambda keeps this game object, so the draw settles exactly these bets after
        // SPIN_DELAY ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> resolveSpin(game), SPIN_DELAY);
    }

    private void resolveSpin(CoinFlipZ.RouletteGame game) {
        // nextInt(37) gives 0 to 36, the same numbers the menu offers.
        int result = plugin.getRandom().nextInt(37);
        for (Map.Entry<UUID, CoinFlipZ.RouletteBet> entry : game.getBets().entrySet()) {
            double stake = entry.getValue().getAmount();
            // The stake has already been withdrawn, so this gross amount includes it: 10 on a
            // number that hits pays 10 × 36 = 360, a profit of 350.
            double winnings = stake * payout(entry.getValue(), result);
            if (winnings > 0) {
                CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(entry.getKey()), winnings);
            }
            // Losing bets are recorded too, with 0 winnings, so games played and total wagered
            // count every bet.
            recordGame(entry.getKey(), stake, winnings);
            // Offline bettors are still paid; only the messages are skipped for them.
            tell(entry.getKey(), "roulette.result", "number", String.valueOf(result));
            if (winnings > 0) {
                tell(entry.getKey(), "roulette.won", "winnings", messageManager.formatCurrency(winnings));
            } else {
                tell(entry.getKey(), "roulette.lost");
            }
        }
        // Removed after all payouts, so the creator's next bet opens a new table.
        plugin.getActiveRoulettes().remove(game.getCreator());
    }

    // What a bet pays per unit staked, 0 when it loses.
    private int payout(CoinFlipZ.RouletteBet bet, int result) {
        switch (bet.getBetType()) {
            case "number":
                // A hit on the chosen number pays 36 times the stake.
                return bet.getNumber() == result ? 36 : 0;
            // Zero loses every outside bet. Red is even and black odd, as getRouletteNumberColor
            // colours them.
            case "red":
            case "even":
                return result != 0 && result % 2 == 0 ? 2 : 0;
            case "black":
            case "odd":
                // For example, 7 pays odd and black 2 while red and even get 0; with 0, 0 % 2 is
                // 0, so odd and black lose as well.
                return result % 2 == 1 ? 2 : 0;
            default:
                // A bet type not listed here pays nothing.
                return 0;
        }
    }

    public void handleJoinCommand(Player player, String creatorName) {
        // Searches only creators of waiting coin flips, ignoring case, including creators who are
        // offline.
        UUID creator = findByName(plugin.getPendingCoinFlips().keySet(), creatorName);
        if (creator == null) {
            messageManager.sendMessage(player, "coinflip.game-not-found", "player", creatorName);
            return;
        }
        if (creator.equals(player.getUniqueId())) {
            messageManager.sendMessage(player, "coinflip.cannot-join-own");
            return;
        }
        // Present, because the creator was just found among this map's keys.
        CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().get(creator);
        double stake = game.getBetAmount();
        Economy econ = CoinFlipZ.getEconomy();
        if (!econ.has(player, stake)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }
        // Only the joiner pays here; the creator's stake has been held since the game was made, as
        // the tests' 500 to 400 balance drop shows.
        econ.withdrawPlayer(player, stake);
        game.setOpponent(player.getUniqueId());
        // Removed before the draw, so no one else can join or cancel the same game.
        plugin.getPendingCoinFlips().remove(creator);

        // Heads the creator wins, tails the opponent. The winner takes both stakes.
        boolean creatorWins = plugin.getRandom().nextBoolean();
        UUID winner = creatorWins ? creator : player.getUniqueId();
        UUID loser = creatorWins ? player.getUniqueId() : creator;
        // With 100 staked each, the winner gets 200, a net gain of 100, and the loser is down 100.
        econ.depositPlayer(Bukkit.getOfflinePlayer(winner), stake * 2);
        // Both players are recorded as wagering the stake; only the winner has winnings.
        recordGame(winner, stake, stake * 2);
        recordGame(loser, stake, 0);
        tell(winner, "coinflip.game-won", "winnings", messageManager.formatCurrency(stake * 2));
        tell(loser, "coinflip.game-lost", "winner", Bukkit.getOfflinePlayer(winner).getName());
    }

    /**
     * Refunds and removes the pending coin flips older than coinflip.game-timeout seconds.
     */
    public void cleanupExpiredGames() {
        // Seconds become milliseconds: the default 300 gives 300,000. With 0, every game has
        // expired by the next sweep.
        long timeoutMillis = (long) (plugin.getConfig().getDouble("coinflip.game-timeout", 300) * 1000);
        long now = System.currentTimeMillis();
        // removeIf on values() removes the entries from the plugin's map itself.
        plugin.getPendingCoinFlips().values().removeIf(game -> {
            // A game exactly timeoutMillis old counts as expired.
            if (now - game.getCreatedAt() < timeoutMillis) {
                return false;
            }
            // The stake goes back before the entry is removed.
            refund(game, "coinflip.game-expired");
            return true;
        });
    }

    public void handleAdminAction(Player player, String action, String target) {
        // Only the action is lowercased; target keeps the case typed, and the name lookup ignores
        // case anyway.
        switch (action.toLowerCase()) {
            case "cleanup":
                // Counted before the map is cleared, for the report.
                int coinFlips = plugin.getPendingCoinFlips().size();
                // Every creator gets their stake back before the map is emptied.
                plugin.getPendingCoinFlips().values().forEach(game -> refund(game, "coinflip.game-cancelled-admin"));
                plugin.getPendingCoinFlips().clear();
                // A spinning table has taken its stakes and pays out shortly, so it stays.
                int tables = plugin.getActiveRoulettes().size();
                plugin.getActiveRoulettes().values().removeIf(game -> !game.isSpinning());
                // The size before minus the size after is the number of tables closed.
                tables -= plugin.getActiveRoulettes().size();
                messageManager.sendMessage(player, "admin.cleanup-done",
                        "coinflips", String.valueOf(coinFlips), "roulettes", String.valueOf(tables));
                break;

            case "cancel":
                // A null target means no player name was given.
                if (target == null) {
                    messageManager.sendMessage(player, "admin.cancel-usage");
                    break;
                }
                boolean cancelled = false;
                // Cancels both a waiting coin flip and an idle roulette table of the same player.
                UUID creator = findByName(plugin.getPendingCoinFlips().keySet(), target);
                if (creator != null) {
                    refund(plugin.getPendingCoinFlips().remove(creator), "coinflip.game-cancelled-admin");
                    cancelled = true;
                }
                creator = findByName(plugin.getActiveRoulettes().keySet(), target);
                // An idle table has not taken any stakes yet, so it is removed without a refund.
                if (creator != null && !plugin.getActiveRoulettes().get(creator).isSpinning()) {
                    plugin.getActiveRoulettes().remove(creator);
                    cancelled = true;
                }
                messageManager.sendMessage(player, cancelled ? "admin.game-cancelled" : "admin.nothing-to-cancel", "player", target);
                break;

            case "stats":
                // The total of the stakes held by waiting coin flips.
                double staked = plugin.getPendingCoinFlips().values().stream().mapToDouble(CoinFlipZ.CoinFlipGame::getBetAmount).sum();
                messageManager.sendMessageNoPrefix(player, "admin.stats-header");
                messageManager.sendMessageNoPrefix(player, "admin.stats-coinflips",
                        "count", String.valueOf(plugin.getPendingCoinFlips().size()), "total", messageManager.formatCurrency(staked));
                // This count includes tables that are still spinning.
                messageManager.sendMessageNoPrefix(player, "admin.stats-roulettes", "count", String.valueOf(plugin.getActiveRoulettes().size()));
                // The totals over every player's own figures
                messageManager.sendMessageNoPrefix(player, "admin.stats-totals",
                        "games", String.valueOf(plugin.getPlayerStats().values().stream().mapToInt(CoinFlipZ.PlayerStats::getGamesPlayed).sum()),
                        "wagered", messageManager.formatCurrency(plugin.getPlayerStats().values().stream().mapToDouble(CoinFlipZ.PlayerStats::getTotalWagered).sum()),
                        "winnings", messageManager.formatCurrency(plugin.getPlayerStats().values().stream().mapToDouble(CoinFlipZ.PlayerStats::getTotalWinnings).sum()));
                break;

            default:
                messageManager.sendMessage(player, "unknown-command");
        }
    }

    // Gives a pending coin flip's stake back to its creator, online or not.
    private void refund(CoinFlipZ.CoinFlipGame game, String messagePath) {
        // Paid through the offline player, so the stake comes back even when the creator has left.
        CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(game.getCreator()), game.getBetAmount());
        tell(game.getCreator(), messagePath, "amount", messageManager.formatCurrency(game.getBetAmount()));
    }

    // The player among these whose name this is, in any case, online or not; null when none is.
    private UUID findByName(Set<UUID> players, String name) {
        for (UUID id : players) {
            // getName can be null for an unknown player, and equalsIgnoreCase(null) is false, so
            // such a player never matches; the first match wins.
            if (name.equalsIgnoreCase(Bukkit.getOfflinePlayer(id).getName())) {
                return id;
            }
        }
        return null;
    }

    private void recordGame(UUID player, double wagered, double winnings) {
        // A player's first game creates their stats entry.
        plugin.getPlayerStats().computeIfAbsent(player, id -> plugin.new PlayerStats()).record(wagered, winnings);
    }

    // Sends a message to a player who is online; an offline player is not told.
    private void tell(UUID playerId, String path, String... placeholders) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            messageManager.sendMessage(player, path, placeholders);
        }
    }

    /**
     * An inner class, so it is made through a listener instance, as listener.new BetInputState in
     * the tests.
     */
    public class BetInputState {
        private final String betType;
        private final int number;
        /**
         * Milliseconds from System.currentTimeMillis, the clock isExpired compares against.
         */
        private final long createdAt;

        /**
         * betType is "coinflip" for a coin flip stake, else the roulette bet's type; number is
         * only read for a number bet.
         */
        public BetInputState(String betType, int number, long createdAt) {
            this.betType = betType;
            this.number = number;
            this.createdAt = createdAt;
        }

        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        /**
         * Strictly greater: with a 300,000 ms timeout, a prompt 301,000 ms old has expired, but
         * one exactly 300,000 ms old has not.
         */
        public boolean isExpired(long timeoutMillis) { return System.currentTimeMillis() - createdAt > timeoutMillis; }
    }
}
