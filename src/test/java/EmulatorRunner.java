/*
 * Makes each annotated test class run inside MicroEmulator: the first construction builds one
 * shared MIDletClassLoader, sets up a device with no visible display and record stores held in
 * memory, and routes MIDlet resource loading through that loader. JUnit then gets the test class
 * as that loader defines it, so the test and the game classes it reaches share one set of statics
 * and one emulator. JUnit and MicroEmulator classes still come from the parent loader, so
 * annotations and the emulator bridge are the same classes on both sides.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class loaded, with the game's classes, through MicroEmulator's MIDlet class loader,
 * on the headless device with in-memory record stores that org.microemu.app.Headless sets up.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public EmulatorRunner(Class testClass) throws Exception {
        // The class JUnit passed is reloaded by name through the emulator loader; the runner works
        // with that copy.
        super(loader().loadClass(testClass.getName()));
    }

    /**
     * synchronized so runners built at the same time still create only one loader and one emulator
     * setup.
     */
    private static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources are looked up relative to the class of the MIDlet currently
                    // running.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    // Platform requests are always refused.
                    return false;
                }
            };
            ArrayList params = new ArrayList();
            // Record stores kept in memory, so a run never sees data saved by an earlier run.
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // Turned on before the loader is built and used.
            MIDletClassLoader.instrumentMIDletClasses = true;
            loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    // JUnit and emulator classes must come from the parent, or the reloaded test's
                    // annotations would be different classes and JUnit would find no tests.
                    return name.startsWith("org.junit.") || name.startsWith("org.microemu.") || super.classLoadByParent(name);
                }
            };
            // Paths are relative to the working directory, so the tests must run from the project
            // root.
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
            // MIDlet resource lookups go through the same loader, so the game finds its data
            // files.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }
}
