/*
 * Checks that MIDI bytes a peer client writes into the provider's input port reach the receiver
 * set on that device's transmitter, each as a ShortMessage or, for system exclusive, a
 * SysexMessage, with bytes unchanged and in send order.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

import org.junit.jupiter.api.Test;

class ReceiveTest {

    @Test
    void messagesFromJackReachTheTransmittersReceiver() throws Exception {
        BlockingQueue<MidiMessage> received = new LinkedBlockingQueue<>();
        Transmitter transmitter = MidiPeer.device("java-jack:in1").getTransmitter();
        // The receiver only queues messages, so the assertions run on the test thread and can wait
        // with a timeout.
        transmitter.setReceiver(new Receiver() {
            @Override
            public void send(MidiMessage message, long timeStamp) {
                received.add(message);
            }

            @Override
            public void close() {
            }
        });

        byte[] noteOn = {(byte) 0x90, 60, 100};
        byte[] programChange = {(byte) 0xC0, 5};
        // A single-byte real-time message, covering the shortest ShortMessage.
        byte[] clock = {(byte) 0xF8};
        byte[] sysex = {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7};
        try (MidiPeer peer = new MidiPeer()) {
            peer.connect("peer:out", "java-jack:in1");
            peer.send(noteOn, programChange, clock, sysex);

            // A poll that times out returns null, which assertInstanceOf then fails on.
            for (byte[] expected : new byte[][] {noteOn, programChange, clock}) {
                MidiMessage message = received.poll(5, TimeUnit.SECONDS);
                assertInstanceOf(ShortMessage.class, message);
                assertArrayEquals(expected, message.getMessage());
            }
            MidiMessage message = received.poll(5, TimeUnit.SECONDS);
            assertInstanceOf(SysexMessage.class, message);
            assertArrayEquals(sysex, message.getMessage());
        }
    }
}
