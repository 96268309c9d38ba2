// 共通基底クラス / Common base class
public abstract class Piece {

    /**
     * Kind codes set in the static initializer are 0, 1 and 2, with DEFAULT_KIND equal to 2.
     */
    public static byte KIND_NONE;
    public static byte KIND_ONE;

    static {
        KIND_NONE = 0;
        KIND_ONE = 1;
        KIND_TWO = 2;
        DEFAULT_KIND = 2;
        String[] throwingHands = {"\u53f3\u6295", "\u5de6\u6295"};
    }

    public static byte KIND_TWO;
    public static byte DEFAULT_KIND;

    public String playerName = "Wang";

    public byte rankValue;
    public byte value;
    public byte bonus;
    public byte maxTurns;
    public byte limit;
    public byte countA;
    public byte countB;
    public byte resetState;
    /**
     * 0 marks a batter and 1 a pitcher; only the constructor sets it.
     */
    private byte side;
    public byte dice;
    /**
     * A value of 0 or above is a field position, -1 means unassigned (bench or bullpen), and -2 is
     * set by setAvailable(false).
     */
    public byte state;
    public byte savedState;

    public static boolean isOutfield(byte position) {
        switch (position) {
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                return true;

            default:
                return false;
        }
    }

    /**
     * Each new piece starts unassigned, with savedState and resetState at -1, and dice gets a
     * value from 1 to 10, since nextInt(10) returns 0 to 9.
     */
    public Piece(byte side) {
        bonus = 0;
        maxTurns = 7;
        limit = 5;
        resetState = -1;
        state = -1;
        savedState = -1;
        this.side = side;
        dice = (byte) GameRandom.random.nextInt(10);
        dice++;
    }

    public abstract byte getKind();

    public abstract boolean isReady();

    public abstract void refresh();

    public final boolean isBatter() {
        if (side == 0)
            return true;
        return false;
    }

    public final boolean isPitcher() {
        if (side == 1)
            return true;
        return false;
    }

    public final boolean isOnBench() {
        if (isUnassigned() && side == 0)
            return true;
        return false;
    }

    public final boolean isInBullpen() {
        if (isUnassigned() && side == 1)
            return true;
        return false;
    }

    public final boolean isUnassigned() {
        if (state == -1)
            return true;
        return false;
    }

    public final boolean isAssigned() {
        if (state > -1)
            return true;
        return false;
    }

    /**
     * Requests for -1 or -2 are ignored, and a piece already at -2 cannot be moved; only
     * setAvailable, resetToDefault or swapSavedState(false) change those states.
     */
    public final void setState(byte state) {
        if (state != -2 && state != -1) {
            if (this.state != -2) {
                this.state = state;
                return;
            }
        }
    }

    public final void setAvailable(boolean available) {
        if (available) {
            state = -1;
            return;
        }
        state = -2;
    }

    /**
     * Restores resetState and saves it at once, so a later undo returns to the same value.
     */
    public final void resetToDefault() {
        state = resetState;
        swapSavedState(true);
    }

    public final void swapSavedState(boolean savePending) {
        if (savePending)
            savedState = state;
        else
            state = savedState;
    }
}
