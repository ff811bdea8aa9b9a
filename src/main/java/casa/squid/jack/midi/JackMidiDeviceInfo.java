/*
 * Carries the Java Sound name, vendor, description and version for one JACK port, plus its
 * position among ports of the same direction and whether it is an input.
 */
package casa.squid.jack.midi;

import javax.sound.midi.MidiDevice;

/**
 * MIDI device info for JACK ports.
 */
final class JackMidiDeviceInfo extends MidiDevice.Info {

    private final int index;
    private final boolean isInput;

    JackMidiDeviceInfo(String name, String clientName, String portName, int index, boolean isInput) {
        super(
                name,
                "JACK Audio Connection Kit",
                "JACK MIDI " + (isInput ? "Input" : "Output") + " Port: " + clientName + ":" + portName,
                "1.0");
        this.index = index;
        this.isInput = isInput;
    }

    int getIndex() {
        return index;
    }

    boolean isInput() {
        return isInput;
    }
}
