/*
 * Passes messages from its input device to whichever receiver is currently set. Closing removes it
 * from the device, and after that it drops messages.
 */
package casa.squid.jack.midi;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
 * Transmitter that receives MIDI messages from a JACK input port.
 */
final class JackMidiTransmitter implements Transmitter {

    private final JackMidiInDevice device;
    private volatile Receiver receiver;
    private volatile boolean closed;

    JackMidiTransmitter(JackMidiInDevice device) {
        this.device = device;
    }

    @Override
    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public Receiver getReceiver() {
        return receiver;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            device.removeTransmitter(this);
        }
    }

    void dispatch(MidiMessage message, long timestamp) {
        // The device may still iterate a list snapshot holding this transmitter after close, so
        // this check drops those messages.
        if (closed) {
            return;
        }

        // Reading the field once keeps a concurrent setReceiver(null) from emptying it between the
        // check and the send.
        Receiver r = receiver;
        if (r != null) {
            try {
                r.send(message, timestamp);
            } catch (Exception e) {
                // Ignore errors from receivers
            }
        }
    }
}
