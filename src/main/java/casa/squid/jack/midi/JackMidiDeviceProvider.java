package casa.squid.jack.midi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

import org.jaudiolibs.jnajack.Jack;
import org.jaudiolibs.jnajack.JackClient;
import org.jaudiolibs.jnajack.JackException;
import org.jaudiolibs.jnajack.JackOptions;
import org.jaudiolibs.jnajack.JackPort;
import org.jaudiolibs.jnajack.JackPortFlags;
import org.jaudiolibs.jnajack.JackPortType;
import org.jaudiolibs.jnajack.JackStatus;

/**
 * Service Provider Interface for JACK MIDI devices.
 * <p>
 * This provider creates virtual MIDI devices that connect to JACK audio server
 * via jack-midi. It allows Java applications to receive and send MIDI messages
 * through JACK connections.
 * </p>
 * <p>
 * Configuration via system properties:
 * </p>
 * <ul>
 *   <li>{@code casa.squid.jack.midi.client.name} - JACK client name (default: "java-jack")</li>
 *   <li>{@code casa.squid.jack.midi.inputs} - Number of MIDI input ports (default: 1)</li>
 *   <li>{@code casa.squid.jack.midi.outputs} - Number of MIDI output ports (default: 1)</li>
 * </ul>
 */
public final class JackMidiDeviceProvider extends MidiDeviceProvider {

    /** System property for JACK client name. */
    public static final String PROP_CLIENT_NAME = "casa.squid.jack.midi.client.name";

    /** System property for number of MIDI input ports. */
    public static final String PROP_NUM_INPUTS = "casa.squid.jack.midi.inputs";

    /** System property for number of MIDI output ports. */
    public static final String PROP_NUM_OUTPUTS = "casa.squid.jack.midi.outputs";

    private static final String DEFAULT_CLIENT_NAME = "java-jack";
    private static final int DEFAULT_NUM_INPUTS = 1;
    private static final int DEFAULT_NUM_OUTPUTS = 1;

    /**
     * Guards one-time setup shared by every provider instance, since all state here is static.
     */
    private static final Object LOCK = new Object();
    private static volatile MidiDevice.Info[] deviceInfos;
    private static volatile JackMidiDevice[] devices;
    private static volatile JackClient jackClient;
    private static volatile boolean initialized;
    private static volatile Throwable initError;

    private static void initialize() {
        // Double-checked locking: the volatile flag lets later calls skip the lock once setup has
        // run.
        if (initialized) {
            return;
        }

        synchronized (LOCK) {
            if (initialized) {
                return;
            }

            try {
                // Client name and port counts are read only once, at first use; later property
                // changes have no effect.
                String clientName = System.getProperty(PROP_CLIENT_NAME, DEFAULT_CLIENT_NAME);
                int numInputs = getIntProperty(PROP_NUM_INPUTS, DEFAULT_NUM_INPUTS);
                int numOutputs = getIntProperty(PROP_NUM_OUTPUTS, DEFAULT_NUM_OUTPUTS);

                Jack jack = Jack.getInstance();
                EnumSet<JackStatus> status = EnumSet.noneOf(JackStatus.class);
                // JackNoStartServer makes opening fail with a JackException when no server is
                // running, rather than starting one.
                jackClient = jack.openClient(clientName, EnumSet.of(JackOptions.JackNoStartServer), status);

                // JACK may change the requested name, for example when it is already in use, so
                // device names use the name it returned.
                String actualClientName = jackClient.getName();

                // Create devices
                List<MidiDevice.Info> infos = new ArrayList<>();
                List<JackMidiDevice> devs = new ArrayList<>();

                // Input devices
                for (int i = 0; i < numInputs; i++) {
                    // Port names count from one: in1, in2 and so on. A zero or negative count
                    // registers no ports.
                    String portName = "in" + (i + 1);
                    JackPort port = jackClient.registerPort(portName, JackPortType.MIDI, JackPortFlags.JackPortIsInput);
                    JackMidiInDevice device = new JackMidiInDevice(actualClientName, portName, port, i);
                    infos.add(device.getDeviceInfo());
                    devs.add(device);
                }

                // Output devices
                for (int i = 0; i < numOutputs; i++) {
                    String portName = "out" + (i + 1);
                    JackPort port = jackClient.registerPort(portName, JackPortType.MIDI, JackPortFlags.JackPortIsOutput);
                    JackMidiOutDevice device = new JackMidiOutDevice(actualClientName, portName, port, i);
                    infos.add(device.getDeviceInfo());
                    devs.add(device);
                }

                // Set up process callback
                final JackMidiDevice[] deviceArray = devs.toArray(new JackMidiDevice[0]);
                // Runs on the JACK real-time thread and gets a fixed array, so no locking or list
                // copying happens per cycle.
                jackClient.setProcessCallback((client, nframes) -> {
                    for (JackMidiDevice device : deviceArray) {
                        device.process(nframes);
                    }
                    return true;
                });

                // Set up shutdown callback
                jackClient.onShutdown(client -> {
                    for (JackMidiDevice device : deviceArray) {
                        device.jackShutdown();
                    }
                });

                // Activate the client
                jackClient.activate();

                // Infos and devices are filled in the same order, so index i in one matches index
                // i in the other; getDevice depends on this.
                deviceInfos = infos.toArray(new MidiDevice.Info[0]);
                devices = deviceArray;

            } catch (JackException e) {
                // Only JackException is caught; any other failure leaves initialized true with
                // both arrays null, which the getters treat as no devices.
                initError = e;
                deviceInfos = new MidiDevice.Info[0];
                devices = new JackMidiDevice[0];
                // A client opened before the failure is closed, so getJackClient returns null.
                if (jackClient != null) {
                    jackClient.close();
                    jackClient = null;
                }
            } finally {
                // Set after the work, so no call skips the lock while it runs, and even on failure,
                // so a failed setup is never retried; later calls see the empty arrays and
                // initError.
                initialized = true;
            }
        }
    }

    private static int getIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value != null) {
            try {
                // A value that is not a number falls back to the default; a negative number is
                // accepted.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Ignore and use default
            }
        }
        return defaultValue;
    }

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        initialize();
        MidiDevice.Info[] infos = deviceInfos;
        // Returns a copy so callers cannot change the shared array.
        return infos != null ? infos.clone() : new MidiDevice.Info[0];
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        Objects.requireNonNull(info, "info");
        initialize();

        MidiDevice.Info[] infos = deviceInfos;
        JackMidiDevice[] devs = devices;

        if (infos != null && devs != null) {
            for (int i = 0; i < infos.length; i++) {
                // Matches on Info equality and returns the same device object every time, so all
                // callers share its open state.
                if (infos[i].equals(info)) {
                    return devs[i];
                }
            }
        }

        throw new IllegalArgumentException(
                String.format("MidiDevice %s not supported by this provider", info));
    }

    /**
     * Returns any error that occurred during initialization.
     *
     * @return the initialization error, or null if successful
     */
    public static Throwable getInitializationError() {
        initialize();
        return initError;
    }

    /**
     * Returns the JACK client used by this provider.
     *
     * @return the JACK client, or null if initialization failed
     */
    public static JackClient getJackClient() {
        initialize();
        return jackClient;
    }
}
