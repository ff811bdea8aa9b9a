/*
 * Checks that after the JACK server stops, an open input device is closed, has lost its
 * transmitters, and refuses to reopen with a message naming the shutdown.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.midi.MidiUnavailableException;

import org.junit.jupiter.api.Test;

class JackShutdownTest {

    @Test
    void aDeviceStaysClosedOnceJackHasGone() throws Exception {
        JackMidiDevice input = (JackMidiDevice) MidiPeer.device("java-jack:in1");
        // Getting a transmitter opens the device, so the shutdown acts on an open one.
        input.getTransmitter();

        // What the provider's shutdown callback does when the server stops.
        input.jackShutdown();

        assertFalse(input.isOpen());
        assertTrue(input.getTransmitters().isEmpty());
        MidiUnavailableException e = assertThrows(MidiUnavailableException.class, input::open);
        assertTrue(e.getMessage().contains("JACK server has shut down"));
    }
}
