/**
 * Holds one piece's numbers: type/value slots, level, stamina, and counters in pairs of a
 * short-lived count, which refresh clears, and a running total. Derived values subtract a
 * condition cost, taken from the inherited dice and lost stamina, and a stamina cost, taken from
 * staminaUsed above a level-dependent base. Mode 0 of both costs feeds the value getters; mode 1,
 * with larger bases and tripled penalties, feeds getCostFor.
 */
public final class EnemyStats extends Piece {
    public byte unusedA;
    public byte[] slotTypes;
    public byte[] slotValues;
    public byte level;
    public byte baseValue;
    public byte fullStamina;
    public byte currentStamina;
    public byte rawHits;
    public byte hitsRaw;

    public byte moveCountA;
    public byte roundCountA;
    public byte attackCountA;
    public byte comboCountA;
    public byte guardCountA;
    public byte specialCountA;
    public short historyLengthA;
    public short totalRoundsA;
    public short successfulHitsA;
    public short staminaSpent;
    public short staminaUsed;
    public byte counterA;
    public byte counterB;
    public byte counterC;
    public byte counterD;

    /**
     * Passes 1 to the Piece constructor and sets up five type/value slots with current stamina at
     * 7.
     */
    public EnemyStats() {
        super((byte) 1);
        slotTypes = new byte[5];
        slotValues = new byte[5];
        currentStamina = 7;
    }

    /**
     * Clears the short-lived counters and staminaUsed; totals such as historyLengthA, totalRoundsA
     * and successfulHitsA are kept.
     */
    public final void refresh() {
        staminaUsed = 0;
        moveCountA = 0;
        roundCountA = 0;
        attackCountA = 0;
        comboCountA = 0;
        guardCountA = 0;
        specialCountA = 0;
        staminaSpent = 0;
    }

    /**
     * Uses the index returned by GameState.pickWeighted over slotValues and returns that slot's
     * type.
     */
    public final byte getSlotType() {
        return slotTypes[GameState.pickWeighted(slotValues)];
    }

    /**
     * Offsets the signed byte by 256, so hitsRaw from -128 to 127 gives 128 to 383.
     */
    public final int getRawHits() {
        return hitsRaw + 256;
    }

    /**
     * Integer totalRoundsA * 90000 / historyLengthA capped at 999, e.g. 2 and 270 give 666. With
     * historyLengthA zero the result is 999 if totalRoundsA is nonzero and 0 otherwise.
     */
    public final int getEra() {
        int rate = 0;
        if (historyLengthA != 0) {
            rate = totalRoundsA * 90000 / historyLengthA;
        } else if (historyLengthA != 0 || totalRoundsA != 0) {
            rate = 999;
        }
        if (rate > 999) {
            rate = 999;
        }
        return rate;
    }

    public final byte getMinStamina() {
        return (byte) Math.max(currentStamina - staminaCost(0), 1);
    }

    /**
     * Base value less both mode-0 costs with a floor of 1; base 10, condition 3 and stamina 2
     * gives 5.
     */
    public final byte getMinBaseValue() {
        return (byte) Math.max(baseValue - conditionCost(0) - staminaCost(0), 1);
    }

    public final boolean isReady() {
        return isAssigned();
    }

    public final byte getKind() {
        return Piece.DEFAULT_KIND;
    }

    /**
     * Move 7 also calls addStrikeouts; moves 0 to 15 each count in specialCountA, and any other
     * move changes nothing.
     */
    public final void recordBatterFaced(byte move) {
        try {
            switch (move) {
                case 7:
                    addStrikeouts((byte) 1);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;
                default:
                    return;
            }
            specialCountA++;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first index whose type equals value and is positive, or -1, so a value of zero
     * or below never matches.
     */
    public final byte findSlot(byte value) {
        byte index = -1;
        for (byte i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] == value && slotTypes[i] > 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Takes the first slot of matching type (0 when none matches), then subtracts both mode-0
     * costs with a floor of 1.
     */
    public final byte getSlotValue(byte value) {
        byte result = 0;
        for (byte i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] == value) {
                result = slotValues[i];
                break;
            }
        }
        return (byte) Math.max(result - conditionCost(0) - staminaCost(0), 1);
    }

    /**
     * Types 1 and 6 cost 10, 3 and 7 cost 5, 8 costs 7, 4 costs 20, 9 costs 15, others 0; the
     * result is getRawHits less both mode-1 costs and that, floored at 0, e.g. 200 raw, costs 9
     * and 3, type 4 gives 168.
     */
    public final int getCostFor(byte type) {
        int cost = 0;
        switch (type) {
            case 1:
                cost = 10;
                break;
            case 6:
                cost = 10;
                break;
            case 3:
                cost = 5;
                break;
            case 7:
                cost = 5;
                break;
            case 8:
                cost = 7;
                break;
            case 4:
                cost = 20;
                break;
            case 9:
                cost = 15;
                break;
        }
        return Math.max(getRawHits() - conditionCost(1) - staminaCost(1) - cost, 0);
    }

    /**
     * Counts each started 10 of staminaUsed above the base: levels 0 and 3 use 50 (mode 0) or 70
     * (mode 1), levels 1 and 2 use 20 or 30, others 0. Level 1 with 35 used gives 2 in mode 0 and
     * 1*3=3 in mode 1.
     */
    private int staminaCost(int mode) {
        int base = 0;
        switch (level) {
            case 0:
            case 3:
                base = mode == 0 ? 50 : 70;
                break;
            case 2:
            case 1:
                base = mode == 0 ? 20 : 30;
                break;
        }
        int diff = 0;
        if (staminaUsed - base > 0) {
            diff = (staminaUsed - base - 1) / 10 + 1;
        }
        if (mode == 0) {
            return diff;
        }
        return diff * 3;
    }

    /**
     * Adds a dice-based base (2 or 7 below 4, 1 or 3 below 7, else 0) to the stamina lost from
     * full, tripled in mode 1; dice 5, full 7 and current 5 give 3 in mode 0 and 9 in mode 1.
     */
    private int conditionCost(int mode) {
        int base = 0;
        if (dice < 4) {
            base = mode == 0 ? 2 : 7;
        } else if (dice < 7) {
            base = mode == 0 ? 1 : 3;
        }
        int diff = fullStamina - currentStamina;
        if (mode == 0) {
            return base + diff;
        }
        return base + diff * 3;
    }

    public final void addEarnedRun() {
        comboCountA++;
        totalRoundsA++;
    }

    public final void addEarnedRuns(byte delta) {
        comboCountA += delta;
        totalRoundsA += delta;
    }

    public final void addInningsPitched(short amount) {
        staminaSpent += amount;
        historyLengthA += amount;
    }

    public final void addStrikeouts(byte delta) {
        guardCountA += delta;
        successfulHitsA += delta;
    }

    public final void addCounterA() {
        counterA++;
    }

    public final void addCounterB() {
        counterB++;
    }

    public final void addCounterC() {
        counterC++;
    }

    public final void addCounterD() {
        counterD++;
    }

    public final void reduceStamina(byte delta) {
        currentStamina -= delta;
        if (currentStamina < 0) {
            currentStamina = 0;
        }
    }

    /**
     * findSlot gives -1 for a zero or negative type, so this relies on getSlotType yielding a
     * positive type.
     */
    public final byte getCurrentSlotValue() {
        return slotValues[findSlot(getSlotType())];
    }
}
