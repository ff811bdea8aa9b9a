/*
 * Feeds MIDI messages from Java Sound receivers to a JACK output port through a fixed ring buffer.
 * On application threads, queueMessage copies the bytes into a preallocated slot under the device
 * lock. On each cycle, the JACK process thread drains all pending slots and writes them to the
 * port at frame offset 0.
 */
package casa.squid.jack.midi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

import org.jaudiolibs.jnajack.JackException;
import org.jaudiolibs.jnajack.JackMidi;
import org.jaudiolibs.jnajack.JackPort;

/**
 * MIDI OUT device that sends MIDI messages to JACK.
 */
final class JackMidiOutDevice extends JackMidiDevice {

    private final List<JackMidiReceiver> receivers = new CopyOnWriteArrayList<>();

    // Ring buffer for receiving messages from other threads; senders take the device's lock, the
    // JACK thread reads without one.
    private static final int QUEUE_SIZE = 16384;
    /**
     * Every slot is allocated in the constructor with a 256-byte buffer, so neither queuing nor
     * draining allocates.
     */
    private final QueuedMessage[] messageQueue = new QueuedMessage[QUEUE_SIZE];
    /**
     * Only queueMessage advances writeIndex and only process advances readIndex; both are volatile
     * so each side sees the other's progress.
     */
    private volatile int writeIndex = 0;
    private volatile int readIndex = 0;

    JackMidiOutDevice(String clientName, String portName, JackPort port, int index) {
        super(clientName, portName, port, index, false);
        for (int i = 0; i < QUEUE_SIZE; i++) {
            messageQueue[i] = new QueuedMessage();
        }
    }

    @Override
    public int getMaxReceivers() {
        // -1 means unlimited
        return -1;
    }

    @Override
    public int getMaxTransmitters() {
        return 0;
    }

    @Override
    public Receiver getReceiver() throws MidiUnavailableException {
        if (!isOpen()) {
            open();
        }
        JackMidiReceiver receiver = new JackMidiReceiver(this);
        receivers.add(receiver);
        return receiver;
    }

    @Override
    public List<Receiver> getReceivers() {
        return Collections.unmodifiableList(new ArrayList<>(receivers));
    }

    @Override
    public Transmitter getTransmitter() throws MidiUnavailableException {
        throw new MidiUnavailableException("MIDI OUT device has no transmitters");
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return Collections.emptyList();
    }

    @Override
    protected void doClose() {
        for (JackMidiReceiver r : receivers) {
            r.close();
        }
        receivers.clear();
    }

    void removeReceiver(JackMidiReceiver receiver) {
        receivers.remove(receiver);
    }

    synchronized void queueMessage(MidiMessage message, long timestamp) {
        // One slot always stays empty to tell full from empty, so at most 16383 messages wait. For
        // example, with writeIndex 16383 and readIndex 0, nextWrite wraps to 0 and the message is
        // dropped.
        int nextWrite = (writeIndex + 1) % QUEUE_SIZE;
        if (nextWrite == readIndex) {
            // Queue full, drop message
            return;
        }

        QueuedMessage qm = messageQueue[writeIndex];
        byte[] data = message.getMessage();
        qm.set(data, data.length, timestamp);

        // The index is published only after the slot is filled, so the reader, which compares
        // against writeIndex first, sees complete data.
        writeIndex = nextWrite;
    }

    @Override
    void process(int nframes) {
        try {
            // The buffer is cleared before the open check, so a closed device still leaves the
            // port empty this cycle while its queued messages keep waiting.
            JackMidi.clearBuffer(port);

            if (!open) {
                return;
            }

            // Send all queued messages
            while (readIndex != writeIndex) {
                QueuedMessage qm = messageQueue[readIndex];

                if (qm.length > 0) {
                    JackMidi.eventWrite(port, 0, qm.data, qm.length);
                }

                readIndex = (readIndex + 1) % QUEUE_SIZE;
            }
        } catch (JackException e) {
            // Ignore errors during process callback
        }
    }

    private static final class QueuedMessage {
        final byte[] data = new byte[256];
        int length;
        long timestamp;

        void set(byte[] src, int len, long ts) {
            // Messages longer than 256 bytes are cut to 256.
            length = Math.min(len, data.length);
            System.arraycopy(src, 0, data, 0, length);
            timestamp = ts;
        }
    }
}
