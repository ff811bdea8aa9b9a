/*
 * Checks that the client-name and port-count properties decide both the devices MidiSystem lists
 * and the MIDI ports actually registered with the JACK server.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.jaudiolibs.jnajack.Jack;
import org.jaudiolibs.jnajack.JackPortFlags;
import org.jaudiolibs.jnajack.JackPortType;
import org.junit.jupiter.api.Test;

class DevicesFromConfigurationTest {

    @Test
    void listsThePortsThePropertiesAskFor() throws Exception {
        System.setProperty(JackMidiDeviceProvider.PROP_CLIENT_NAME, "probe");
        System.setProperty(JackMidiDeviceProvider.PROP_NUM_INPUTS, "2");
        // Not a number, so the default of one output stands.
        System.setProperty(JackMidiDeviceProvider.PROP_NUM_OUTPUTS, "many");

        List<String> expected = List.of("probe:in1", "probe:in2", "probe:out1");
        assertEquals(expected, MidiPeer.jackDeviceNames());
        assertEquals("probe", JackMidiDeviceProvider.getJackClient().getName());
        // Asks the server for every MIDI port whose name starts with this client's name; an empty
        // flag set filters on neither direction.
        String[] ports = Jack.getInstance().getPorts("^probe:", JackPortType.MIDI,
                EnumSet.noneOf(JackPortFlags.class));
        // Sorted, since the server's port order is not assumed.
        Arrays.sort(ports);
        assertEquals(expected, List.of(ports));
    }
}
