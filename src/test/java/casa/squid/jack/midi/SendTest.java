package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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
}
