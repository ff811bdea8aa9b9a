/*
 * Shared state and lifecycle for one JACK MIDI port exposed as a Java Sound device. The
 * constructor builds the device info from the client and port names. open and close toggle a
 * volatile flag that the JACK process callback reads. A JACK shutdown latches a second flag, so
 * the device reports closed and refuses to reopen. Subclasses supply doClose and the per-cycle
 * process step.
 */
package casa.squid.jack.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;

import org.jaudiolibs.jnajack.JackPort;

/**
 * Abstract base class for JACK MIDI devices.
 */
abstract class JackMidiDevice implements MidiDevice {

    protected final JackMidiDeviceInfo info;
    protected final JackPort port;
    protected final String clientName;
    protected final String portName;

    /**
     * Both flags are volatile because application threads or the JACK shutdown callback write them
     * while the JACK process thread reads them.
     */
    protected volatile boolean open;
    protected volatile boolean jackShutdown;

    JackMidiDevice(String clientName, String portName, JackPort port, int index, boolean isInput) {
        this.clientName = clientName;
        this.portName = portName;
        this.port = port;
        this.info = new JackMidiDeviceInfo(
                clientName + ":" + portName,
                clientName,
                portName,
                index,
                isInput);
    }

    @Override
    public Info getDeviceInfo() {
        return info;
    }

    @Override
    public void open() throws MidiUnavailableException {
        if (jackShutdown) {
            throw new MidiUnavailableException("JACK server has shut down");
        }
        open = true;
    }

    @Override
    public void close() {
        open = false;
        doClose();
    }

    protected abstract void doClose();

    @Override
    public boolean isOpen() {
        return open && !jackShutdown;
    }

    @Override
    public long getMicrosecondPosition() {
        return -1;
    }

    /**
     * Called by JACK process callback to handle incoming or outgoing MIDI.
     *
     * @param nframes number of frames in this callback
     */
    abstract void process(int nframes);

    /**
     * Called when JACK server shuts down.
     */
    void jackShutdown() {
        // This is set before close, so from here on isOpen is false and open throws.
        jackShutdown = true;
        close();
    }
}
