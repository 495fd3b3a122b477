/*
 * Checks the plugin as a whole on the simulated server: the files written and both command names
 * bound at start, self-disabling without an economy, refunds at stop, the coin flip command's
 * checks, stats, help, reload, the format toggle and the permission guards. Each test starts from
 * the loaded server that ServerTestBase provides, with Steve holding 500 and Alex 300.
 */
package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class CoinFlipZTest extends ServerTestBase {

    @Test
    void startWritesItsFilesAndBindsBothCommands() {
        assertTrue(new File(workDir, "plugins/CoinFlipZ/config.yml").isFile());
        assertTrue(new File(workDir, "plugins/CoinFlipZ/messages.yml").isFile());
        assertTrue(server.output().contains("[INFO] [CoinFlipZ] CoinFlipZ has been enabled!"));
        assertTrue(run("Steve: /coinflipz help").contains("[Steve] --- CoinFlipZ help ---"));
        assertTrue(run("Steve: /cfz help").contains("[Steve] --- CoinFlipZ help ---"));
    }

    @Test
    void withoutVaultItDisablesItself() throws Exception {
        // The false here builds a server with no economy, so the plugin should refuse to start.
        server = new StandInServer(workDir, false);
        // Loads the plugin again from the compiled classes into that server.
        CoinFlipZ disabled = (CoinFlipZ) server.load(new File("target/classes"));
        assertFalse(disabled.isEnabled());
        assertTrue(server.output().contains("[SEVERE] [CoinFlipZ] Vault or compatible economy plugin not found! Plugin will be disabled."));
        // A disabled plugin leaves /cfz unbound.
        assertTrue(run("join Steve", "Steve: /cfz").contains("[Steve] Unknown command: /cfz"));
    }

    @Test
    void stopRefundsEveryPendingStake() {
        // Alex's coin flip waits while Alex is offline.
        run("Steve: /cfz coinflip 100", "Alex: /cfz coinflip 50", "quit Alex");
        // A roulette table still spinning at the stop has taken its stakes
        run("Steve: /cfz roulette", "click Steve 45", "Steve: 100", "Steve: /cfz roulette", "click Steve 53");
        String out = run("stop");
        // 500 again means both the coin flip stake and the spinning table's stake were returned.
        assertEquals(500, server.balance("Steve"));
        assertEquals(300, server.balance("Alex"));
        assertTrue(out.contains("[Steve] The server is stopping: your coin flip stake is back."));
        // Offline Alex gets the 50 back but no message.
        assertFalse(out.contains("[Alex]"));
    }

    @Test
    void coinFlipCommandChecksTheStake() {
        // A missing amount is answered as being under the minimum.
        assertTrue(run("Steve: /cfz coinflip").contains("The minimum bet is 10."));
        assertTrue(run("Steve: /cfz coinflip ten").contains("That is not a number."));
        assertTrue(run("Steve: /cfz coinflip 5").contains("The minimum bet is 10."));
        assertTrue(run("Steve: /cfz coinflip 10001").contains("The maximum bet is 10000."));
        // 501 is more than Steve's 500.
        assertTrue(run("Steve: /cfz coinflip 501").contains("You do not have enough money."));
        assertEquals(500, server.balance("Steve"));

        String out = run("Steve: /cfz coinflip 100");
        // Other players hear about the new game and how to join it.
        assertTrue(out.contains("[Alex] Steve started a coin flip for 100! Type /cfz join Steve to play."));
        assertTrue(out.contains("[Steve] [CoinFlipZ] Your coin flip is waiting for an opponent."));
        assertEquals(400, server.balance("Steve"));
        // A second game replaces the first, whose stake comes back
        run("Steve: /cfz coinflip 50");
        // 500 less the new 50 stake, the earlier 100 having been refunded.
        assertEquals(450, server.balance("Steve"));
    }

    @Test
    void statsCountThePlayersGames() {
        assertTrue(run("Steve: /cfz stats").contains("[Steve] Games played: 0"));
        String game = run("Steve: /cfz coinflip 100", "Alex: /cfz join Steve");
        // The winner is random, so it is read from the output.
        String winner = game.contains("[Steve] [CoinFlipZ] You won") ? "Steve" : "Alex";
        String loser = winner.equals("Steve") ? "Alex" : "Steve";

        String won = run(winner + ": /cfz stats");
        // The winner staked 100 and took 200: a win rate of 100% and a profit of 100.
        for (String line : new String[] {"Games played: 1", "Games won: 1", "Win rate: 100%", "Total wagered: 100",
                "Total winnings: 200", "Net profit: 100", "Biggest win: 200"}) {
            assertTrue(won.contains("[" + winner + "] " + line), line);
        }
        String lost = run(loser + ": /cfz stats");
        // The loser staked 100 and won nothing, so the profit is -100.
        assertTrue(lost.contains("Games won: 0") && lost.contains("Win rate: 0%") && lost.contains("Net profit: -100"));
    }

    @Test
    void helpShowsAdminLinesToAdminsOnlyInBothModes() {
        String help = run("Alex: /cfz help");
        assertTrue(help.contains("[Alex] /cfz join <player> - Join a player's coin flip game"));
        // Alex is not an operator, so no admin lines are shown.
        assertFalse(help.contains("/cfz admin cleanup"));

        run("op Steve");
        assertTrue(run("Steve: /cfz help").contains("[Steve] /cfz admin cleanup - Force cleanup all games"));
        // Switches to legacy formatting, so the help is checked in both modes.
        run("Steve: /cfz format");
        String legacy = run("Steve: /cfz help");
        assertTrue(legacy.contains("[Steve] /cfz admin cancel <player> - Cancel player's games"));
        assertTrue(legacy.contains("[Steve] /cfz join <player> - Join a player's coin flip game"));
        assertTrue(legacy.contains("[Steve] --- CoinFlipZ help ---") && legacy.contains("[Steve] /cfz stats - Show your stats"));
    }

    @Test
    void reloadReadsBothFilesAgain() throws Exception {
        Path messages = workDir.toPath().resolve("plugins/CoinFlipZ/messages.yml");
        Path config = workDir.toPath().resolve("plugins/CoinFlipZ/config.yml");
        // Edits both files on disk, so only a real re-read shows the changes.
        Files.writeString(messages, Files.readString(messages).replace("Unknown subcommand.", "No such subcommand."));
        Files.writeString(config, Files.readString(config).replace("min-bet: 10.0", "min-bet: 20.0"));

        assertTrue(run("op Steve", "Steve: /cfz reload").contains("config.yml and messages.yml reloaded."));
        assertTrue(run("Steve: /cfz nothing").contains("No such subcommand."));
        // 15 now falls under the new minimum of 20.
        assertTrue(run("Steve: /cfz coinflip 15").contains("The minimum bet is 20."));
    }

    @Test
    void formatTestAndDebugForAdmins() throws Exception {
        run("op Steve");
        assertTrue(run("Steve: /cfz format").contains("[Steve] Switched to Legacy formatting!"));
        // The format toggle is written into config.yml, not just kept in memory.
        assertTrue(Files.readString(workDir.toPath().resolve("plugins/CoinFlipZ/config.yml")).contains("use-minimessage: false"));
        assertTrue(run("Steve: /cfz test").contains("[Steve] Current mode: Legacy"));
        assertTrue(run("Steve: /cfz format").contains("[Steve] Switched to MiniMessage formatting!"));

        String test = run("Steve: /cfz test");
        assertTrue(test.contains("[Steve] === MiniMessage Test ===") && test.contains("[Steve] Simple colored text"));
        String debug = run("Steve: /cfz debug");
        assertTrue(debug.contains("[Steve] Config MiniMessage setting: true") && debug.contains("[Steve] Config file exists: true"));
    }

    @Test
    void guardsTurnAwayConsoleNonAdminsAndUnknownSubcommands() {
        // A console line has no player prefix.
        assertTrue(run("/cfz").contains("Only players can use this command."));
        for (String subcommand : new String[] {"admin", "reload", "format", "test", "debug"}) {
            // Alex is not an operator, so every admin subcommand is refused.
            assertTrue(run("Alex: /cfz " + subcommand).contains("[Alex] [CoinFlipZ] You do not have permission to do that."), subcommand);
        }
        assertTrue(run("Alex: /cfz dance").contains("[Alex] [CoinFlipZ] Unknown subcommand. Type /cfz help."));
    }
}
