/*
 * Checks that a device query made while another thread is still opening the JACK client waits
 * until that client is ready, then lists the same default ports.
 */
package casa.squid.jack.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.jaudiolibs.jnajack.Jack;
import org.junit.jupiter.api.Test;

class ConcurrentQueryTest {

    @Test
    void aQueryWhileAnotherThreadOpensTheClientWaitsForIt() throws Exception {
        Thread first = new Thread(MidiPeer::jackDeviceNames);
        first.start();
        // Waits until the first query is in the JACK binding, opening the client.
        while (first.isAlive() && Arrays.stream(first.getStackTrace())
                .noneMatch(frame -> frame.getClassName().equals(Jack.class.getName()))) {
            Thread.onSpinWait();
        }
        // Expects the default client name with one input and one output port.
        assertEquals(List.of("java-jack:in1", "java-jack:out1"), MidiPeer.jackDeviceNames());
        first.join();
    }
}
