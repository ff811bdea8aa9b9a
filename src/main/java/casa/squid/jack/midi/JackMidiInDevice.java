/*
 * Turns MIDI events arriving on a JACK input port into Java Sound messages and fans each one out
 * to every transmitter. Transmitters are handed out on demand, opening the device if needed. They
 * sit in a copy-on-write list, so the JACK process thread can iterate while application threads
 * add or close them. Each cycle, process copies every event's bytes, classifies them by status
 * byte and passes the result on with timestamp -1.
 */
package casa.squid.jack.midi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

import org.jaudiolibs.jnajack.JackException;
import org.jaudiolibs.jnajack.JackMidi;
import org.jaudiolibs.jnajack.JackPort;

/**
 * MIDI IN device that receives MIDI messages from JACK.
 */
final class JackMidiInDevice extends JackMidiDevice {

    private final List<JackMidiTransmitter> transmitters = new CopyOnWriteArrayList<>();
    /**
     * A single event holder is reused for every read, so the callback does not create one per
     * event.
     */
    private final JackMidi.Event event = new JackMidi.Event();

    JackMidiInDevice(String clientName, String portName, JackPort port, int index) {
        super(clientName, portName, port, index, true);
    }

    @Override
    public int getMaxReceivers() {
        return 0;
    }

    @Override
    public int getMaxTransmitters() {
        // -1 means unlimited
        return -1;
    }

    @Override
    public Receiver getReceiver() throws MidiUnavailableException {
        throw new MidiUnavailableException("MIDI IN device has no receivers");
    }

    @Override
    public List<Receiver> getReceivers() {
        return Collections.emptyList();
    }

    @Override
    public Transmitter getTransmitter() throws MidiUnavailableException {
        // Opening here lets a transmitter be taken without an explicit open call; it throws if
        // JACK has shut down.
        if (!isOpen()) {
            open();
        }
        JackMidiTransmitter transmitter = new JackMidiTransmitter(this);
        transmitters.add(transmitter);
        return transmitter;
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return Collections.unmodifiableList(new ArrayList<>(transmitters));
    }

    @Override
    protected void doClose() {
        for (JackMidiTransmitter t : transmitters) {
            t.close();
        }
        transmitters.clear();
    }

    void removeTransmitter(JackMidiTransmitter transmitter) {
        transmitters.remove(transmitter);
    }

    @Override
    void process(int nframes) {
        // Returning before any read leaves this cycle's events unread when the device is closed or
        // nobody listens.
        if (!open || transmitters.isEmpty()) {
            return;
        }

        try {
            int eventCount = JackMidi.getEventCount(port);

            for (int i = 0; i < eventCount; i++) {
                JackMidi.eventGet(event, port, i);

                // The frame offset is unused; every message is sent with timestamp -1 (unknown).
                int size = event.size();

                if (size > 0) {
                    // Copies the event's bytes into an array sized exactly to the event.
                    byte[] data = new byte[size];
                    event.read(data);

                    MidiMessage message = createMidiMessage(data);
                    if (message != null) {
                        for (JackMidiTransmitter t : transmitters) {
                            t.dispatch(message, -1);
                        }
                    }
                }
            }
        } catch (JackException e) {
            // Ignore errors during process callback
        }
    }

    private static MidiMessage createMidiMessage(byte[] data) {
        if (data.length == 0) {
            return null;
        }

        // Masking makes the status byte unsigned, e.g. byte -112 becomes 0x90, so the range tests
        // below work.
        int status = data[0] & 0xFF;

        try {
            // Both 0xF0 and 0xF7 are taken as SysEx, while any first byte below 0x80 falls through
            // and yields null.
            if (status == 0xF0 || status == 0xF7) {
                // SysEx message
                SysexMessage msg = new SysexMessage();
                msg.setMessage(data, data.length);
                return msg;
            } else if (status >= 0x80) {
                // Short message
                ShortMessage msg = new ShortMessage();
                // A one-byte event is a bare status and a two-byte event gets a zero second data
                // byte. Three or more bytes use the first two data bytes and ignore the rest, e.g.
                // 0x90 0x3C 0x64 gives status 0x90 with data 60 and 100.
                switch (data.length) {
                    case 1:
                        msg.setMessage(status);
                        break;
                    case 2:
                        msg.setMessage(status, data[1] & 0xFF, 0);
                        break;
                    default:
                        msg.setMessage(status, data[1] & 0xFF, data[2] & 0xFF);
                        break;
                }
                return msg;
            }
        } catch (Exception e) {
            // Invalid message
        }
        return null;
    }

}
