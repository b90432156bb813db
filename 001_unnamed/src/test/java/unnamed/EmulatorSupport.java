package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test support: MicroEmulator's default device, headless (as org.microemu.app.Headless sets it up). */
public final class EmulatorSupport {

    public static Common emulator;

    private EmulatorSupport() {
    }

    /** Idempotent: device, fonts, images and in-memory RMS work afterwards; a MIDlet may be constructed. */
    public static synchronized void init() {
        // emulator is set last, so a call that failed partway is retried in full next time.
        if (emulator != null) {
            return;
        }
        // No AWT window is opened.
        System.setProperty("java.awt.headless", "true");
        // A platform value already set by the run is kept.
        if (System.getProperty("microedition.platform") == null) {
            System.setProperty("microedition.platform", "MicroEmulator");
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test class path.
            public InputStream getResourceAsStream(String name) { return EmulatorSupport.class.getResourceAsStream(name); }
            // Nothing is ever opened for a platform request.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<>();
        // Record stores live only in memory, so nothing outlasts the JVM.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // MIDlet construction and Display look up the emulator through MIDletBridge.
        MIDletBridge.setMicroEmulator(common);
        // Image.createImage(String) loads through the current MIDlet's class; without one it asks
        // java.lang.Class, which finds nothing on Java 9+.
        MIDletBridge.setCurrentMIDlet(new ResourceMidlet());
        emulator = common;
    }

    /** Sets a JAD property, as MIDlet.getAppProperty reads it (e.g. "Servers" for ItMobile.startApp). */
    public static void setAppProperty(String key, String value) throws Exception {
        init();
        ((org.microemu.util.JadProperties) field(emulator, "jad")).getMainAttributes().putValue(key, value);
    }

    /** The jsr-75 file root, as --impl org.microemu.cldc.file.FileSystem sets it up: a new temporary folder holding the folder given. */
    public static File fileRoot(String folder) throws Exception {
        init();
        // Every call makes a new temporary folder and registers it as the root in place of the one
        // before.
        File root = Files.createTempDirectory("fsroot").toFile();
        new File(root, folder).mkdirs();
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        return root;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Asks the check every 100 ms, for up to 10 s, until it holds; fails if its last answer is no. */
    public static void waitFor(Check c) throws Exception {
        // A check that already holds returns without sleeping; otherwise there are at most 100
        // sleeps of 100 ms.
        boolean ok = c.ok();
        for (int i = 0; i < 100 && !ok; i++) {
            Thread.sleep(100);
            ok = c.ok();
        }
        assertTrue(ok);
    }

    /** A field's value, private or not, of the object's own class. */
    public static Object field(Object o, String name) throws Exception {
        // Only the runtime class's own fields are found; a field from a superclass throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Stands for the running MIDlet so that resources load from the test class path. */
    static final class ResourceMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
