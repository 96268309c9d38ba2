/*
 * Caches downloaded ads in RMS record stores and chooses which ones to show. A table-of-contents
 * store named AdCacheTOC holds batch settings, the list of cached ad ids and a log of meta
 * entries. Each ad is read from its own AdCache<n> store or, for some placements, only from an
 * in-memory loader in pendingAds. A batch runs beginBatch, then handleResponse for each server
 * reply, then flushCache, and onFinish or onError handle the outcome. Later, loadAds chooses ads
 * through pickAds, and nextAd reads one ad and uses up one of its showings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements AdReceiver, Callback {
    private final GameContext owner;
    /**
     * Numbers the ad stores made by this instance; it is incremented before use, so the first
     * store is AdCache1.
     */
    private byte adCounter;
    /**
     * Set from the ShowAdsImmediately header in flushCache; onFinish only tries to show ads at
     * once when it is true.
     */
    private boolean showImmediately;
    /**
     * Ids of the ad stores created in the current batch; beginBatch sets it, flushCache clears it,
     * and handleResponse needs it set.
     */
    private Vector recordIds;
    /**
     * The single background loader that may be running; waitForLoader joins it before another one
     * starts.
     */
    private AdLoader loader;
    /**
     * Loaders for mx and st placements keyed by store name; nextAd and pickAds read their fields
     * instead of a record store.
     */
    private Hashtable pendingAds = new Hashtable();
    /**
     * Headers and body of the menu-options response, kept until flushCache writes them into the
     * table of contents.
     */
    private Hashtable responseHeaders;
    private byte[] menuData;

    /**
     * Appends a type=data@millis entry to the space-separated log in TOC record 5, e.g.
     * saveMeta('a', "0") adds a=0 with the current time. Nothing is written when data is null or
     * the TOC does not exist, because the store is opened without creating it.
     */
    public static void saveMeta(char type, String data) {
        if (data == null) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer toc = new StringBuffer(readString(rs, 5, ""));
            if (toc.length() > 0) {
                toc.append(' ');
            }
            toc.append(type).append('=').append(data).append('@').append(new Date().getTime());
            writeString(rs, 5, toc.toString());
        } catch (RecordStoreException ignored) {
        } finally {
            GameContext.closeStore(rs);
        }
    }

    /**
     * True only when TOC records 1, 2 and 3, which saveAd writes together, can all be read; a
     * missing store gives false.
     */
    public static boolean hasCachedAds() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            return readString(rs, 1, null) != null
                    && readString(rs, 2, null) != null
                    && readString(rs, 3, null) != null;
        } catch (RecordStoreException ignored) {
            return false;
        }
    }

    /**
     * Returns TOC records 1 to 3 in order (group, expiry, count string as saveAd writes them); an
     * unreadable record gives a null entry, and a store that cannot be opened gives null.
     */
    public static String[] loadMeta() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[]{readString(rs, 1, null), readString(rs, 2, null), readString(rs, 3, null)};
        } catch (RecordStoreException ignored) {
            return null;
        }
    }

    /**
     * Wraps TOC record 11, the menu-options body stored by flushCache, in a stream; any failure,
     * including a missing record, yields null.
     */
    public static DataInputStream openMetaStream() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] data = readBytes(rs, 11, null);
            if (data == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the ConcurrentAds limit from record 8 (1 when unreadable) and the ad id list from
     * record 4, lets pickAds choose, and passes the choice to owner.showAds. When nothing
     * qualifies, every listed ad store is deleted and false is returned.
     */
    public final boolean loadAds(GameContext owner, boolean immediate) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            int count = readInt(rs, 8, 1);
            byte[] ids = readBytes(rs, 4, null);
            byte[] selected = pickAds(ids, count, immediate);
            if (selected.length == 0) {
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        RecordStore.deleteRecordStore("AdCache" + ids[i]);
                    }
                }
                return false;
            }
            owner.showAds(selected, immediate);
            return true;
        } catch (RecordStoreFullException e) {
            owner.showError(e);
            return false;
        } catch (RecordStoreNotFoundException ignored) {
            return false;
        } catch (RecordStoreException e) {
            owner.showError(e);
            return false;
        } finally {
            GameContext.closeStore(rs);
        }
    }

    /**
     * Returns {transaction ids, ad data} for one ad and uses up one showing. Values come from the
     * pending loader for storeName when there is one, otherwise from records 4 (remaining), 2, 6
     * and 7 of that store, with the lowered count written back to record 4.
     */
    public final Object[] nextAd(GameContext owner, String storeName) {
        AdLoader loader = (AdLoader) pendingAds.get(storeName);
        int remaining;
        String counts;
        String transactionIds;
        byte[] data;
        if (loader == null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, false);
                remaining = readInt(rs, 4, 1) - 1;
                writeInt(rs, 4, remaining);
                counts = readString(rs, 2, null);
                transactionIds = readString(rs, 6, null);
                data = readBytes(rs, 7, null);
            } catch (RecordStoreException e) {
                owner.showError(e);
                return null;
            } finally {
                GameContext.closeStore(rs);
            }
        } else {
            // For in-memory ads the remaining count lives in loader.countString and is updated
            // there.
            remaining = parseIntOr(loader.countString, 1) - 1;
            loader.countString = Integer.toString(remaining);
            counts = loader.count;
            transactionIds = loader.transactionIds;
            data = loader.data;
        }
        // Splits the comma list and indexes it by showings used: with "a,b,c" and 2 remaining
        // after the decrement the index is 3-2-1=0, and the next call gives 1. Out-of-range
        // indexes fall back to 0, and the entry is trimmed before owner.setID.
        if (counts != null) {
            Vector result = new Vector();
            StringBuffer current = new StringBuffer();
            for (int i = 0; i < counts.length(); i++) {
                char c = counts.charAt(i);
                if (c == ',') {
                    result.addElement(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            result.addElement(current.toString());
            int index = result.size() - remaining - 1;
            if (index >= result.size() || index < 0) {
                index = 0;
            }
            owner.setID(((String) result.elementAt(index)).trim());
        }
        return new Object[]{transactionIds, data};
    }

    /**
     * Keeps ids with a positive remaining count and an expiry not before now, accepting st
     * placements only when immediate and en placements only when not. Unreadable values default to
     * a count of 1 and no expiry. If required is at least the number that qualify, all are
     * returned; otherwise required distinct ids are drawn at random, e.g. 2 of 5.
     */
    private byte[] pickAds(byte[] ids, int required, boolean immediate) {
        if (ids == null) {
            return new byte[0];
        }
        long now = new Date().getTime();
        RecordStore rs = null;
        Vector valid = new Vector();
        for (int i = 0; i < ids.length; i++) {
            byte id = ids[i];
            String storeName = "AdCache" + id;
            int remaining = 0;
            String placement = null;
            long expiry = 0L;
            AdLoader loader = (AdLoader) pendingAds.get(storeName);
            if (loader == null) {
                try {
                    rs = RecordStore.openRecordStore("AdCache" + id, false);
                    remaining = readInt(rs, 4, 1);
                    placement = readString(rs, 3, null);
                    expiry = readLong(rs, 5, Long.MAX_VALUE);
                } catch (RecordStoreException ignored) {
                } finally {
                    GameContext.closeStore(rs);
                }
            } else {
                remaining = parseIntOr(loader.countString, 1);
                expiry = parseLongOr(loader.expiry, Long.MAX_VALUE);
                placement = loader.placement;
            }
            if (remaining > 0 && expiry >= now) {
                if (!"st".equals(placement) || immediate) {
                    if (!"en".equals(placement) || !immediate) {
                        valid.addElement(new Byte(id));
                    }
                }
            }
        }
        if (required >= valid.size()) {
            return toByteArray(valid);
        }
        Vector picked = new Vector();
        Random rand = new Random();
        for (int i = 0; i < required; i++) {
            Byte candidate;
            // Redraws until an unpicked entry comes up; this ends because required is smaller than
            // valid.size() on this path.
            do {
                candidate = (Byte) valid.elementAt(GameContext.randomIndex(rand, valid.size()));
            } while (picked.contains(candidate));
            picked.addElement(candidate);
        }
        return toByteArray(picked);
    }

    /**
     * Returns the raw record, or null when it cannot be read.
     */
    private static byte[] readBytes(RecordStore rs, int id, byte[] fallback) {
        try {
            return rs.getRecord(id);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses the record as decimal text; an unreadable or non-numeric record gives 1.
     */
    private static int readInt(RecordStore rs, int id, int fallback) {
        return parseIntOr(readString(rs, id, null), 1);
    }

    /**
     * Null or non-numeric text makes Integer.parseInt throw, which returns the fallback.
     */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static long readLong(RecordStore rs, int id, long fallback) {
        return parseLongOr(readString(rs, id, null), fallback);
    }

    private static long parseLongOr(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Decodes with the platform default charset, matching getBytes in writeString.
     */
    public static String readString(RecordStore rs, int id, String fallback) {
        try {
            return new String(rs.getRecord(id));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Writes group, expiry and count string into TOC records 1, 2 and 3, creating the store if
     * needed. Returns false without writing if any argument is null; store errors propagate after
     * the store is closed.
     */
    public static boolean saveAd(String group, String countString, String expiry) throws RecordStoreException {
        if (group == null || countString == null || expiry == null) {
            return false;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeString(rs, 1, group);
            writeString(rs, 2, expiry);
            writeString(rs, 3, countString);
            return true;
        } finally {
            GameContext.closeStore(rs);
        }
    }

    /**
     * Record ids are handed out in sequence from 1, so a new record can only take the next id. An
     * id already handed out is overwritten with setRecord; otherwise empty records fill the gap,
     * e.g. with next id 3 and recordId 5, records 3 and 4 are added empty and the data becomes
     * record 5. Null data is stored as an empty record.
     */
    public static void writeBytes(RecordStore rs, int recordId, byte[] data) throws RecordStoreException {
        if (data == null) {
            data = new byte[0];
        }
        if (rs.getNextRecordID() > recordId) {
            rs.setRecord(recordId, data, 0, data.length);
            return;
        }
        while (rs.getNextRecordID() < recordId) {
            try {
                rs.addRecord(new byte[0], 0, 0);
            } catch (RecordStoreException e) {
                throw new RecordStoreException("Failed at addRecord part 1.\n\n" + e);
            }
        }
        try {
            rs.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new RecordStoreException("Failed at addRecord part 2.\n\n" + e);
        }
    }

    private static void writeInt(RecordStore rs, int id, int value) throws RecordStoreException {
        writeString(rs, id, Integer.toString(value));
    }

    public static void writeString(RecordStore rs, int id, String value) throws RecordStoreException {
        byte[] data = null;
        if (value != null) {
            data = value.getBytes();
        }
        writeBytes(rs, id, data);
    }

    private static byte[] toByteArray(Vector vector) {
        byte[] result = new byte[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Byte) vector.elementAt(i)).byteValue();
        }
        return result;
    }

    public AdCache(GameContext owner) {
        showImmediately = false;
        this.owner = owner;
    }

    /**
     * A menu-options body is kept for flushCache; an ad body (the binary xhtml type or any image
     * type) is packed into one byte array and handed to a new AdLoader; other types are ignored.
     */
    public final void handleResponse(Hashtable headers, String mimeType, long length, InputStream in) throws IOException {
        if (mimeType.equals("application/vnd.hovr.menu+options")) {
            responseHeaders = headers;
            menuData = new byte[checkedLength(length, 0)];
            GameContext.readFully(in, 0, menuData);
            return;
        }
        if (mimeType.equals("application/vnd.hovr.binary+xhtml") || mimeType.startsWith("image")) {
            String count = (String) headers.get("Count");
            String transactionIds = (String) headers.get("TransactionIDs");
            String placement = (String) headers.get("GamePlacement");
            String expiry = (String) headers.get("ExpiryDate");
            // Packed layout: GameContext.header, each header as a writeUTF key and value pair, an
            // empty key as terminator, the MIME type, the declared length, then the body.
            ByteSink sink = new ByteSink(headers.size() * 30);
            DataOutputStream ds = new DataOutputStream(sink);
            for (int i = 0; i < GameContext.header.length; i++) {
                ds.writeByte(GameContext.header[i]);
            }
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) headers.get(key);
                ds.writeUTF(key);
                ds.writeUTF(value);
            }
            ds.writeUTF("");
            ds.writeUTF(mimeType);
            ds.writeLong(length);
            // Passing the prefix size plus 64 as extra keeps the array size below within
            // Integer.MAX_VALUE.
            int contentLength = checkedLength(length, sink.size() + 64);
            byte[] data = new byte[sink.size() + contentLength + 64];
            System.arraycopy(sink.buffer(), 0, data, 0, sink.size());
            GameContext.readFully(in, sink.size(), data);
            adCounter++;
            recordIds.addElement(new Byte(adCounter));
            AdLoader loader = new AdLoader("AdCache" + adCounter, owner.getDeviceId(), transactionIds, placement, count, expiry, mimeType, data);
            // Ads with mx or st placement are only kept in pendingAds for runAll; any other
            // placement starts its loader thread right away.
            if ("mx".equals(placement) || "st".equals(placement)) {
                pendingAds.put("AdCache" + adCounter, loader);
                return;
            }
            // The previous loader is joined, and its error rethrown, before the new one starts, so
            // only one loader thread runs at a time.
            waitForLoader();
            this.loader = loader;
            this.loader.start();
        }
    }

    /**
     * Returns length as an int, throwing IOException when it is negative, such as -1, or when
     * length plus extra would pass Integer.MAX_VALUE.
     */
    private static int checkedLength(long length, int extra) throws IOException {
        if (length < 0 || length > (long) Integer.MAX_VALUE - extra) {
            throw new IOException("Invalid content length: " + length);
        }
        return (int) length;
    }

    /**
     * Writes the table of contents: ad ids to record 4, an empty meta log to 5, the current time
     * to 6, the Interval, ConcurrentAds and MaxReports headers to 7-9, zero to 10 and the menu
     * body to 11. A menu-options response must have set responseHeaders first; any failure becomes
     * a RuntimeException.
     */
    public final void flushCache() {
        // Joining the last loader first means no loader thread is still running when the table is
        // written, and a loader error stops the write.
        waitForLoader();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeBytes(rs, 4, toByteArray(recordIds));
            writeString(rs, 5, "");
            writeString(rs, 6, Long.toString(new Date().getTime()));
            writeString(rs, 7, (String) responseHeaders.get("Interval"));
            writeString(rs, 8, (String) responseHeaders.get("ConcurrentAds"));
            writeString(rs, 9, (String) responseHeaders.get("MaxReports"));
            writeInt(rs, 10, 0);
            writeBytes(rs, 11, menuData);
            // Defaults to true when the header is missing.
            showImmediately = GameContext.parseBool((String) responseHeaders.get("ShowAdsImmediately"), true);
        } catch (RecordStoreException e) {
            throw new RuntimeException("Failed to create record store.\n\n" + e.toString());
        } catch (Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
        } finally {
            // Batch state is cleared even on failure, so beginBatch must run again before the next
            // ad response.
            menuData = null;
            responseHeaders = null;
            recordIds = null;
            GameContext.closeStore(rs);
        }
    }

    public final void beginBatch() {
        recordIds = new Vector();
    }

    /**
     * When ads are not meant to show at once, or loadAds finds none, logs a=0 and restarts the
     * launcher; loadAds runs only when showImmediately is true.
     */
    public final void onFinish() {
        if (!showImmediately || !loadAds(owner, true)) {
            saveMeta('a', "0");
            owner.getLauncher().restart();
        }
    }

    /**
     * A SecurityException aborts outright; other errors log a=0, report the error and replace the
     * screen with an error title, message and retry command.
     */
    public final void onError(Exception e) {
        if (e instanceof SecurityException) {
            owner.abort();
            return;
        }
        saveMeta('a', "0");
        owner.showError(e);
        owner.deleteAll();
        owner.setTitle(Texts.errorTitle);
        owner.append(Texts.errorMessage);
        owner.addCommand(owner.retryCommand);
    }

    public final void onStart() {
    }

    /**
     * Joins the loader if it is still alive and turns an interruption or a recorded loader error
     * into a RuntimeException; the field is cleared only when neither happens.
     */
    private void waitForLoader() {
        if (loader != null) {
            if (loader.isAlive()) {
                try {
                    loader.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }
            Throwable e2;
            if ((e2 = loader.getError()) != null) {
                throw new RuntimeException(e2.toString());
            }
            loader = null;
        }
    }

    /**
     * Calls run on each pending loader in turn on the calling thread, starting no threads; the
     * loaders stay in pendingAds afterwards.
     */
    public final void runAll() {
        Enumeration elems = pendingAds.elements();
        while (elems.hasMoreElements()) {
            ((AdLoader) elems.nextElement()).run();
        }
    }
}
