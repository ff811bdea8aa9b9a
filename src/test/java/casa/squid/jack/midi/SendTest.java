/*
 * Checks that messages given to a receiver of the provider's output device come out of its JACK
 * port to a peer client byte for byte, system exclusive included, and that two threads sending at
 * once through separate receivers of the same device lose, split or reorder none of their
 * messages.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.Test;

class SendTest {

    @Test
    void messagesSentToTheReceiverComeOutOfJack() throws Exception {
        Receiver receiver = MidiPeer.device("java-jack:out1").getReceiver();
        ShortMessage noteOn = new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100);
        byte[] sysex = {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7};

        try (MidiPeer peer = new MidiPeer()) {
            peer.connect("java-jack:out1", "peer:in");
            receiver.send(noteOn, -1);
            receiver.send(new SysexMessage(sysex, sysex.length), -1);

            assertArrayEquals(noteOn.getMessage(), peer.receive());
            assertArrayEquals(sysex, peer.receive());
        }
    }

    @Test
    void messagesSentFromTwoThreadsAllComeOutWhole() throws Exception {
        Receiver first = MidiPeer.device("java-jack:out1").getReceiver();
        // Each call opens another receiver on the same output device, so the two threads share its
        // JACK port.
        Receiver second = MidiPeer.device("java-jack:out1").getReceiver();
        int count = 3000;

        try (MidiPeer peer = new MidiPeer()) {
            peer.connect("java-jack:out1", "peer:in");
            // Each thread sends its notes on its own channel, so each channel's notes must come
            // out complete and in order.
            Thread other = new Thread(() -> sendNotes(second, 1, count));
            other.start();
            sendNotes(first, 0, count);
            other.join();

            List<List<Integer>> notes = List.of(new ArrayList<>(), new ArrayList<>());
            // Stops after all 6000 notes or when a receive waits five seconds for nothing, so a
            // lost message fails the comparison instead of hanging.
            for (byte[] data; notes.get(0).size() + notes.get(1).size() < 2 * count
                    && (data = peer.receive()) != null; ) {
                // The low nibble of the status byte is the channel, 0 or 1, and picks the list;
                // the data bytes rebuild the index, e.g. note 1 and velocity 3 give 1*128+3 = 131.
                notes.get(data[0] & 0x0F).add(data[1] * 128 + data[2]);
            }
            List<Integer> expected = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                expected.add(i);
            }
            assertEquals(expected, notes.get(0));
            assertEquals(expected, notes.get(1));
        }
    }

    private static void sendNotes(Receiver receiver, int channel, int count) {
        try {
            for (int i = 0; i < count; i++) {
                // Spreads the index over two 7-bit data bytes, e.g. 300 becomes note 2 and
                // velocity 44.
                receiver.send(new ShortMessage(ShortMessage.NOTE_ON, channel, i / 128, i % 128), -1);
                // A short pause now and then keeps each JACK cycle's share small enough to be
                // written in time.
                if (i % 5 == 4) {
                    Thread.sleep(1);
                }
            }
        } catch (InvalidMidiDataException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
