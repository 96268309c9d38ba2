/*
 * Writes one ad's fields into a named record store on its own thread, keeping any failure for the
 * caller to read. The constructor derives an entry count from the comma-separated count string.
 * run() then stores seven values under the fixed numbers 1 to 7 passed to AdCache. getError() is
 * meaningful only after run has finished.
 */
import javax.microedition.rms.RecordStore;

final class AdLoader extends Thread {

    private final String storeName;
    private final String mimeType;
    String countString;
    final String count;
    final String transactionIds;
    final byte[] data;
    final String expiry;
    final String placement;
    private Throwable error;

    public AdLoader(String storeName, String deviceId, String transactionIds, String placement,
            String count, String expiry, String mimeType, byte[] data) {
        this.storeName = storeName;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiry = expiry;
        this.mimeType = mimeType;
        this.data = data;
        // Counts comma-separated entries: "a,b,c" gives i = 0, 1, 3, then -1, so three; null gives
        // 0 and "" gives 1.
        int ids = 0;
        for (int i = 0; count != null && i >= 0; i = count.indexOf(',', i + 1))
            ids++;
        countString = Integer.toString(ids);
    }

    public final Throwable getError() {
        return error;
    }

    public final void run() {
        RecordStore rs = null;
        // Any failure, including a failure to open the store, is kept in error rather than thrown;
        // the store is closed in every case.
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            AdCache.writeString(rs, 1, mimeType);
            AdCache.writeString(rs, 2, count);
            AdCache.writeString(rs, 3, placement);
            AdCache.writeString(rs, 4, countString);
            AdCache.writeString(rs, 5, expiry);
            AdCache.writeString(rs, 6, transactionIds);
            AdCache.writeBytes(rs, 7, data);
        } catch (Throwable e) {
            error = e;
        } finally {
            GameContext.closeStore(rs);
        }
    }
}
