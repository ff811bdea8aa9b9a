/*
 * Checks that when the JACK server refuses the provider's client, MidiSystem lists no JACK devices
 * but still lists the others, and the provider exposes the JackException and has no client.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.midi.MidiSystem;

import org.jaudiolibs.jnajack.JackException;
import org.junit.jupiter.api.Test;

class ClientRefusedTest {

    @Test
    void aRefusedClientListsNoJackDevice() {
        // Longer than JACK allows for a client name, so the server refuses the client.
        System.setProperty(JackMidiDeviceProvider.PROP_CLIENT_NAME, "x".repeat(200));

        // The name is set before this first device query, because that query is what opens the
        // JACK client.
        assertTrue(MidiPeer.jackDeviceNames().isEmpty());
        assertFalse(MidiSystem.getMidiDeviceInfo().length == 0, "the JDK's own devices still list");
        assertInstanceOf(JackException.class, JackMidiDeviceProvider.getInitializationError());
        assertNull(JackMidiDeviceProvider.getJackClient());
    }
}
