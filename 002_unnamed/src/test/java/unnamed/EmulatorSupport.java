/*
 * Boots MicroEmulator once per JVM without a window, so MIDP classes work under JUnit. The context
 * pairs a no-UI display component with J2SE input, display and font classes, and serves resources
 * from the test classpath. The default device is set up with record stores in memory and
 * registered with MIDletBridge.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

/** Test support: MicroEmulator's default device, headless, with in-memory RMS. */
final class EmulatorSupport {

    static Common emulator;

    /**
     * Several test classes call this; synchronized with the early return means only the first call
     * builds the emulator.
     */
    static synchronized void init() {
        if (emulator != null) {
            return;
        }
        // Set before any AWT class loads, so the J2SE device classes run without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // The device display is given this context to look up the other parts.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource paths resolve relative to this class on the test classpath.
            public InputStream getResourceAsStream(String name) { return EmulatorSupport.class.getResourceAsStream(name); }
            // Platform requests are refused by returning false.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<>();
        // --rms memory keeps record stores in memory, so stored state such as RmsStore's session
        // does not outlive the JVM.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // The field is set only after registration succeeds, so a failed init is tried again on
        // the next call.
        MIDletBridge.setMicroEmulator(common);
        emulator = common;
    }
}
