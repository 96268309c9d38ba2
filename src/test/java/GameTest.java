/*
 * Plays BaseballCanvas through its keyPressed, paint, run and commandAction methods in the
 * emulator, then tests Board's rules on the Boards the game built. setUp seeds the shared
 * GameRandom with 7 before the game starts, so the sequence of rolls is fixed, and resets the
 * static commandState so the network test can wait for the probe. Tests reach the canvas's
 * package-private fields, such as cursor, runs and message, to set up states and check results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

    private CPBL midlet;
    private BaseballCanvas game;

    @Before
    public void setUp() throws Exception {
        Emulator.setUp();
        GameRandom.random.setSeed(7);
        BaseballCanvas.commandState = 0;
        midlet = new CPBL();
        midlet.startApp();
        game = (BaseballCanvas) Emulator.await(midlet, BaseballCanvas.class);
    }

    private void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            game.keyPressed(key);
        }
    }

    private int firstBullpenRow() {
        // Bullpen rows start after the 9 batters, the pitcher row and the bench.
        return 10 + game.user.bench.length;
    }

    // Over a team's pitchers: 0 runs allowed, 1 wins and losses, 2 innings pitched.
    private static int sum(Board team, int which) {
        int total = 0;
        // Pitchers follow the batters in pieces, so the sum starts at batterCount.
        for (int i = BaseballCanvas.batterCount; i < team.pieces.length; i++) {
            EnemyStats p = (EnemyStats) team.pieces[i];
            int stat[] = {p.totalRoundsA, p.counterA + p.counterB, p.historyLengthA};
            total += stat[which];
        }
        return total;
    }

    @Test
    public void startSetsUpBothTeamsWithAStarterAndNineBatters() {
        for (Board team : new Board[] {game.user, game.cpu}) {
            EnemyStats starter = team.getPitcher();
            assertTrue(starter.level == 0 || starter.level == 3);
            for (int i = 0; i < 9; i++) {
                assertEquals(i + 1, team.batters[i].pendingType);
            }
            assertEquals(3, team.bench.length);
            assertEquals(6, team.bullpen.length);
        }
        game.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void plateAppearancesRecordRunsOutsAndTheBattingOrder() {
        PlayerStats leadOff = game.user.getBatter();
        press(Canvas.KEY_NUM5, 1);
        assertEquals(1, leadOff.historyLength);
        // One plate appearance counts one batter faced and four pitches of stamina for the
        // computer's starter.
        assertEquals(1, game.cpu.getPitcher().specialCountA);
        assertEquals(4, game.cpu.getPitcher().staminaUsed);
        assertTrue(game.message, game.message.startsWith(leadOff.playerName + ": "));

        // Playing until inning 4 finishes three innings for each side.
        while (game.inning < 4) {
            press(Canvas.KEY_NUM5, 1);
        }
        int rbi = 0;
        for (int i = 0; i < BaseballCanvas.batterCount; i++) {
            rbi += ((PlayerStats) game.user.pieces[i]).blockCount;
        }
        assertEquals(game.runs[0], sum(game.cpu, 0));
        assertEquals(game.runs[0], rbi);
        assertEquals(game.runs[1], sum(game.user, 0));
        // Innings pitched are hundreds plus outs, so three full innings total 300 across each
        // team's pitchers.
        assertEquals(300, sum(game.cpu, 2));
        assertEquals(300, sum(game.user, 2));
    }

    @Test
    public void aFinishedGameRecordsAWinAndALossAndSetsUpTheNext() {
        // Plays until the user's Board has a game recorded; endGame has then already started the
        // next game.
        while (game.user.games == 0) {
            press(Canvas.KEY_NUM5, 1);
        }
        assertEquals(1, game.user.wins + game.user.losses);
        assertEquals(game.user.wins, game.cpu.losses);
        // One W for the winning pitcher and one L for the losing one.
        assertEquals(2, sum(game.user, 1) + sum(game.cpu, 1));
        assertEquals(1, game.inning);
        assertEquals(0, game.runs[0] + game.runs[1]);
        EnemyStats starter = game.user.getPitcher();
        // The user's starter for the new game begins fully rested, with no batters faced.
        assertEquals(starter.fullStamina, starter.currentStamina);
        assertEquals(0, starter.specialCountA);
    }

    @Test
    public void twoMarkedRowsSwapABenchBatterInAndUndoPutsTheLineupBack() {
        PlayerStats starter = game.user.batters[0];
        PlayerStats bench = game.user.bench[0];
        byte position = starter.state;
        // Row 0 is the leadoff batter and row 10 the first bench player; marking both swaps them.
        game.cursor = 0;
        press(Canvas.KEY_NUM1, 1);
        game.cursor = 10;
        press(Canvas.KEY_NUM1, 1);
        assertSame(bench, game.user.batters[0]);
        assertEquals(position, bench.state);
        // The replaced starter's state becomes -2, and after undo the bench player's is -1.
        assertEquals(-2, starter.state);

        press(Canvas.KEY_NUM7, 1);
        assertSame(starter, game.user.batters[0]);
        assertEquals(position, starter.state);
        assertEquals(-1, bench.state);
    }

    @Test
    public void keptChangesStayAndNoteWhoEnteredTheGame() {
        PlayerStats bench = game.user.bench[0];
        game.cursor = 8;
        press(Canvas.KEY_NUM1, 1);
        game.cursor = 10;
        press(Canvas.KEY_NUM1, 1);
        // Key 3 keeps the swap, so the undo that follows leaves it in place and the bench player
        // is among selected.
        press(Canvas.KEY_NUM3, 1);
        press(Canvas.KEY_NUM7, 1);
        assertSame(bench, game.user.batters[8]);
        assertTrue(game.user.selected.contains(bench));
    }

    @Test
    public void pitchingChangeIsRefusedUntilThePitcherHasFacedABatter() {
        EnemyStats starter = game.user.getPitcher();
        EnemyStats reliever = game.user.bullpen[0];
        game.cursor = firstBullpenRow();
        press(Canvas.KEY_NUM1, 1);
        assertSame(starter, game.user.getPitcher());
        assertTrue(game.message, game.message.startsWith("Refused"));

        // Plays to the bottom half, then one more plate appearance so the user's starter has faced
        // a batter and canSwap allows the change.
        while (game.user.isPhaseZero()) {
            press(Canvas.KEY_NUM5, 1);
        }
        press(Canvas.KEY_NUM5, 1);
        game.cursor = firstBullpenRow();
        press(Canvas.KEY_NUM1, 1);
        assertSame(reliever, game.user.getPitcher());
        assertEquals(-2, starter.state);
    }

    @Test
    public void theComputerChangesItsTiredPitcher() {
        EnemyStats starter = game.cpu.getPitcher();
        // With 200 stamina used, the first plate appearance brings in a level 2 reliever and
        // leaves one fewer arm in the bullpen.
        starter.staminaUsed = 200;
        press(Canvas.KEY_NUM5, 1);
        assertNotSame(starter, game.cpu.getPitcher());
        assertEquals(2, game.cpu.getPitcher().level);
        assertEquals(5, game.cpu.bullpen.length);
    }

    @Test
    public void leaderboardsSortOneCriterionAKeyPress() {
        while (game.inning < 5) {
            press(Canvas.KEY_NUM5, 1);
        }
        // Key 2 opens the batting leaders at criterion 0, averages from highest down.
        press(Canvas.KEY_NUM2, 1);
        for (int i = 1; i < BaseballCanvas.batterCount; i++) {
            assertTrue(((PlayerStats) game.user.pieces[i - 1]).getAverage() >= ((PlayerStats) game.user.pieces[i]).getAverage());
        }
        // Of five presses of 8, the first switches to pitching at 0 and the next four reach
        // criterion 4, ERA, listed lowest first.
        press(Canvas.KEY_NUM8, 5);
        assertTrue(game.message, game.message.startsWith("Pitching: ERA"));
        for (int i = BaseballCanvas.batterCount + 1; i < game.user.pieces.length; i++) {
            assertTrue(((EnemyStats) game.user.pieces[i - 1]).getEra() <= ((EnemyStats) game.user.pieces[i]).getEra());
        }
        game.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void networkCheckReadsOnlineThenOfflineWhenTheServerIsGone() throws Exception {
        // Waits for the probe started by initGame to report.
        for (int i = 0; i < 100 && BaseballCanvas.commandState == 0; i++) {
            Thread.sleep(50);
        }
        // The probes of earlier tests share the static connection: let them end.
        Thread.sleep(300);
        // run is called on the test thread, so its result is set when it returns.
        game.run();
        assertEquals(97, BaseballCanvas.commandState);
        String address = Emulator.properties.get("Network-Check-URL");
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // A free port with nothing listening makes the probe report offline; the real address is
        // put back afterwards.
        Emulator.properties.put("Network-Check-URL", "http://localhost:" + closed.getLocalPort() + "/ping");
        game.run();
        Emulator.properties.put("Network-Check-URL", address);
        assertEquals(98, BaseballCanvas.commandState);
    }

    @Test
    public void pausedGamePlaysNothingUntilResumed() {
        // While paused, key 5 plays nothing, and startApp lets it play again.
        midlet.pauseApp();
        assertTrue(game.isPaused);
        press(Canvas.KEY_NUM5, 1);
        assertEquals(0, game.cpu.getPitcher().specialCountA);
        midlet.startApp();
        press(Canvas.KEY_NUM5, 1);
        assertEquals(1, game.cpu.getPitcher().specialCountA);
    }

    @Test
    public void exitCommandLeavesThroughTheLauncher() {
        // Any command, even null, leaves through the launcher and destroys the MIDlet.
        game.commandAction(null, game);
        assertTrue(Emulator.destroyed);
    }

    // Board's rules.

    @Test
    public void startGamePicksARandomStarterOrTheRestedOneWithTheMostRawHits() {
        // With every pitcher at stamina 1, startGame(1) still picks one at stamina 1; once one
        // pitcher is rested, he is the one picked.
        Board team = game.user;
        for (int i = BaseballCanvas.batterCount; i < team.pieces.length; i++) {
            ((EnemyStats) team.pieces[i]).currentStamina = 1;
        }
        team.startGame((byte) 1);
        assertEquals(1, team.getPitcher().currentStamina);
        EnemyStats rested = (EnemyStats) team.pieces[BaseballCanvas.batterCount + 2];
        rested.currentStamina = rested.fullStamina;
        team.startGame((byte) 1);
        assertSame(rested, team.getPitcher());
        for (int i = BaseballCanvas.batterCount; i < team.pieces.length; i++) {
            ((EnemyStats) team.pieces[i]).currentStamina = ((EnemyStats) team.pieces[i]).fullStamina;
            ((EnemyStats) team.pieces[i]).rawHits = 0;
        }
        team.startGame((byte) 1); // none rested with hits, none tired: none picked

        // Mode 0 picks a level 0 starter whose savedState is 0.
        team.startGame((byte) 0);
        assertEquals(0, team.getPitcher().level);
        assertEquals(0, team.getPitcher().savedState);
    }

    @Test
    public void swapSlotsExchangesPositionsOrSendsTheReplacedPlayerOut() {
        Board team = game.user;
        PlayerStats first = team.batters[0];
        PlayerStats second = team.batters[1];
        byte one = first.state;
        byte two = second.state;
        // With false, the two players exchange positions.
        team.swapSlots(false, first, second);
        assertEquals(two, first.state);
        assertEquals(one, second.state);

        PlayerStats bench = team.bench[0];
        // With true, the bench player takes the replaced player's position and that player goes
        // out with -1; a later swap with false marks the bench player -2.
        team.swapSlots(true, bench, first);
        assertEquals(two, bench.state);
        assertEquals(-1, first.state);
        team.swapSlots(false, bench, team.bench[1]);
        assertEquals(-2, bench.state);
    }

    @Test
    public void canSwapAndFindRelieverWithoutACloser() {
        Board team = game.cpu;
        // Before any batter is faced, the computer cannot change pitchers with true but can with
        // false.
        assertFalse(team.canSwap(true));
        assertTrue(team.canSwap(false));
        for (int i = 0; i < team.bullpen.length; i++) {
            team.bullpen[i].level = 1;
        }
        // With every bullpen arm at level 1, findReliever returns the first one.
        assertSame(team.bullpen[0], team.findReliever());
    }

    @Test
    public void pitchesAreDrawnOnlyAmongThoseWithWeight() {
        EnemyStats pitcher = game.cpu.getPitcher();
        // Only slot 2 has weight, so all 20 draws return its type.
        pitcher.slotValues = new byte[] {0, 0, 30, 0, 0};
        for (int i = 0; i < 20; i++) {
            assertEquals(pitcher.slotTypes[2], pitcher.getSlotType());
        }
    }
}
