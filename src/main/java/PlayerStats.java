/**
 * Holds one piece's hitting numbers, position types and a rolling record of its last eight moves.
 * recordPlateAppearance updates short-lived counters, which refresh clears, together with their
 * running totals, then appends the move to the history. pendingType is saved and restored in pairs
 * through restorePending, and isReady compares the inherited state with the primary and secondary
 * types.
 */
public final class PlayerStats extends Piece {
    public byte hitsOfTypeOne;
    public byte hitsOne;
    public byte hitsTwo;
    public byte points;
    public byte pointsAlt;
    public byte primaryType;
    public byte secondaryType;
    public byte defaultType;
    public byte[] moveHistory;
    public byte pendingType;
    private byte savedPendingType;

    public byte moveCount;
    public byte roundCount;
    public byte attackCount;
    public byte comboCount;
    public byte guardCount;
    public byte specialCount;
    public byte totalHits;
    public byte extraHits;
    public short historyLength;
    public short totalRounds;
    public short successfulHits;
    public short blockCount;
    public byte bonusCount;

    static {
        // Batting side labels; not referenced.
        String[] battingSides = {"\u53f3\u6253", "\u5de6\u6253", "\u5169\u6253"};
    }

    /**
     * Passes 0 to the Piece constructor; -1 marks no default or pending type.
     */
    public PlayerStats() {
        super((byte) 0);
        defaultType = -1;
        hitsOfTypeOne = 0;
        pendingType = -1;
        savedPendingType = -1;
    }

    /**
     * Clears the short-lived counters and the move history; running totals such as totalRounds and
     * successfulHits are kept.
     */
    public final void refresh() {
        moveCount = 0;
        roundCount = 0;
        attackCount = 0;
        comboCount = 0;
        guardCount = 0;
        specialCount = 0;
        moveHistory = null;
    }

    public final void addRunBattedIn() {
        guardCount++;
        blockCount++;
    }

    private void recordAtBat() {
        roundCount++;
        totalRounds++;
    }

    public final byte getHitsFor(byte which) {
        return which == 0 ? hitsOne : hitsTwo;
    }

    public final byte getPointsFor(byte which) {
        return which == 0 ? points : pointsAlt;
    }

    /**
     * Hits per at-bat times 1000, capped at 1000: 3 of 10 gives 300. With no at-bats, float
     * division gives 1000 when there are hits and 0 when there are none.
     */
    public final short getAverage() {
        return (short) Math.min(1000.0F, (float) successfulHits / totalRounds * 1000.0F);
    }

    /**
     * Maps type 1 to Piece.KIND_TWO, 2 to 5 to 2, and 6 to 9 or any other type to 0;
     * getSecondaryGroup does the same for secondaryType.
     */
    public final byte getPrimaryGroup() {
        switch (primaryType) {
            case 1:
                return Piece.KIND_TWO;
            case 6:
            case 7:
            case 8:
            case 9:
                return 0;
            case 2:
            case 3:
            case 4:
            case 5:
                return 2;
        }
        return 0;
    }

    /**
     * Same mapping applied to the inherited state, except that 2 to 5 give Piece.KIND_ONE.
     */
    public final byte getKind() {
        switch (state) {
            case 1:
                return Piece.KIND_TWO;
            case 6:
            case 7:
            case 8:
            case 9:
                return 0;
            case 2:
            case 3:
            case 4:
            case 5:
                return Piece.KIND_ONE;
        }
        return 0;
    }

    public final byte getSecondaryGroup() {
        switch (secondaryType) {
            case 1:
                return Piece.KIND_TWO;
            case 6:
            case 7:
            case 8:
            case 9:
                return 0;
            case 2:
            case 3:
            case 4:
            case 5:
                return 2;
        }
        return 0;
    }

    public final void addSpecial() {
        specialCount++;
        bonusCount++;
    }

    /**
     * Moves 1 to 3 count an attack, a successful hit and an at-bat; 4 also counts a combo and an
     * extra hit; 6 to 13 count only an at-bat; 0, 5, 14 and 15 count nothing. All of these go into
     * the history, while any other move is ignored.
     */
    public final void recordPlateAppearance(byte move) {
        try {
            switch (move) {
                case 1:
                case 2:
                case 3:
                    attackCount++;
                    successfulHits++;
                    recordAtBat();
                    break;
                case 4:
                    attackCount++;
                    comboCount++;
                    successfulHits++;
                    extraHits++;
                    recordAtBat();
                    break;
                case 0:
                case 5:
                case 14:
                case 15:
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    recordAtBat();
                    break;
                default:
                    return;
            }
            // Eight slots, -1 while empty; once moveCount reaches eight, entries shift left and
            // the newest goes last, keeping the latest eight.
            if (moveHistory == null) {
                moveHistory = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
            }
            if (moveCount >= moveHistory.length) {
                for (int i = 0; i < moveHistory.length - 1; i++) {
                    moveHistory[i] = moveHistory[i + 1];
                }
                moveHistory[moveHistory.length - 1] = move;
            } else {
                moveHistory[moveCount] = move;
            }
            moveCount++;
            historyLength++;
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets pendingType to defaultType and saves that as the value restorePending(false) brings
     * back.
     */
    public final void commitPending() {
        pendingType = defaultType;
        restorePending(true);
    }

    /**
     * true saves pendingType and drops the history of an unassigned piece; false restores the
     * saved value.
     */
    public final void restorePending(boolean save) {
        if (save) {
            savedPendingType = pendingType;
            if (!isAssigned()) {
                moveHistory = null;
            }
        } else {
            pendingType = savedPendingType;
        }
    }

    /**
     * Only an assigned piece can be ready: an outfield state accepts any outfield primary or
     * secondary type, other states need an exact match.
     */
    public final boolean isReady() {
        boolean ready = false;
        if (isAssigned()) {
            if (isOutfield(state)) {
                ready = isOutfield(primaryType) || isOutfield(secondaryType);
            } else {
                ready = state == primaryType || state == secondaryType;
            }
        }
        return ready;
    }
}
