/*
 * Serves as MicroEmulator's host for the tests. setUp builds the default J2SE device once,
 * registers this class through MIDletBridge and starts AdServer on a free port; every call then
 * empties the in-memory record stores and clears destroyed. MIDlets read the two server URLs from
 * properties through getAppProperty, and tests change those entries to point elsewhere. await,
 * commands and awaitDestroyed let the test thread watch screens that MIDlet threads change.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

// MicroEmulator's default device and in-memory RecordStores, with the JAD's
// settings pointed at a stand-in ad server on a free port.
final class Emulator implements MicroEmulator {

    static final Hashtable<String, String> properties = new Hashtable<>();
    static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    static HttpServer server;
    /**
     * Set by notifyDestroyed on a MIDlet thread and read by the test thread, hence volatile.
     */
    static volatile boolean destroyed;

    static void setUp() throws Exception {
        // server doubles as the once-only flag, since the device and the bridge stay registered
        // across tests.
        if (server == null) {
            // Headless keeps its EmulatorContext in a private field, read here by reflection.
            Field context = Headless.class.getDeclaredField("context");
            context.setAccessible(true);
            DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                    Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            MIDletBridge.setMicroEmulator(new Emulator());
            server = AdServer.start(0);
            String address = "http://localhost:" + server.getAddress().getPort();
            properties.put("Ad-Server-URL", address + "/ads");
            properties.put("Network-Check-URL", address + "/ping");
        }
        stores.deleteStores();
        destroyed = false;
    }

    /**
     * Polls the current screen up to 200 times at 50 ms and fails with an AssertionError after
     * about 10 seconds.
     */
    static Displayable await(MIDlet midlet, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    // The commands on a screen, as the device's menu shows them.
    static Vector<Command> commands(Displayable screen) throws Exception {
        // Displayable's private ui field holds the device-side list of commands.
        Field ui = Displayable.class.getDeclaredField("ui");
        ui.setAccessible(true);
        Vector<Command> commands = new Vector<>();
        for (Object command : ((DisplayableUI) ui.get(screen)).getCommandsUI()) {
            commands.add(((CommandUI) command).getCommand());
        }
        return commands;
    }

    static void awaitDestroyed() throws InterruptedException {
        // Returns quietly on timeout; callers assert destroyed themselves.
        for (int i = 0; i < 200 && !destroyed; i++) {
            Thread.sleep(50);
        }
    }

    public RecordStoreManager getRecordStoreManager() {
        return stores;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return properties.get(key);
    }

    public InputStream getResourceAsStream(String name) {
        return Emulator.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
