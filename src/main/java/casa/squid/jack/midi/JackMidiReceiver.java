/*
 * Hands each message sent to it to its output device's queue. Once closed, it rejects further
 * sends and detaches from the device, and repeated close calls do nothing.
 */
package casa.squid.jack.midi;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;

/**
 * Receiver that sends MIDI messages to a JACK output port.
 */
final class JackMidiReceiver implements Receiver {

    private final JackMidiOutDevice device;
    private volatile boolean closed;

    JackMidiReceiver(JackMidiOutDevice device) {
        this.device = device;
    }

    @Override
    public void send(MidiMessage message, long timeStamp) {
        if (closed) {
            throw new IllegalStateException("Receiver is closed");
        }
        device.queueMessage(message, timeStamp);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            device.removeReceiver(this);
        }
    }
}
