/*
 * Drives the listener through the simulated server of ServerTestBase: run takes script lines such
 * as "Steve: /cfz", "click Steve 11", "money Alex 99" or "quit Steve" and returns the output,
 * where "[Name]" marks what that player was told. Steve starts with 500 and Alex with 300, and the
 * balance checks count from there. Where the draw is random, a test either accepts both outcomes
 * or seeds the plugin's Random so it knows the numbers.
 */
package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class CoinFlipZListenerTest extends ServerTestBase {

    // Opens the roulette table, clicks a bet and types the stake.
    private String bet(String player, int slot, String stake) {
        // Opens the table again each time, because a stake button closes the menu.
        return run(player + ": /cfz roulette", "click " + player + " " + slot, player + ": " + stake);
    }

    @Test
    void mainMenuClicks() {
        String menu = run("Steve: /cfz");
        assertTrue(menu.contains("slot 11: GOLD_INGOT Coin Flip | Bet against another player | Click to set your stake"));
        assertTrue(menu.contains("slot 13: BOOK Your Stats") && menu.contains("slot 15: EMERALD Roulette"));
        assertTrue(menu.contains("slot 0: GRAY_STAINED_GLASS_PANE"));
        // MiniMessage renders to section-sign codes, which a client shows as colours
        assertEquals("\u00A76\u00A7lCoinFlipZ", server.player("Steve").getOpenInventory().getTitle());

        // The stats button answers in chat and leaves the menu open, unlike the stake buttons.
        assertTrue(run("click Steve 13").contains("[Steve] Games played: 0"));
        assertNotNull(server.player("Steve").getOpenInventory().getItem(13));
        // Filler slots are cancelled too, so no item is reported taken.
        assertFalse(run("click Steve 0").contains("took"));
        assertTrue(run("click Steve 15").contains("[Steve] opened Roulette"));
        assertTrue(run("Steve: /cfz", "click Steve 11").contains("Type your coin flip stake in chat, or cancel."));
        // The stake prompt closes the menu.
        assertNull(server.player("Steve").getOpenInventory());
    }

    @Test
    void stakeTypedInChat() {
        String cancelled = run("Steve: /cfz", "click Steve 11", "Steve: cancel");
        assertTrue(cancelled.contains("[Steve] [CoinFlipZ] Bet cancelled."));
        // The stake and the cancel word never reach other players' chat.
        assertFalse(cancelled.contains("<Steve> cancel"));
        assertTrue(run("Steve: /cfz", "click Steve 11", "Steve: lots").contains("That is not a number."));

        String placed = run("Steve: /cfz", "click Steve 11", "Steve: 100");
        assertTrue(placed.contains("[Steve] [CoinFlipZ] Your coin flip is waiting for an opponent."));
        assertFalse(placed.contains("<Steve> 100"));
        // 500 less the 100 stake, held while the game waits.
        assertEquals(400, server.balance("Steve"));
        // With the prompt answered, ordinary chat reaches Alex again.
        assertTrue(run("Steve: hello").contains("[Alex] <Steve> hello"));

        // An unanswered prompt expires after 5 minutes, at the next cleanup sweep
        CoinFlipZListener listener = plugin.getListener();
        // Backdated 301 seconds, one second past the default 300 second timeout.
        listener.getBetInputStates().put(server.player("Alex").getUniqueId(),
                listener.new BetInputState("coinflip", 0, System.currentTimeMillis() - 301_000));
        // 600 ticks are 30 seconds at 20 ticks per second.
        server.tick(600);
        assertTrue(listener.getBetInputStates().isEmpty());
        // With the prompt gone, Alex's 50 is plain chat that Steve sees.
        assertTrue(run("Alex: 50").contains("[Steve] <Alex> 50"));
    }

    @Test
    void joinCoinFlip() {
        assertTrue(run("Alex: /cfz join").contains("Name the player whose coin flip you join"));
        assertTrue(run("Alex: /cfz join Bob").contains("Bob has no coin flip waiting."));
        run("Steve: /cfz coinflip 100");
        assertTrue(run("Steve: /cfz join Steve").contains("You cannot join your own coin flip."));
        // 99 is below the 100 stake, so nothing is taken.
        assertTrue(run("money Alex 99", "Alex: /cfz join Steve").contains("You do not have enough money."));
        assertEquals(99, server.balance("Alex"));

        // The creator is paid even while offline
        String game = run("money Alex 300", "quit Steve", "Alex: /cfz join steve");
        boolean alexWon = game.contains("[Alex] [CoinFlipZ] You won the coin flip and 200!");
        assertTrue(alexWon || game.contains("[Alex] [CoinFlipZ] You lost the coin flip to Steve."));
        // Alex pays 100 from 300, then either gains 200 or nothing.
        assertEquals(alexWon ? 400 : 200, server.balance("Alex"));
        assertEquals(alexWon ? 400 : 600, server.balance("Steve"));
        assertTrue(plugin.getPendingCoinFlips().isEmpty());
    }

    @Test
    void cleanupTaskRefundsExpiredCoinFlips() {
        run("Steve: /cfz coinflip 100");
        // After 30 seconds the default 300 second timeout has not passed, so the stake is still
        // held.
        server.tick(600);
        assertEquals(400, server.balance("Steve"));

        // A timeout of 0 makes every waiting game expire at the next sweep.
        plugin.getConfig().set("coinflip.game-timeout", 0);
        // Remembers where the output ends, so only the new lines are searched.
        int from = server.output().size();
        server.tick(600);
        assertEquals(500, server.balance("Steve"));
        assertTrue(server.output().subList(from, server.output().size())
                .contains("[Steve] [CoinFlipZ] Nobody joined your coin flip: your 100 stake is back."));
        assertTrue(plugin.getPendingCoinFlips().isEmpty());
    }

    @Test
    void rouletteMenuAndBets() {
        String menu = run("Steve: /cfz roulette");
        // Slot 9 holding 1 and slot 44 holding 36 confirm the number n on slot n + 8 layout.
        for (String slot : new String[] {"slot 4: LIME_WOOL 0", "slot 9: BLACK_WOOL 1", "slot 44: RED_WOOL 36",
                "slot 45: RED_DYE", "slot 47: BLACK_DYE", "slot 49: PAPER Bet on even", "slot 51: PAPER Bet on odd",
                "slot 53: EMERALD_BLOCK"}) {
            assertTrue(menu.contains(slot), slot);
        }
        // 9 is under the minimum, 5001 is over the maximum, and 501 is more than Steve's 500.
        assertTrue(bet("Steve", 28, "9").contains("The minimum roulette bet is 10."));
        assertTrue(bet("Steve", 28, "5001").contains("The maximum roulette bet is 5000."));
        assertTrue(bet("Steve", 28, "501").contains("You do not have enough money."));
        // Slot 28 is number 20.
        assertTrue(bet("Steve", 28, "50").contains("Bet placed: number 20 for 50."));
        assertTrue(bet("Steve", 4, "20").contains("Bet placed: number 0 for 20."));
        assertTrue(bet("Steve", 51, "20").contains("Bet placed: odd for 20."));
        // Stakes are taken at the spin, one bet a player
        assertEquals(500, server.balance("Steve"));
        assertEquals(1, plugin.getActiveRoulettes().get(server.player("Steve").getUniqueId()).getBets().size());
    }

    @Test
    void spinPaysByTheRules() {
        assertTrue(run("Steve: /cfz roulette", "click Steve 53").contains("Place a bet before you spin."));
        // The same seed as the plugin's Random yields the same draws, so the first spin lands on
        // first and the second spin on second.
        Random draws = new Random(7);
        int first = draws.nextInt(37);
        int second = draws.nextInt(37);
        plugin.getRandom().setSeed(7);

        // Slot 4 for 0, otherwise n + 8, so Steve's 10 is placed on the number that will come up.
        bet("Steve", first == 0 ? 4 : first + 8, "10");
        run("Steve: /cfz roulette", "click Steve 53");
        // 10 is taken at the spin, not when the bet is placed.
        assertEquals(490, server.balance("Steve"));
        assertTrue(run("Steve: /cfz roulette", "click Steve 53").contains("The wheel is already spinning."));
        server.tick(60);
        // 490 plus the 36 × 10 = 360 payout.
        assertEquals(850, server.balance("Steve"));

        // Alex bets the colour the second draw does not give: red is even, black odd, 0 neither
        bet("Alex", second != 0 && second % 2 == 0 ? 47 : 45, "20");
        int from = server.output().size();
        run("Alex: /cfz roulette", "click Alex 53");
        server.tick(60);
        String out = String.join("\n", server.output().subList(from, server.output().size()));
        assertTrue(out.contains("[Alex] [CoinFlipZ] The ball landed on " + second + ".") && out.contains("[Alex] [CoinFlipZ] You lost your bet."));
        // Alex's 300 less the lost 20.
        assertEquals(280, server.balance("Alex"));
        // Both tables were removed once their spins were settled.
        assertTrue(plugin.getActiveRoulettes().isEmpty());
    }

    @Test
    void adminPanelAndActions() {
        run("op Steve");
        String panel = run("Steve: /cfz admin");
        assertTrue(panel.contains("[Steve] opened CoinFlipZ Admin") && panel.contains("slot 11: LEVER Toggle formatting"));
        assertTrue(run("click Steve 13").contains("[Steve] --- CoinFlipZ statistics ---"));
        assertTrue(run("click Steve 15").contains("config.yml and messages.yml reloaded."));
        // The admin buttons run format, admin stats and reload, just like typing them.
        assertTrue(run("click Steve 11").contains("Switched to Legacy formatting!"));
        // Switches the format back so later messages are read in the first mode.
        run("Steve: /cfz format");

        run("Alex: /cfz coinflip 100");
        // Only checked, not taken, so Alex is left holding 200.
        bet("Alex", 45, "50");
        String stats = run("Steve: /cfz admin stats");
        assertTrue(stats.contains("Pending coin flips: 1, staked: 100") && stats.contains("Open roulette tables: 1"));
        assertTrue(run("Steve: /cfz admin cancel").contains("Usage: /cfz admin cancel <player>"));
        assertTrue(run("Steve: /cfz admin cancel Bob").contains("Bob has no coin flip or roulette table to cancel."));
        assertTrue(run("Steve: /cfz admin cancel alex").contains("Cancelled the games of alex."));
        // The 100 coin flip stake came back; the idle table had taken nothing.
        assertEquals(300, server.balance("Alex"));
        assertTrue(plugin.getActiveRoulettes().isEmpty() && plugin.getPendingCoinFlips().isEmpty());

        run("Alex: /cfz coinflip 100", "Steve: /cfz coinflip 50");
        bet("Alex", 45, "50");
        // Two coin flips from two players, and Alex's one idle table.
        assertTrue(run("Steve: /cfz admin cleanup").contains("Refunded 2 coin flips and closed 1 roulette tables."));
        assertEquals(300, server.balance("Alex"));
        assertEquals(500, server.balance("Steve"));
        assertTrue(run("Steve: /cfz admin nothing").contains("Unknown subcommand."));
    }
}
