/*
 * Serves tests in two ways: static lookups of the devices MidiSystem lists, and a separate JACK
 * client whose process callback, each cycle, writes queued messages to its output port and queues
 * every event read from its input port. Test threads and the JACK thread share only two concurrent
 * queues and a cycle counter. Construct it, connect ports, then send or receive, and close it to
 * release the client.
 */
package casa.squid.jack.midi;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import org.jaudiolibs.jnajack.Jack;
import org.jaudiolibs.jnajack.JackClient;
import org.jaudiolibs.jnajack.JackException;
import org.jaudiolibs.jnajack.JackMidi;
import org.jaudiolibs.jnajack.JackOptions;
import org.jaudiolibs.jnajack.JackPort;
import org.jaudiolibs.jnajack.JackPortFlags;
import org.jaudiolibs.jnajack.JackPortType;
import org.jaudiolibs.jnajack.JackStatus;

/**
 * A second JACK client for tests: plays MIDI out of "peer:out" and records what reaches "peer:in".
 */
final class MidiPeer implements AutoCloseable {

    static final String NAME = "peer";

    private final JackClient client;
    /**
     * Filled by send on test threads and drained by the JACK thread, hence a concurrent queue.
     */
    private final Queue<byte[]> toSend = new ConcurrentLinkedQueue<>();
    /**
     * Blocking, so that receive can wait with a timeout for the JACK thread to deliver.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * Counts completed process cycles; connect reads it to tell when the server has run since a
     * connection.
     */
    private final AtomicLong cycles = new AtomicLong();

    /** The names of the JACK devices that MidiSystem lists. */
    static List<String> jackDeviceNames() {
        return Arrays.stream(MidiSystem.getMidiDeviceInfo())
                .filter(info -> info instanceof JackMidiDeviceInfo)
                .map(MidiDevice.Info::getName)
                .collect(Collectors.toList());
    }

    /** The device that MidiSystem lists under this name. */
    static MidiDevice device(String name) throws MidiUnavailableException {
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            if (info.getName().equals(name)) {
                return MidiSystem.getMidiDevice(info);
            }
        }
        throw new AssertionError("MidiSystem lists no device " + name);
    }

    MidiPeer() throws JackException {
        // JackNoStartServer makes opening fail with a JackException when no server is already
        // running, rather than launching one.
        client = Jack.getInstance().openClient(NAME, EnumSet.of(JackOptions.JackNoStartServer),
                EnumSet.noneOf(JackStatus.class));
        JackPort out = client.registerPort("out", JackPortType.MIDI, JackPortFlags.JackPortIsOutput);
        JackPort in = client.registerPort("in", JackPortType.MIDI, JackPortFlags.JackPortIsInput);
        JackMidi.Event event = new JackMidi.Event();
        client.setProcessCallback((c, nframes) -> {
            try {
                // JACK requires an output MIDI buffer to be cleared each cycle before events are
                // written to it.
                JackMidi.clearBuffer(out);
                for (byte[] data; (data = toSend.poll()) != null; ) {
                    JackMidi.eventWrite(out, 0, data, data.length);
                }
                for (int i = 0, n = JackMidi.getEventCount(in); i < n; i++) {
                    JackMidi.eventGet(event, in, i);
                    byte[] data = new byte[event.size()];
                    event.read(data);
                    received.add(data);
                }
            } catch (JackException e) {
                throw new IllegalStateException(e);
            }
            cycles.incrementAndGet();
            return true;
        });
        client.activate();
    }

    /** Connects two ports and waits a few cycles, so the connection has taken effect. */
    void connect(String source, String destination) throws Exception {
        Jack.getInstance().connect(client, source, destination);
        // Three more cycles, e.g. from a count of 40 it waits for 43; the five-second deadline
        // ends the wait if cycles stall, and the method then returns without error.
        long until = cycles.get() + 3;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (cycles.get() < until && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
    }

    void send(byte[]... messages) {
        Collections.addAll(toSend, messages);
    }

    /** The next message that reached "peer:in", or null after five seconds. */
    byte[] receive() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        client.close();
    }
}
