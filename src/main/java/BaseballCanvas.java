/*
 * Runs a nine-inning baseball game between the first two teams read from roster.txt, the user's
 * Board batting in the top half and the computer's in the bottom, one plate appearance per key
 * press. initGame must run first: it loads the rosters, sets up both Boards, shows this Canvas and
 * starts a network probe on a second thread whose result reaches paint through the static
 * commandState. keyPressed dispatches to play, mark, the keep and undo calls on Board, or the
 * leader views, and every key ends in a repaint. paint then draws the score lines and a scrolling
 * list of rows built by rowPiece and row.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 野球画面 / Baseball screen
public final class BaseballCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Static, so the probe threads of every instance share this one connection.
     */
    public static HttpConnection connection;
    /**
     * Network status read by paint: 97 shows online, 98 offline, 105 refused, and any other value
     * checking.
     */
    public static int commandState;
    public static byte batterCount;

    private static final String POSITIONS[] = {"P", "C", "1B", "2B", "3B", "SS", "LF", "CF", "RF", "DH"};
    /**
     * Indexed by the outcome code from play: 0 to 4 come from HITS, and 6 to 13 are outs as 6 +
     * roll % 8.
     */
    private static final String OUTCOMES[] = {"walk", "single", "double", "triple", "home run", "hit by pitch",
        "groundout", "strikeout", "flyout", "lineout", "popout", "foul out", "groundout", "flyout"};
    /**
     * Bases a hit gives, drawn by roll % 10, so each entry is one tenth of the hits: half are
     * singles, a fifth doubles, one triple, one home run, and one 0 that OUTCOMES names a walk.
     */
    private static final byte HITS[] = {1, 1, 1, 1, 1, 2, 2, 3, 4, 0};
    /**
     * Labels for criterion; their order matches the value arrays built in row.
     */
    private static final String BATTING[] = {"AVG", "H", "HR", "RBI", "SB", "RTG"};
    private static final String PITCHING[] = {"W", "L", "SV", "HLD", "ERA", "K", "RTG"};

    /**
     * While true, keyPressed ignores every key and paint shows only Paused.
     */
    public boolean isPaused;
    private final CPBL midlet;
    private final Display display;
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    /**
     * The first team line in roster.txt becomes user, which bats in the top half; any later team
     * line replaces cpu.
     */
    Board user;
    Board cpu;
    int inning;
    int outs;
    /**
     * Runners as bits: bit 0 is first base, bit 1 second and bit 2 third; play keeps the value
     * within 0 to 7.
     */
    private int bases;
    /**
     * runs[0] counts the user's runs and runs[1] the computer's; newGame replaces the array.
     */
    int runs[];
    String message = "5 play 1 mark 3 keep 7 undo 2/8 leaders";
    /**
     * Selected row, 0-based over the rows of the current mode; paint clamps it to rowCount() - 1.
     */
    int cursor;
    /**
     * Lineup row of the first batter marked for a swap, or -1 when none is marked.
     */
    private int marked = -1;
    /**
     * 0 lists the lineup, bench and bullpen; 1 the batting leaders; 2 the pitching leaders.
     */
    private int mode;
    /**
     * Index into BATTING when mode is 1, or into PITCHING when mode is 2.
     */
    private byte criterion;

    public BaseballCanvas(CPBL midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    public final void initGame() {
        try {
            loadTeams();
        } catch (IOException e) {
            // An IOException while reading the roster is rethrown unchecked with its text, which
            // stops startup.
            throw new RuntimeException(e.toString());
        }
        // Mode 0 is used for the first game only; endGame starts each later one with mode 1, which
        // Board.startGame treats differently when it picks starters.
        newGame((byte) 0);
        addCommand(exitCommand);
        setCommandListener(this);
        display.setCurrent(this);
        // The probe runs run() on its own thread so an HTTP wait never blocks the key and paint
        // thread; ten seconds later the probe thread is handed to a ConnectionTimeout.
        Thread probe = new Thread(this);
        probe.start();
        new Timer().schedule(new ConnectionTimeout(probe), 10000);
    }

    // ネットワーク確認 / Network check on its own thread
    public final void run() {
        // Blocks this thread until the probe finishes; the repaint then redraws the Network line
        // from commandState.
        new HttpProbe(midlet.getAppProperty("Network-Check-URL")).run();
        repaint();
    }

    // One team a line "name batters pitchers", then its players:
    // "B name primary secondary position order rating" and
    // "P name level stamina rawHits rating pitch weight ...".
    private void loadTeams() throws IOException {
        // Bytes are read one at a time and each is cast to a char, so the file is taken as
        // single-byte text.
        InputStream in = getClass().getResourceAsStream("/roster.txt");
        StringBuffer buffer = new StringBuffer();
        for (int c = in.read(); c >= 0; c = in.read())
            buffer.append((char) c);
        in.close();
        // The added '\n' lets the last line be split like the others even without its own newline.
        String text = buffer.append('\n').toString();
        Board team = null;
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            Vector f = new Vector();
            // The trailing space lets the field loop cut off the last field too, and trim comes
            // first so runs of spaces give no empty fields; e.g. "B x 2 3 -1 1 30" gives seven
            // fields.
            String line = text.substring(start, end).trim() + " ";
            start = end + 1;
            for (int i = line.indexOf(' '); i > 0; i = line.indexOf(' ')) {
                f.addElement(line.substring(0, i));
                line = line.substring(i).trim() + " ";
            }
            // Blank lines give no fields and are skipped.
            if (f.size() == 0)
                continue;
            // B and P lines are added to the most recent team line; one before any team line would
            // find team still null.
            if (f.elementAt(0).equals("B")) {
                PlayerStats b = new PlayerStats();
                b.playerName = (String) f.elementAt(1);
                b.primaryType = number(f, 2);
                b.secondaryType = number(f, 3);
                b.resetState = number(f, 4);
                b.defaultType = number(f, 5);
                b.value = number(f, 6);
                team.addPiece(b);
            } else if (f.elementAt(0).equals("P")) {
                EnemyStats p = new EnemyStats();
                p.playerName = (String) f.elementAt(1);
                p.level = number(f, 2);
                p.fullStamina = number(f, 3);
                p.currentStamina = p.fullStamina;
                p.rawHits = number(f, 4);
                p.value = number(f, 5);
                // Remaining fields pair up from field 6 as pitch type and weight; a last field
                // without its weight makes number throw, and the pairs must fit in slotTypes and
                // slotValues.
                for (int i = 0; 6 + 2 * i < f.size(); i++) {
                    p.slotTypes[i] = number(f, 6 + 2 * i);
                    p.slotValues[i] = number(f, 7 + 2 * i);
                }
                team.addPiece(p);
            } else {
                // Any other first field starts a team: the first gets 0 passed to Board and
                // becomes user, and each later one gets 1 and becomes cpu.
                team = new Board((byte) (user == null ? 0 : 1));
                team.name = (String) f.elementAt(0);
                // Sized for batters plus pitchers from fields 1 and 2; addPiece fills it.
                team.pieces = new Piece[number(f, 1) + number(f, 2)];
                if (user == null) {
                    user = team;
                    batterCount = number(f, 1); // Board reads the user's batter count here
                } else
                    cpu = team;
            }
        }
    }

    private static byte number(Vector f, int i) {
        // Byte.parseByte throws NumberFormatException for text that is not a whole number from
        // -128 to 127, and a missing field throws from elementAt.
        return Byte.parseByte((String) f.elementAt(i));
    }

    /**
     * Resets innings, outs, bases and runs and puts the user at bat; the same two Board objects
     * are reused from game to game.
     */
    private void newGame(byte mode) {
        setUp(user, mode);
        setUp(cpu, mode);
        inning = 1;
        outs = 0;
        bases = 0;
        runs = new int[2];
        // Phase zero is the top half, in which play has the user batting.
        user.enterPhaseZero();
    }

    private static void setUp(Board team, byte mode) {
        team.startGame(mode);
        team.refreshAll();
        team.refreshSelected();
    }

    // 打席 / One plate appearance
    final void play() {
        // The half inning comes from the user's Board phase: phase zero means the user bats and
        // the computer pitches.
        boolean top = user.isPhaseZero();
        Board batting = top ? user : cpu;
        PlayerStats batter = batting.getBatter();
        EnemyStats pitcher = (top ? cpu : user).getPitcher();
        // The bound adds the batter's value to twice the weight of the pitch the pitcher draws, so
        // any roll below batter.value is a hit. E.g. value 30 and weight 20 give nextInt(70): roll
        // 23 is HITS[3], a single, and roll 45 is an out with code 6 + 45 % 8 = 11, foul out. The
        // bound must be positive or nextInt throws.
        int roll = GameRandom.random.nextInt(batter.value + pitcher.getSlotValue(pitcher.getSlotType()) * 2);
        byte code = roll < batter.value ? HITS[roll % HITS.length] : (byte) (6 + roll % 8);
        batter.recordPlateAppearance(code);
        pitcher.recordBatterFaced(code);
        pitcher.staminaUsed += 4; // about four pitches a plate appearance
        int scored = 0;
        // Codes 0 to 4 put runners on; every other code is an out.
        if (code < 5) {
            int n = Math.max(code, 1);
            // Each runner moves n bases and the batter lands on base n. E.g. runners on first and
            // third (0b101) and a double: (0b101 << 2) | 0b10 = 0b10110. The loop counts the one
            // bit above third base as a run, and & 7 leaves 0b110, runners on second and third. A
            // walk, code 0, moves runners like a single.
            bases = (bases << n) | (1 << (n - 1));
            for (int b = bases >> 3; b != 0; b >>= 1)
                scored += b & 1;
            bases &= 7;
        } else {
            outs++;
            // Innings pitched are kept as hundreds plus outs: each out adds 1, but when the count
            // ends in 2 the third out adds 98 to reach the next hundred, so 102 becomes 200.
            pitcher.addInningsPitched((short) (pitcher.historyLengthA % 100 == 2 ? 98 : 1));
        }
        // Each run is charged as earned to the current pitcher and credited as batted in to this
        // batter.
        for (int i = 0; i < scored; i++) {
            pitcher.addEarnedRun();
            batter.addRunBattedIn();
        }
        runs[top ? 0 : 1] += scored;
        message = batter.playerName + ": " + OUTCOMES[code] + (scored > 0 ? ", " + scored + " scored" : "");
        // The batting order runs 1 to 9 and wraps: 9 % 9 + 1 = 1.
        batting.activeIndex = (byte) (batting.activeIndex % 9 + 1);
        // Checked after every plate appearance in either half: once the computer's pitcher is at
        // stamina 1 or below and the bullpen is not empty, findReliever's choice comes in and the
        // lineup is kept.
        if (cpu.getPitcher().getMinStamina() <= 1 && cpu.bullpen.length > 0) {
            cpu.swapPitcher(false, cpu.findReliever());
            cpu.keepLineup();
            message += "; new " + cpu.name + " pitcher";
        }
        if (outs < 3)
            return;
        outs = 0;
        bases = 0;
        // After the top half the user's Board moves to phase one and the computer bats. After the
        // bottom half the next inning starts, and the bottom of the ninth ends the game whatever
        // the score.
        if (top) {
            user.enterPhaseOne();
        } else if (inning < 9) {
            user.enterPhaseZero();
            inning++;
        } else {
            endGame();
        }
    }

    /**
     * A tie records no result. Otherwise the winning and losing Boards and their current pitchers
     * are credited, both teams rest, and a new game starts in mode 1.
     */
    private void endGame() {
        message = "Final: " + user.name + " " + runs[0] + ", " + cpu.name + " " + runs[1];
        if (runs[0] != runs[1]) {
            Board winner = runs[0] > runs[1] ? user : cpu;
            Board loser = winner == user ? cpu : user;
            winner.addWin();
            // counterA and counterB are the W and L columns that row shows in the pitching
            // leaders.
            winner.getPitcher().addCounterA();
            loser.addLoss();
            loser.getPitcher().addCounterB();
        }
        rest(user);
        rest(cpu);
        newGame((byte) 1);
    }

    /**
     * Only pitchers who faced a batter (specialCountA above 0) lose stamina, by staminaUsed / 20 +
     * 1: 4 pitches cost 1 and 60 cost 4. Then the whole team recovers 1.
     */
    private static void rest(Board team) {
        for (int i = 0; i < team.pieces.length; i++) {
            if (!team.pieces[i].isPitcher())
                continue;
            EnemyStats p = (EnemyStats) team.pieces[i];
            if (p.specialCountA > 0)
                p.reduceStamina((byte) (p.staminaUsed / 20 + 1));
        }
        team.recoverStamina((byte) 1);
    }

    // 選手交代 / Mark two batters to swap them, or a bullpen pitcher to bring him in
    final void mark() {
        // Row 9 is the current pitcher and cannot be marked; rowPiece is read before that check,
        // so the cursor must be a valid row.
        Piece p = rowPiece(cursor);
        if (cursor == 9) {
            return;
        } else if (p.isPitcher()) {
            if (!user.canSwap(true)) {
                message = "Refused: the pitcher has faced no batter";
                return;
            }
            user.swapPitcher(false, (EnemyStats) p);
            message = p.playerName + " now pitching";
        } else if (marked < 0) {
            marked = cursor;
            message = p.playerName + " marked";
            return;
        } else {
            PlayerStats first = (PlayerStats) rowPiece(marked);
            user.swapBatters(false, first, (PlayerStats) p);
            message = "Swapped " + first.playerName + " and " + p.playerName;
        }
        // Cleared after a pitching change or a swap.
        marked = -1;
    }

    private void showLeaders(int board) {
        // Pressing the same board again steps criterion, wrapping after 6 batting or 7 pitching
        // labels; switching boards starts at 0. E.g. from the lineup, five presses of 8 give 0, 1,
        // 2, 3, 4, which is ERA.
        criterion = (byte) (mode == board ? (criterion + 1) % (board == 1 ? 6 : 7) : 0);
        mode = board;
        // Sorting reorders user.pieces itself, which rowPiece reads in the leader modes.
        if (board == 1)
            user.sortBatters(criterion);
        else
            user.sortPitchers(criterion);
        message = (board == 1 ? "Batting: " + BATTING[criterion] : "Pitching: " + PITCHING[criterion]) + " leaders";
    }

    protected final void keyPressed(int keyCode) {
        if (isPaused)
            return;
        int action = getGameAction(keyCode);
        // Keys 2 and 8 are tested by key code before the game actions, since getGameAction may map
        // them to UP and DOWN.
        if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
            showLeaders(keyCode == KEY_NUM2 ? 1 : 2);
        } else if (action == UP) {
            cursor = Math.max(cursor - 1, 0);
        } else if (action == DOWN) {
            cursor = Math.min(cursor + 1, rowCount() - 1);
        } else if (mode != 0) {
            mode = 0;
        } else if (keyCode == KEY_NUM1) {
            mark();
        } else if (keyCode == KEY_NUM3) {
            user.keepLineup();
            message = "Lineup kept";
        } else if (keyCode == KEY_NUM7) {
            user.undoLineup();
            message = "Lineup undone";
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            play();
        }
        repaint();
    }

    public final void commandAction(Command c, Displayable d) {
        // Exit is the only command added, so any command leaves through WRAPPER.launch.
        WRAPPER.launch(midlet);
    }

    private int rowCount() {
        // Leader views list the batters (pieces 0 to batterCount - 1) or the pitchers (the rest);
        // the lineup view has 9 batters, the current pitcher, then bench and bullpen.
        if (mode != 0)
            return mode == 1 ? batterCount : user.pieces.length - batterCount;
        return 10 + user.bench.length + user.bullpen.length;
    }

    private Piece rowPiece(int i) {
        if (mode != 0)
            return user.pieces[(mode == 1 ? 0 : batterCount) + i];
        // Lineup view rows: 0 to 8 are the lineup, 9 the current pitcher, then the bench, then the
        // bullpen. E.g. with 3 on the bench, row 13 is bullpen[0].
        if (i < 9)
            return user.batters[i];
        if (i == 9)
            return user.getPitcher();
        i -= 10;
        if (i < user.bench.length)
            return user.bench[i];
        return user.bullpen[i - user.bench.length];
    }

    private String row(int i) {
        Piece p = rowPiece(i);
        if (mode != 0) {
            if (p.isBatter()) {
                PlayerStats b = (PlayerStats) p;
                // Both value arrays follow the BATTING and PITCHING label order, so criterion
                // indexes them directly; only the batting average and the ERA need formatting.
                int v[] = {b.getAverage(), b.successfulHits, b.extraHits, b.blockCount, b.bonusCount, b.value};
                return p.playerName + " " + (criterion == 0 ? average(v[0]) : String.valueOf(v[criterion]));
            }
            EnemyStats e = (EnemyStats) p;
            int v[] = {e.counterA, e.counterB, e.counterC, e.counterD, e.getEra(), e.successfulHitsA, e.value};
            return p.playerName + " " + (criterion == 4 ? era(v[4]) : String.valueOf(v[criterion]));
        }
        if (p.isPitcher())
            return (i == 9 ? "P " : "R ") + pitcher((EnemyStats) p);
        PlayerStats b = (PlayerStats) p;
        return (i < 9 ? (i + 1) + "." : "B ") + b.playerName + " "
                + POSITIONS[b.isAssigned() ? b.state : b.primaryType] + " " + average(b.getAverage());
    }

    private static String pitcher(EnemyStats e) {
        return e.playerName + " st " + e.getMinStamina() + " ERA " + era(e.getEra());
    }

    private static String average(int a) {
        // a is in thousandths: 287 gives "1287", whose last three digits make ".287", and 5 gives
        // ".005".
        return a >= 1000 ? "1.000" : "." + String.valueOf(1000 + a).substring(1);
    }

    private static String era(int rate) {
        // rate is in hundredths: 345 gives "3.45", and 1207 gives 12 and "107" cut to "07", so
        // "12.07".
        return rate / 100 + "." + String.valueOf(100 + rate % 100).substring(1);
    }

    protected final void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = font.getHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        if (isPaused) {
            g.drawString("Paused", 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        String net = commandState == 97 ? "online" : commandState == 98 ? "offline"
                : commandState == 105 ? "refused" : "checking";
        String head[] = {
            "Inn " + inning + (user.isPhaseZero() ? " top, " : " bottom, ") + outs + " out",
            user.name + " " + runs[0] + " " + cpu.name + " " + runs[1] + "  W-L " + user.wins + "-" + user.losses,
            cpu.name + ": " + pitcher(cpu.getPitcher()),
            "Network: " + net,
            message
        };
        int y = 0;
        for (int i = 0; i < head.length; i++, y += h)
            g.drawString(head[i], 0, y, Graphics.TOP | Graphics.LEFT);
        // Rows fill the height left under the five header lines.
        int visible = (getHeight() - y) / h;
        // Clamped here because switching mode can shrink the row count below the cursor.
        cursor = Math.min(cursor, rowCount() - 1);
        // Starts so the cursor row is the last one visible once it passes the first screen: with 8
        // visible rows, cursor 12 shows rows 5 to 12.
        for (int i = Math.max(0, cursor - visible + 1); i < rowCount() && y < getHeight(); i++, y += h)
            g.drawString((i == cursor ? ">" : i == marked ? "*" : " ") + row(i), 0, y, Graphics.TOP | Graphics.LEFT);
    }
}
