/*
 * Checks how JACK devices open and close through Java Sound: getting a transmitter or receiver
 * opens the device implicitly, closing the device closes and drops every one it handed out, and
 * the provider rejects device info it did not create.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class LifecycleTest {

    @Test
    void closingAnInputDeviceClosesItsTransmitters() throws Exception {
        MidiDevice input = MidiPeer.device("java-jack:in1");
        input.getTransmitter();
        assertTrue(input.isOpen());
        assertEquals(1, input.getTransmitters().size());

        input.close();
        assertFalse(input.isOpen());
        assertTrue(input.getTransmitters().isEmpty());
        // An input device offers no receiver, so asking for one fails.
        assertThrows(MidiUnavailableException.class, input::getReceiver);
    }

    @Test
    void closingAnOutputDeviceClosesItsReceivers() throws Exception {
        MidiDevice output = MidiPeer.device("java-jack:out1");
        Receiver receiver = output.getReceiver();
        assertTrue(output.isOpen());

        output.close();
        assertFalse(output.isOpen());
        assertTrue(output.getReceivers().isEmpty());
        // A receiver held past its device's close still exists but throws IllegalStateException on
        // send.
        assertThrows(IllegalStateException.class, () -> receiver.send(new ShortMessage(), -1));
        assertThrows(MidiUnavailableException.class, output::getTransmitter);
    }

    @Test
    void anotherProvidersInfoIsRefused() {
        MidiDevice.Info other = Arrays.stream(MidiSystem.getMidiDeviceInfo())
                .filter(info -> !(info instanceof JackMidiDeviceInfo))
                .findFirst().orElseThrow();
        // Device info from another provider, such as the JDK's own, must make getDevice throw
        // rather than return a device.
        assertThrows(IllegalArgumentException.class, () -> new JackMidiDeviceProvider().getDevice(other));
    }
}
