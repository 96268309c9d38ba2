/*
 * Ad cache used by GameContext in this order: beginBatch, one handleResponse per part, flushCache;
 * later loadAds and nextAd to show ads, and runAll on Continue.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface AdReceiver {

    void beginBatch();

    void handleResponse(Hashtable headers, String mimeType, long length, InputStream in) throws IOException;

    void flushCache();

    boolean loadAds(GameContext owner, boolean immediate);

    Object[] nextAd(GameContext owner, String storeName);

    void runAll();
}
