// 重み付き抽選 / Weighted draws
public final class GameState {

    /**
     * Negative weights count as zero, and an all-zero or empty array gives 0. For {2,0,3}, total
     * 5: rolls 0 to 1 give 0, and rolls 2 to 4 give 2.
     */
    public static int pickWeighted(byte weights[]) {
        int total = 0;
        for (int i = 0; i < weights.length; i++)
            total += Math.max(weights[i], 0);
        if (total == 0)
            return 0;
        int roll = GameRandom.random.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= Math.max(weights[i], 0);
            if (roll < 0)
                return i;
        }
        return 0;
    }
}
