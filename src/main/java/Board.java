/*
 * Holds one team's roster for a baseball game and the lineup views derived from it. Every piece
 * lives in pieces, and batters, fielders, bench and bullpen are rebuilt from each piece's state
 * and pendingType. Lineup changes go through swapSlots, exchangeBattingOrder, startGame and
 * keepOrUndoLineup, and most of these then rebuild the arrays they affect. keepLineup and
 * undoLineup commit or roll back pending edits through each piece's savedState. Two quicksorts
 * reorder pieces in place by a chosen statistic, and the class also keeps a win/loss record, a
 * two-value phase flag and the time elapsed in the current mode.
 */
import java.util.Vector;

// ゲーム盤クラス / Board class
public final class Board {

    public String name;
    public byte kind;
    public byte kindAlt;
    /**
     * Only 0 and 1 are ever set, through enterPhaseZero and enterPhaseOne, and the constructor
     * starts it at 0.
     */
    private byte phase;
    /**
     * One-based index into batters: getBatter reads batters[activeIndex - 1], so 1 selects the
     * first slot, and startGame resets it to 1.
     */
    public byte activeIndex;
    /**
     * Number of slots in pieces filled by addPiece, which never lets it pass pieces.length;
     * clearAll resets it to 0.
     */
    private byte pieceCount;
    /**
     * The sort methods treat indices below BaseballCanvas.batterCount as PlayerStats and all later
     * indices as EnemyStats.
     */
    public Piece pieces[];
    /**
     * Indexed by field position, which is a piece's state; slot 0 holds the pitcher that
     * getPitcher casts to EnemyStats.
     */
    public Piece fielders[];
    /**
     * Nine slots, each indexed by pendingType - 1 of an assigned batter.
     */
    public PlayerStats batters[];
    /**
     * Batters whose state is -1, rebuilt by refreshBench as an array of exact size.
     */
    public PlayerStats bench[];
    /**
     * Pitchers whose state is -1, rebuilt by refreshBullpen as an array of exact size.
     */
    public EnemyStats bullpen[];
    public byte games;
    public byte wins;
    public byte losses;
    public byte defaultMode;
    /**
     * Current mode; setMode clears elapsed only when this value changes, and 99 is the value used
     * by both the constructor and resetMode.
     */
    public byte noMode;
    /**
     * Time accumulated through addElapsed since the last change of mode.
     */
    public long elapsed;
    public byte layoutA[][][];
    public byte layoutB[][][];
    /**
     * Distinct pieces gathered by refreshSelected and by keepLineup, compared through
     * Vector.contains, which uses equals.
     */
    public Vector selected;

    /**
     * Replaces selected with the entries of collectTop, keeping only the first occurrence of each;
     * null slots from collectTop are added once as well.
     */
    public final void refreshSelected() {
        selected = new Vector();
        Piece refs[] = collectTop();
        for (int i = 0; i < refs.length; i++) {
            if (selected == null)
                selected = new Vector();
            if (!selected.contains(refs[i]))
                selected.addElement(refs[i]);
        }
    }

    /**
     * Starts in phase 0 with the first batting slot active, no pieces counted and mode 99; pieces
     * and the derived arrays stay null until they are assigned.
     */
    public Board(byte kind) {
        phase = 0;
        activeIndex = 1;
        pieceCount = 0;
        noMode = 99;
        this.kind = kind;
    }

    public final boolean isPhaseZero() {
        if (phase == 0)
            return true;
        return false;
    }

    public final boolean isPhaseOne() {
        if (phase == 1)
            return true;
        return false;
    }

    public final void enterPhaseOne() {
        phase = 1;
    }

    public final void enterPhaseZero() {
        phase = 0;
    }

    public final void resetMode() {
        setMode((byte) 99);
    }

    /**
     * Setting the same mode again keeps the accumulated elapsed time, while switching to a
     * different mode restarts it from 0.
     */
    public final void setMode(byte mode) {
        if (noMode != mode) {
            noMode = mode;
            elapsed = 0L;
        }
    }

    public final void addElapsed(long elapsed) {
        this.elapsed += elapsed;
    }

    /**
     * Throws NullPointerException while fielders is still null, and ClassCastException if slot 0
     * holds something other than EnemyStats.
     */
    public final EnemyStats getPitcher() {
        return (EnemyStats) fielders[0];
    }

    public final PlayerStats getBatter() {
        return batters[activeIndex - 1];
    }

    /**
     * Appends at the next free slot; once pieceCount reaches pieces.length, further pieces are
     * dropped without error.
     */
    public final void addPiece(Piece piece) {
        if (pieceCount < pieces.length) {
            pieces[pieceCount] = piece;
            pieceCount++;
        }
    }

    /**
     * Drops the piece and lineup arrays and resets the count, while bench, bullpen and selected
     * keep their references.
     */
    public final void clearAll() {
        pieces = null;
        fielders = null;
        batters = null;
        pieceCount = 0;
    }

    /**
     * Builds ten entries: slots 0 to 8 copy batters and slot 9 takes the pitcher from fielders[0].
     * If batters or fielders is null or too short, the exception is swallowed and the array comes
     * back with its remaining slots null.
     */
    public final Piece[] collectTop() {
        Piece ret[] = null;
        try {
            ret = new Piece[10];
            for (int i = 0; i < ret.length; i++)
                if (ret.length == 10 && i == 9)
                    ret[i] = fielders[0];
                else
                    ret[i] = batters[i];

            return ret;
        } catch (Exception exception) {
        }
        return ret;
    }

    /**
     * Resets every piece to its resetState, commits pending batting slots and refreshes each
     * piece. It then places a starting pitcher at position 0, chosen among pitchers whose level is
     * 0 or 3, and rebuilds all derived arrays. Every element of pieces must be non-null here.
     */
    public final void startGame(byte mode) {
        activeIndex = 1;
        for (byte i = 0; i < pieces.length; i++) {
            pieces[i].resetToDefault();
            if (pieces[i].isBatter())
                ((PlayerStats) pieces[i]).commitPending();
            pieces[i].refresh();
        }

        byte count = 0;
        int index = 0;
        if (mode == 0) {
            // Mode 0 takes the (targetIdx + 1)-th eligible pitcher in array order. Example:
            // targetIdx 2 with eligible pitchers at indices 10, 12 and 15 picks 15; with only two
            // eligible pitchers the loop runs off the end and no pitcher is placed.
            byte targetIdx = (byte) GameRandom.random.nextInt(4);
            for (; index < pieces.length; index++)
                if (pieces[index].isPitcher()
                        && (((EnemyStats) pieces[index]).level == 0 || ((EnemyStats) pieces[index]).level == 3)) {
                    if (count == targetIdx)
                        break;
                    count++;
                }

            // no eligible piece found
            if (index >= pieces.length) {
                refreshAll();
                return;
            }
            // setState(0) moves the chosen pitcher to position 0, and saving at once makes that
            // the state an undo returns to.
            pieces[index].setState((byte) 0);
            pieces[index].swapSavedState(true);
        } else {
            // Other modes prefer a fully rested pitcher with the most rawHits, or else the partly
            // rested one with the most currentStamina; ties keep the lower index. Example: A at
            // full stamina with rawHits 0, B at stamina 5 and C at stamina 7 leave mostRawHits at
            // 0, so C is chosen.
            byte mostRawHits = 0;
            int fullIndex = -1;
            byte mostStamina = 0;
            int partialIndex = -1;
            for (byte i = 0; i < pieces.length; i++)
                if (pieces[i].isPitcher()
                        && (((EnemyStats) pieces[i]).level == 0 || ((EnemyStats) pieces[i]).level == 3))
                    if (((EnemyStats) pieces[i]).currentStamina == ((EnemyStats) pieces[i]).fullStamina) {
                        if (((EnemyStats) pieces[i]).rawHits > mostRawHits) {
                            mostRawHits = ((EnemyStats) pieces[i]).rawHits;
                            fullIndex = i;
                        }
                    } else if (((EnemyStats) pieces[i]).currentStamina > mostStamina) {
                        mostStamina = ((EnemyStats) pieces[i]).currentStamina;
                        partialIndex = i;
                    }

            // no eligible piece found
            if (mostRawHits == 0 && partialIndex < 0) {
                refreshAll();
                return;
            }
            if (mostRawHits == 0) {
                pieces[partialIndex].setState((byte) 0);
                pieces[partialIndex].swapSavedState(true);
            } else {
                pieces[fullIndex].setState((byte) 0);
                pieces[fullIndex].swapSavedState(true);
            }
        }
        refreshAll();
    }

    /**
     * Rebuilds all four derived arrays from the current piece states; each helper swallows its own
     * exceptions, so a failure in one does not stop the rest.
     */
    public final void refreshAll() {
        refreshBattingOrder();
        refreshFielders();
        refreshBench();
        refreshBullpen();
    }

    /**
     * Counts unassigned batters first so the array has exact size, then fills it in pieces order.
     * No candidates yields a zero-length array, while an exception such as a null pieces array
     * leaves bench null or partly filled.
     */
    private void refreshBench() {
        bench = null;
        int count = 0;
        int i = 0;
        try {
            for (; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isOnBench())
                    count++;

            bench = new PlayerStats[count];
            if (count == 0)
                return;
            int index = 0;
            for (i = 0; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isOnBench()) {
                    bench[index] = (PlayerStats) pieces[i];
                    index++;
                }

            return;
        } catch (Exception exception) {
        }
    }

    /**
     * Uses the same two-pass scheme as refreshBench, here for unassigned pitchers cast to
     * EnemyStats.
     */
    private void refreshBullpen() {
        bullpen = null;
        int count = 0;
        int i = 0;
        try {
            for (; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isInBullpen())
                    count++;

            bullpen = new EnemyStats[count];
            if (count == 0)
                return;
            int index = 0;
            for (i = 0; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isInBullpen()) {
                    bullpen[index] = (EnemyStats) pieces[i];
                    index++;
                }

            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Places each assigned batter at batters[pendingType - 1], and slots that no batter claims
     * keep their previous entry. A pendingType outside 1 to 9 throws, which ends the loop and
     * leaves later batters unplaced.
     */
    private void refreshBattingOrder() {
        try {
            if (batters == null)
                batters = new PlayerStats[9];
            for (int i = 0; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isAssigned()
                        && pieces[i].isBatter()) {
                    PlayerStats player = (PlayerStats) pieces[i];
                    batters[player.pendingType - 1] = player;
                }

            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Places each assigned piece at fielders[state], skipping state 9; a state above 9 throws and
     * ends the loop. Existing entries are only overwritten, never cleared.
     */
    private void refreshFielders() {
        try {
            if (fielders == null)
                fielders = new Piece[9];
            for (int i = 0; i < pieces.length; i++)
                if (pieces[i] != null && pieces[i].isAssigned()
                        && pieces[i].state != 9)
                    fielders[pieces[i].state] = pieces[i];

            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Exchanges the two batters' field positions, then their batting slots, then rebuilds the
     * bench; swapSlots and exchangeBattingOrder already rebuild fielders and batters.
     */
    public final void swapBatters(boolean canReturn, PlayerStats batter1,
            PlayerStats batter2) {
        swapSlots(canReturn, batter1, batter2);
        exchangeBattingOrder(batter1, batter2);
        refreshBench();
    }

    /**
     * When checkOnly is false the answer is always true and getPitcher is never called.
     */
    public final boolean canSwap(boolean checkOnly) {
        if (checkOnly && getPitcher().specialCountA <= 0)
            return false;
        return true;
    }

    /**
     * The incoming pitcher takes position 0 from the current one. canReturn decides whether the
     * outgoing pitcher returns to the bullpen at -1 or is set to -2, which keeps it out of
     * refreshBullpen.
     */
    public final void swapPitcher(boolean canReturn, EnemyStats pitcher) {
        swapSlots(canReturn, getPitcher(), pitcher);
        refreshBullpen();
    }

    /**
     * When both pieces are assigned, they exchange positions. When one is assigned and the other
     * unassigned, the unassigned piece takes the position and the other goes to -1 if canReturn is
     * true or -2 if it is false. Any other combination, such as a piece at -2, changes nothing.
     * Example: first at 3, second at -1 and canReturn false leave second at 3 and first at -2.
     */
    public final void swapSlots(boolean canReturn, Piece first, Piece second) {
        if (first.isAssigned()) {
            if (second.isAssigned()) {
                byte temp = first.state;
                first.setState(second.state);
                second.setState(temp);
            } else if (second.isUnassigned()) {
                second.setState(first.state);
                first.setAvailable(canReturn);
            }
        } else if (first.isUnassigned()) {
            if (second.isAssigned()) {
                first.setState(second.state);
                second.setAvailable(canReturn);
            }
        }
        // Runs even when nothing changed; in both moving cases the new occupant overwrites the
        // slot it takes.
        refreshFielders();
    }

    /**
     * Only the two pendingType values are swapped; rebuilding batters then puts each batter in the
     * other's slot.
     */
    public final void exchangeBattingOrder(PlayerStats s1, PlayerStats s2) {
        byte temp = s1.pendingType;
        s1.pendingType = s2.pendingType;
        s2.pendingType = temp;
        refreshBattingOrder();
    }

    public final void keepLineup() {
        keepOrUndoLineup(true);
    }

    public final void undoLineup() {
        keepOrUndoLineup(false);
    }

    /**
     * Keep copies each piece's current state into savedState and undo copies savedState back,
     * while batters also keep or restore their pending slot through restorePending. With keep,
     * pieces whose savedState was -1 but whose state is now neither -1 nor -2 are added to
     * selected.
     */
    private void keepOrUndoLineup(boolean keep) {
        try {
            int i = 0;
            do {
                if (i >= pieces.length)
                    break;
                // Null slots are skipped; an exception from any piece ends the pass and also skips
                // the rebuild below.
                if (pieces[i] != null) {
                    if (keep && pieces[i].savedState == -1
                            && pieces[i].state != -2 && pieces[i].state != -1) {
                        if (selected == null)
                            selected = new Vector();
                        if (!selected.contains(pieces[i]))
                            selected.addElement(pieces[i]);
                    }
                    pieces[i].swapSavedState(keep);
                    if (pieces[i].isBatter())
                        ((PlayerStats) pieces[i]).restorePending(keep);
                }
                i++;
            } while (true);
            // Undo writes the saved states back into state, so the derived arrays are rebuilt to
            // match.
            if (!keep)
                refreshAll();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * games is incremented with every result, alongside either wins or losses.
     */
    public final void addWin() {
        games++;
        wins++;
    }

    public final void addLoss() {
        games++;
        losses++;
    }

    /**
     * Returns the first bullpen pitcher with level 2, or else the first bullpen entry; an empty
     * bullpen throws ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
     */
    public final EnemyStats findReliever() {
        for (byte i = 0; i < bullpen.length; i++)
            if (bullpen[i].level == 2)
                return bullpen[i];

        return bullpen[0];
    }

    /**
     * Pitchers at level 0 or 3 regain 2 stamina and all others 3, capped at fullStamina. Example:
     * a level 1 pitcher at 9 of 10 reaches 12 and is clamped to 10.
     */
    public final void recoverStamina(byte progress) {
        for (byte i = 0; i < pieces.length; i++) {
            if (pieces[i].isPitcher()) {
                if (((EnemyStats) pieces[i]).level != 0
                        && ((EnemyStats) pieces[i]).level != 3)
                    ((EnemyStats) pieces[i]).currentStamina += 3;
                else
                    ((EnemyStats) pieces[i]).currentStamina += 2;
                if (((EnemyStats) pieces[i]).currentStamina > ((EnemyStats) pieces[i]).fullStamina)
                    ((EnemyStats) pieces[i]).currentStamina = ((EnemyStats) pieces[i]).fullStamina;
            }
        }
    }

    /**
     * Sorts the batter range pieces[0 .. BaseballCanvas.batterCount) in place.
     */
    public final void sortBatters(byte crit) {
        sortBatterRange(crit, pieces, (short) 0,
                (short) BaseballCanvas.batterCount);
    }

    /**
     * Quicksort over [start, end) with list[start] as pivot. Criteria 0 to 4 sort descending:
     * larger keys stay to the left of i, and keys equal to or below the pivot are swapped to the
     * tail, counting down from j. Criterion 5 reverses the test so that value sorts ascending; any
     * other criterion also reads value but sorts it descending.
     */
    private void sortBatterRange(byte crit, Piece list[], short start,
            short end) {
        if (end <= start + 1)
            return;
        short pivot = 0;
        switch (crit) {
            case 0: // '\0'
                // Criterion 0 gives hits per thousand rounds: 30 successfulHits over 100
                // totalRounds gives 300, and zero rounds counts as 0 so no division takes place.
                if (((PlayerStats) list[start]).totalRounds > 0)
                    pivot = (short) (((PlayerStats) list[start]).successfulHits * 1000 / ((PlayerStats) list[start]).totalRounds);
                else
                    pivot = 0;
                break;

            case 1: // '\001'
                pivot = ((PlayerStats) list[start]).successfulHits;
                break;

            case 2: // '\002'
                pivot = ((PlayerStats) list[start]).extraHits;
                break;

            case 3: // '\003'
                pivot = ((PlayerStats) list[start]).blockCount;
                break;

            case 4: // '\004'
                pivot = ((PlayerStats) list[start]).bonusCount;
                break;

            default:
                pivot = ((PlayerStats) list[start]).value;
                break;
        }
        short i = (short) (start + 1);
        short j = end;
        do {
            if (i >= j)
                break;
            short current = 0;
            switch (crit) {
                case 0: // '\0'
                    if (((PlayerStats) list[i]).totalRounds > 0)
                        current = (short) (((PlayerStats) list[i]).successfulHits * 1000 / ((PlayerStats) list[i]).totalRounds);
                    else
                        current = 0;
                    break;

                case 1: // '\001'
                    current = ((PlayerStats) list[i]).successfulHits;
                    break;

                case 2: // '\002'
                    current = ((PlayerStats) list[i]).extraHits;
                    break;

                case 3: // '\003'
                    current = ((PlayerStats) list[i]).blockCount;
                    break;

                case 4: // '\004'
                    current = ((PlayerStats) list[i]).bonusCount;
                    break;

                default:
                    current = ((PlayerStats) list[i]).value;
                    break;
            }
            if (crit == 5) {
                if (current < pivot) {
                    i++;
                    continue;
                }
                j--;
                PlayerStats tmp = (PlayerStats) list[i];
                list[i] = list[j];
                list[j] = tmp;
                continue;
            }
            if (current <= pivot) {
                j--;
                PlayerStats tmp = (PlayerStats) list[i];
                list[i] = list[j];
                list[j] = tmp;
            } else {
                i++;
            }
        } while (true);
        // When the scan stops, i equals j. Stepping back one lands on the last element of the left
        // partition, or on start itself, and swapping the pivot there places it between the
        // partitions. Recursion then sorts [start, i) and [j, end), leaving the pivot at i.
        i--;
        PlayerStats tmp = (PlayerStats) list[i];
        list[i] = list[start];
        list[start] = tmp;
        sortBatterRange(crit, list, start, i);
        sortBatterRange(crit, list, j, end);
    }

    /**
     * Sorts the pitcher range pieces[BaseballCanvas.batterCount .. pieces.length) in place.
     */
    public final void sortPitchers(byte crit) {
        sortPitcherRange(crit, pieces, (short) BaseballCanvas.batterCount,
                (short) pieces.length);
    }

    /**
     * Same quicksort as sortBatterRange: criteria 4 and 6 sort ascending and all others
     * descending, and criterion 6 or any other unlisted criterion reads value.
     */
    private void sortPitcherRange(byte crit, Piece list[], short start,
            short end) {
        if (end <= start + 1)
            return;
        short pivot = 0;
        short thirds = 0;
        switch (crit) {
            case 0: // '\0'
                pivot = ((EnemyStats) list[start]).counterA;
                break;

            case 1: // '\001'
                pivot = ((EnemyStats) list[start]).counterB;
                break;

            case 2: // '\002'
                pivot = ((EnemyStats) list[start]).counterC;
                break;

            case 3: // '\003'
                pivot = ((EnemyStats) list[start]).counterD;
                break;

            case 4: // '\004'
                // Criterion 4 derives a rate from totalRoundsA and historyLengthA, picking the
                // divisor by historyLengthA % 100. Example: historyLengthA 300 (remainder 0) with
                // totalRoundsA 4 gives 4 * 900 / 3 = 1200, while historyLengthA 301 (remainder 1)
                // gives 36000 / ((301 + 32) / 10) = 36000 / 33 = 1090. A historyLengthA of 0 gives
                // 0.
                if (((EnemyStats) list[start]).historyLengthA > 0) {
                    thirds = (short) (((EnemyStats) list[start]).historyLengthA % 100);
                    switch (thirds) {
                        case 1: // '\001'
                            pivot = (short) (((EnemyStats) list[start]).totalRoundsA * 9000 / ((((EnemyStats) list[start]).historyLengthA + 32) / 10));
                            break;

                        case 2: // '\002'
                            pivot = (short) (((EnemyStats) list[start]).totalRoundsA * 9000 / ((((EnemyStats) list[start]).historyLengthA + 64) / 10));
                            break;

                        default:
                            pivot = (short) (((EnemyStats) list[start]).totalRoundsA * 900 / (((EnemyStats) list[start]).historyLengthA / 100));
                            break;
                    }
                } else {
                    pivot = 0;
                }
                break;

            case 5: // '\005'
                pivot = ((EnemyStats) list[start]).successfulHitsA;
                break;

            default:
                pivot = ((EnemyStats) list[start]).value;
                break;
        }
        short i = (short) (start + 1);
        short j = end;
        do {
            if (i >= j)
                break;
            short current = 0;
            thirds = 0;
            switch (crit) {
                case 0: // '\0'
                    current = ((EnemyStats) list[i]).counterA;
                    break;

                case 1: // '\001'
                    current = ((EnemyStats) list[i]).counterB;
                    break;

                case 2: // '\002'
                    current = ((EnemyStats) list[i]).counterC;
                    break;

                case 3: // '\003'
                    current = ((EnemyStats) list[i]).counterD;
                    break;

                case 4: // '\004'
                    if (((EnemyStats) list[i]).historyLengthA > 0) {
                        thirds = (short) (((EnemyStats) list[i]).historyLengthA % 100);
                        switch (thirds) {
                            case 1: // '\001'
                                current = (short) (((EnemyStats) list[i]).totalRoundsA * 9000 / ((((EnemyStats) list[i]).historyLengthA + 32) / 10));
                                break;

                            case 2: // '\002'
                                current = (short) (((EnemyStats) list[i]).totalRoundsA * 9000 / ((((EnemyStats) list[i]).historyLengthA + 64) / 10));
                                break;

                            default:
                                current = (short) (((EnemyStats) list[i]).totalRoundsA * 900 / (((EnemyStats) list[i]).historyLengthA / 100));
                                break;
                        }
                    } else {
                        current = 0;
                    }
                    break;

                case 5: // '\005'
                    current = ((EnemyStats) list[i]).successfulHitsA;
                    break;

                default:
                    current = ((EnemyStats) list[i]).value;
                    break;
            }
            // This is the descending test: keys at or below the pivot move to the tail.
            if (crit != 4 && crit != 6) {
                if (current <= pivot) {
                    j--;
                    EnemyStats tmp = (EnemyStats) list[i];
                    list[i] = list[j];
                    list[j] = tmp;
                } else {
                    i++;
                }
                continue;
            }
            // Criteria 4 and 6 keep smaller keys on the left, so these ranges end up ascending.
            if (current >= pivot) {
                j--;
                EnemyStats tmp = (EnemyStats) list[i];
                list[i] = list[j];
                list[j] = tmp;
            } else {
                i++;
            }
        } while (true);
        i--;
        EnemyStats tmp = (EnemyStats) list[i];
        list[i] = list[start];
        list[start] = tmp;
        sortPitcherRange(crit, list, start, i);
        sortPitcherRange(crit, list, j, end);
    }

    /**
     * Orders both ranges by value ascending, using criterion 6 for pitchers and criterion 5 for
     * batters.
     */
    public final void sortAll() {
        sortPitchers((byte) 6);
        sortBatters((byte) 5);
    }
}
