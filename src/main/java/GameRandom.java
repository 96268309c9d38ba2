import java.util.Random;

// 共有乱数 / Shared random source
public final class GameRandom {

    public static final Random random = new Random();
}
