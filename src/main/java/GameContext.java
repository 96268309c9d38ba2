/*
 * A Form that drives a MIDlet's ad screens. validate decides between fetching a new batch over
 * HTTP POST and showing cached ads. A fetched batch is parsed by onAdData and passed part by part
 * to AdCache. showAds collects stored ad bytes, draws them as images or tag-stripped text, and
 * adds menu commands read from the metadata stream. commandAction handles Retry, Back, menu pages
 * fetched by AdFetcher, and Continue, which hands control back to the launcher. Call setKey, setID
 * and attach before validate, since the key goes into every request body and the launcher is used
 * to restart or quit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameContext extends Form implements CommandListener, AdListener {

    /**
     * Every stored ad must start with these four bytes; render rejects any that don't.
     */
    static final byte[] header = {'H', 'O', 'V', 'R'};

    final Command retryCommand = new Command("Retry", Command.SCREEN, 1);
    final Command continueCommand = new Command("Continue", Command.OK, 1);
    final Command backCommand = new Command("Back", Command.BACK, 1);
    private final MIDlet midlet;
    private final Display display;
    private final AdReceiver adCache;
    /**
     * Raw stored-ad byte arrays added by showAds; render redraws all of them, so Back from a menu
     * page restores the ads.
     */
    private final Vector ads = new Vector();
    private WRAPPER launcher;
    private String key;
    private String id;
    /**
     * Set by showAds; on Continue, true restarts the game and false quits.
     */
    private boolean starting;

    public GameContext(MIDlet midlet) {
        super("CPBL");
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        adCache = new AdCache(this);
        setCommandListener(this);
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void attach(WRAPPER launcher) {
        this.launcher = launcher;
    }

    public final WRAPPER getLauncher() {
        return launcher;
    }

    public final String getDeviceId() {
        return System.getProperty("microedition.platform");
    }

    public final void setID(String id) {
        this.id = id;
    }

    // Start: fetch a batch unless the cache is fresh, else show the start ads or go into the game.
    public final void validate() {
        // Short-circuits: with no cached ads, the metadata is never read and a fetch starts at
        // once.
        if (!AdCache.hasCachedAds() || !isFresh(AdCache.loadMeta()[1])) {
            fetchBatch();
        } else if (!adCache.loadAds(this, true)) {
            AdCache.saveMeta('a', "0");
            launcher.restart();
        }
    }

    // Exit: show the end ads, or quit at once when there are none.
    public final void activate() {
        if (!adCache.loadAds(this, false)) {
            launcher.quit();
        }
    }

    public final void abort() {
        launcher.quit();
    }

    /**
     * Fresh only while now is before the batch expiry and before record 6 plus record 7 seconds.
     * For example, record 6 = 1000000 and record 7 = 3600 stay fresh until 4600000 ms. Any
     * failure, such as a missing store or a bad number, counts as stale and forces a fetch.
     */
    private static boolean isFresh(String expiry) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            long now = new Date().getTime();
            long interval = AdCache.readLong(rs, 7, 0L) * 1000L;
            return now < Long.parseLong(expiry) && now < AdCache.readLong(rs, 6, 0L) + interval;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    private void fetchBatch() {
        // Clears the form and shows it before the network call, so the user sees this screen while
        // loading.
        deleteAll();
        removeCommand(retryCommand);
        setTitle("CPBL");
        display.setCurrent(this);
        // owner is both context and listener, so onAdData runs on the fetch thread; anything it
        // throws reaches the callback's onError through AdTask.run.
        new AdTask(this) {
            protected void fetch() {
                fetchAd(owner, owner, owner.midlet.getAppProperty("Ad-Server-URL"), null);
            }
        }.start(new ChainedCallback(this, (Callback) adCache));
    }

    // The batch: its own headers (Group, Count, ExpiryDate), then Count parts,
    // each with its headers, mime type, length and content.
    public final void onAdData(int resultCode, String text, String address, InputStream data) {
        // Throwing is how a failed status reaches the task's error callback.
        if (resultCode != HttpConnection.HTTP_OK) {
            throw new RuntimeException(address + ": HTTP " + resultCode);
        }
        try {
            DataInputStream in = new DataInputStream(data);
            Hashtable batch = readHeaders(in);
            // A missing Count makes parseInt throw, which aborts the batch before beginBatch.
            int parts = Integer.parseInt((String) batch.get("Count"));
            adCache.beginBatch();
            for (int i = 0; i < parts; i++) {
                Hashtable headers = readHeaders(in);
                String mimeType = in.readUTF();
                // The part length is written as a long but cast to int for the array.
                byte[] part = new byte[(int) in.readLong()];
                in.readFully(part);
                // Each part gets its own stream, so the receiver cannot read into the next part.
                adCache.handleResponse(headers, mimeType, part.length, new ByteArrayInputStream(part));
            }
            // The batch is saved only after every part is parsed and flushed; a failure part-way
            // leaves it unsaved.
            adCache.flushCache();
            AdCache.saveAd((String) batch.get("Group"), (String) batch.get("Count"), (String) batch.get("ExpiryDate"));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads modified-UTF name and value pairs up to an empty name: "A","1","" gives {A=1}. A value
     * is never read after the empty name.
     */
    private static Hashtable readHeaders(DataInputStream in) throws IOException {
        Hashtable headers = new Hashtable();
        for (String name = in.readUTF(); name.length() > 0; name = in.readUTF()) {
            headers.put(name, in.readUTF());
        }
        return headers;
    }

    /**
     * Each id byte names a store: id 3 reads "AdCache3". Only entries whose second slot holds
     * bytes are kept, and each one kept records a 'v' entry with this context's id.
     */
    public final void showAds(byte[] ids, boolean immediate) {
        starting = immediate;
        for (int i = 0; i < ids.length; i++) {
            Object[] ad = adCache.nextAd(this, "AdCache" + ids[i]);
            if (ad != null && ad[1] != null) {
                ads.addElement(ad[1]);
                AdCache.saveMeta('v', id);
            }
        }
        render();
        addCommand(continueCommand);
        try {
            DataInputStream in = AdCache.openMetaStream();
            // Each metadata record is four UTF strings: a label, a title, a hint, and a last one
            // given to NamedCommand. Priorities start at 2, so Continue at 1 ranks first.
            for (int i = 2; in != null && in.available() > 0; i++) {
                String tag = in.readUTF();
                String title = in.readUTF();
                String hint = in.readUTF();
                addCommand(new NamedCommand(tag, Command.SCREEN, i, title, hint, in.readUTF()));
            }
        } catch (IOException e) {
            showError(e);
        }
        display.setCurrent(this);
    }

    /**
     * Per ad: check the header bytes, skip its headers, read the mime type and the length-prefixed
     * content, then draw it. An error stops the loop, but items already drawn stay.
     */
    private void render() {
        deleteAll();
        setTitle("CPBL");
        try {
            for (int i = 0; i < ads.size(); i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ads.elementAt(i)));
                for (int j = 0; j < header.length; j++) {
                    if (in.readByte() != header[j]) {
                        throw new IOException("Not a stored ad");
                    }
                }
                readHeaders(in);
                String mimeType = in.readUTF();
                byte[] content = new byte[(int) in.readLong()];
                in.readFully(content);
                show(mimeType, content);
            }
        } catch (IOException e) {
            showError(e);
        }
    }

    private void show(String mimeType, byte[] content) throws IOException {
        // Images are decoded directly; everything else is treated as UTF-8 markup.
        if (mimeType.startsWith("image")) {
            append(Image.createImage(content, 0, content.length));
            return;
        }
        String xhtml = new String(content, "UTF-8");
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        // Drops everything from '<' to '>': "<p>Hi</p>" becomes "Hi".
        for (int i = 0; i < xhtml.length(); i++) {
            char c = xhtml.charAt(i);
            if (c == '<' || c == '>') {
                inTag = c == '<';
            } else if (!inTag) {
                text.append(c);
            }
        }
        append(text.toString());
    }

    // A menu page, fetched by an AdFetcher.
    public final void deliverAd(int code, String text, String address, InputStream data) {
        if (code != HttpConnection.HTTP_OK) {
            throw new RuntimeException(address + ": HTTP " + code);
        }
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (int b = data.read(); b >= 0; b = data.read()) {
                content.write(b);
            }
            show(text, content.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == retryCommand) {
            fetchBatch();
        } else if (c == backCommand) {
            // Back removes itself and redraws the stored ads in place of the menu page.
            removeCommand(backCommand);
            render();
        } else if (c instanceof NamedCommand) {
            // Replaces the form with the option's title and hint, then fetches the page using the
            // option's key.
            NamedCommand option = (NamedCommand) c;
            deleteAll();
            setTitle(option.getTitle());
            append(option.getHint());
            new AdFetcher(this, midlet.getAppProperty("Ad-Server-URL"), option.getKey())
                    .start(new ChainedCallback(this, new CommandCallback(this, backCommand)));
        } else if (c == continueCommand) {
            // runAll runs before leaving, whether the game restarts or quits.
            adCache.runAll();
            if (starting) {
                launcher.restart();
            } else {
                launcher.quit();
            }
        }
    }

    public final void showProgress() {
        setTicker(new Ticker("Loading..."));
    }

    public final void hideProgress() {
        setTicker(null);
    }

    public final void showError(Exception e) {
        // The alert returns to this form when dismissed.
        display.setCurrent(new Alert(Texts.errorTitle, e.toString(), null, AlertType.ERROR), this);
    }

    public final void handleError(Exception e) {
        showError(e);
        addCommand(backCommand);
    }

    // Sends the key, the device id and either the menu key or the kept reports.
    static void fetchAd(GameContext owner, AdListener listener, String url, String adTag) {
        ConnectionCloser closer = new ConnectionCloser();
        try {
            closer.connection = (HttpConnection) Connector.open(url);
            closer.connection.setRequestMethod(HttpConnection.POST);
            StringBuffer body = new StringBuffer("key=").append(owner.key)
                    .append("\ndevice=").append(owner.getDeviceId());
            if (adTag != null) {
                body.append("\ntag=").append(adTag);
            } else {
                body.append("\nreports=").append(reports());
            }
            closer.output = closer.connection.openOutputStream();
            closer.output.write(body.append('\n').toString().getBytes("UTF-8"));
            int code = closer.connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {
                closer.input = closer.connection.openInputStream();
            }
            listener.onAdData(code, closer.connection.getType(), url, closer.input);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            closer.start();
        }
    }

    /**
     * Returns record 5 of the TOC store, or "" when the store cannot be opened.
     */
    private static String reports() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            return AdCache.readString(rs, 5, "");
        } catch (RecordStoreException e) {
            return "";
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Ignores null and close failures, so finally blocks never throw from here.
     */
    static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
    }

    /**
     * Returns 0 to size - 1; size must be positive or nextInt throws.
     */
    static int randomIndex(Random random, int size) {
        return random.nextInt(size);
    }

    /**
     * Reads until buf is full or read returns -1. At end of stream the remaining bytes are left
     * untouched, and the caller cannot tell.
     */
    static void readFully(InputStream in, int offset, byte[] buf) throws IOException {
        for (int n = 0; n >= 0 && offset < buf.length; offset += n) {
            n = in.read(buf, offset, buf.length - offset);
        }
    }

    /**
     * Case-insensitive "true"; any other non-null text gives false, and null gives the fallback.
     */
    static boolean parseBool(String text, boolean fallback) {
        return text == null ? fallback : text.toLowerCase().equals("true");
    }

    /**
     * Null-tolerant; close failures are ignored.
     */
    static void closeConnection(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Null-tolerant; close failures are ignored.
     */
    static void closeOutput(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Null-tolerant; close failures are ignored.
     */
    static void closeInput(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
    }
}
