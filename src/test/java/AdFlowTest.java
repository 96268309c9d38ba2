/*
 * Drives WRAPPER through its ad screens, GameContext forms, in the emulator against the local ad
 * server that Emulator.setUp starts. The tests check what AdCache keeps in its record stores and
 * what AdServer.last saw in the latest request. Ads load on other threads, so the helpers poll the
 * current screen in 50 ms steps for up to 10 seconds. startAndContinue gives a launcher already in
 * the game, from which later starts and exits are tested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class AdFlowTest {

    @Before
    public void setUp() throws Exception {
        // Empties the in-memory record stores, so each test starts with no cached ads.
        Emulator.setUp();
    }

    // The ad form once it shows something other than the screen it replaced.
    static GameContext awaitAds(MIDlet midlet, Displayable previous) throws Exception {
        // Polls up to 200 times at 50 ms. The form counts as ready only when it is a different
        // object from previous, carries its continue command and has no ticker.
        for (int i = 0; i < 200; i++) {
            Displayable current = Emulator.await(midlet, GameContext.class);
            if (current != previous && Emulator.commands(current).contains(((GameContext) current).continueCommand)
                    && current.getTicker() == null) {
                return (GameContext) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ads shown");
    }

    static String text(GameContext form) {
        StringBuilder text = new StringBuilder();
        // Only StringItem texts are taken, each followed by a newline; other items are skipped, so
        // two forms compare by their words alone.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    static String reports() throws Exception {
        // With false, the TOC store must already exist or openRecordStore throws; record 5 holds
        // the reports, read as empty when unset.
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        return AdCache.readString(toc, 5, "");
    }

    static WRAPPER startAndContinue() throws Exception {
        WRAPPER launcher = new WRAPPER();
        launcher.startApp();
        // Returns only after continue has led into BaseballCanvas.
        GameContext ads = awaitAds(launcher, null);
        ads.commandAction(ads.continueCommand, ads);
        Emulator.await(launcher, BaseballCanvas.class);
        return launcher;
    }

    @Test
    public void firstStartFetchesABatchShowsStartAdsAndContinuesIntoTheGame() throws Exception {
        WRAPPER launcher = new WRAPPER();
        launcher.startApp();
        GameContext ads = awaitAds(launcher, null);
        assertTrue(AdServer.last, AdServer.last.startsWith("request: key=YOUR_APP_ID device="));
        assertTrue(AdCache.hasCachedAds());
        assertTrue(Emulator.commands(ads).contains(ads.continueCommand));
        // Two start ads give two reports, each "v=", some text, "@" and digits.
        assertTrue(reports(), reports().matches("v=\\S+@\\d+ v=\\S+@\\d+"));
        // AdCache1 is not written while the start ads are still on screen.
        assertFalse(RecordStore.listRecordStores().toString(), java.util.Arrays.asList(RecordStore.listRecordStores()).contains("AdCache1"));

        ads.commandAction(ads.continueCommand, ads);
        Emulator.await(launcher, BaseballCanvas.class);
        // The start ads kept pending ("st", "mx") are written on the way out.
        RecordStore banner = RecordStore.openRecordStore("AdCache1", false);
        assertEquals("st", AdCache.readString(banner, 3, null));
    }

    @Test
    public void laterStartShowsCachedAdsWithoutARequestAndSendsTheReportsOnceStale() throws Exception {
        startAndContinue();
        AdServer.last = null;
        // The second start is served from the cache, so no request reaches the server.
        startAndContinue();
        assertNull(AdServer.last);
        String shown = reports();

        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        // With TOC record 6 set to "0", the next start sends a request ending with the reports
        // gathered before it.
        AdCache.writeString(toc, 6, "0");
        startAndContinue();
        assertTrue(AdServer.last, AdServer.last.endsWith("reports=" + shown));
    }

    private static int count(String text, String part) {
        // split with limit -1 keeps trailing empty strings, so a match at the very end still
        // counts, and part is a regex. E.g. "v=a v=b" splits into "", "a ", "b": 2.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void exitShowsEndAdsWithinTheirCountsThenQuitsAtOnceWhenNoneAreLeft() throws Exception {
        startAndContinue();
        String startReports = reports();
        // Each pass launches an exit: either ads show and continue destroys the MIDlet, or with
        // none left it is destroyed at once; ten passes bound the loop.
        for (int exits = 0; exits < 10 && !Emulator.destroyed; exits++) {
            WRAPPER launcher = new WRAPPER();
            WRAPPER.launch(launcher);
            if (!Emulator.destroyed) {
                GameContext ads = awaitAds(launcher, null);
                ads.commandAction(ads.continueCommand, ads);
                Emulator.awaitDestroyed();
                assertTrue(Emulator.destroyed);
                // Cleared so the next pass can tell an immediate quit.
                Emulator.destroyed = false;
            } else {
                // None left: quit at once.
                String exitReports = reports().substring(startReports.length());
                assertFalse(exitReports, exitReports.contains("banner"));
                // Three ads for the exit, three showings each, less those used at the start.
                int usedAtStart = count(startReports, "v=") - count(startReports, "banner");
                assertEquals(exitReports, 9 - usedAtStart, count(exitReports, "v="));
            }
        }
        assertTrue(Emulator.destroyed);
    }

    @Test
    public void expiredAdsAreNotShown() throws Exception {
        WRAPPER launcher = startAndContinue();
        for (int i = 1; i <= 4; i++) {
            // With record 5 of the four ad stores set to "1", the exit launch quits at once and
            // only one record store is left.
            AdCache.writeString(RecordStore.openRecordStore("AdCache" + i, false), 5, "1");
        }
        WRAPPER.launch(launcher);
        assertTrue(Emulator.destroyed);
        assertEquals(1, RecordStore.listRecordStores().length);
    }

    @Test
    public void menuOptionShowsItsPageAndBackLeadsToTheAds() throws Exception {
        WRAPPER launcher = new WRAPPER();
        launcher.startApp();
        GameContext ads = awaitAds(launcher, null);
        String adText = text(ads);
        NamedCommand news = null;
        // The menu's commands come after the ads are drawn.
        for (int i = 0; i < 200 && news == null; i++) {
            Thread.sleep(50);
            for (Command command : Emulator.commands(ads)) {
                if (command instanceof NamedCommand && "news".equals(((NamedCommand) command).getKey())) {
                    news = (NamedCommand) command;
                }
            }
        }
        ads.commandAction(news, ads);
        // The back command appears once the news page has loaded.
        for (int i = 0; i < 200 && !Emulator.commands(ads).contains(ads.backCommand); i++) {
            Thread.sleep(50);
        }
        assertEquals("CPBL News", ads.getTitle());
        assertTrue(text(ads), text(ads).contains("Latest news of the league, as of"));
        assertTrue(AdServer.last, AdServer.last.endsWith("tag=news"));

        ads.commandAction(ads.backCommand, ads);
        // Back restores the ad text unchanged.
        assertEquals(adText, text(ads));
    }

    @Test
    public void serverDownShowsTheErrorFormAndRetryFetchesOnceItIsUp() throws Exception {
        String address = Emulator.properties.get("Ad-Server-URL");
        // Opening and closing a socket on port 0 yields a free port where nothing listens, so
        // requests to it are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        Emulator.properties.put("Ad-Server-URL", "http://localhost:" + closed.getLocalPort() + "/ads");
        closed.close();
        // As WRAPPER.startApp does; the error alert may stand in front of the form.
        WRAPPER launcher = new WRAPPER();
        GameContext form = new GameContext(launcher);
        form.attach(launcher);
        form.validate();
        // Waits until the error form offers retry.
        for (int i = 0; i < 200 && !Emulator.commands(form).contains(form.retryCommand); i++) {
            Thread.sleep(50);
        }
        assertEquals(Texts.errorTitle, form.getTitle());
        assertEquals(Texts.errorMessage + "\n", text(form));

        Emulator.properties.put("Ad-Server-URL", address);
        // Retrying once the real address is back fetches ads and fills the cache.
        form.commandAction(form.retryCommand, form);
        assertTrue(awaitAds(launcher, null).size() > 0);
        assertTrue(AdCache.hasCachedAds());
    }

    @Test
    public void refusedNetworkEndsTheProgram() throws Exception {
        WRAPPER launcher = new WRAPPER();
        GameContext context = new GameContext(launcher);
        context.attach(launcher);
        // A SecurityException passed to AdCache.onError destroys the MIDlet.
        new AdCache(context).onError(new SecurityException("network refused"));
        assertTrue(Emulator.destroyed);
    }
}
