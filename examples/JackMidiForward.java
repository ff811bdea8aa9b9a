import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

import casa.squid.jack.midi.JackMidiDeviceProvider;

/**
 * Lists the MIDI devices that Java Sound sees, then forwards every message from the first JACK
 * input device to the first JACK output device, printing each, for the number of seconds given as
 * the argument (or until stopped).
 * <p>
 * It reaches the library only through {@link MidiSystem}, as a MIDI application does.
 * </p>
 */
public final class JackMidiForward {

    /**
     * Only devices from this vendor are taken as input or output; every other device is printed
     * but skipped.
     */
    private static final String VENDOR = "JACK Audio Connection Kit";

    public static void main(String[] args) throws Exception {
        MidiDevice input = null;
        MidiDevice output = null;
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            System.out.println(info.getName() + " - " + info.getDescription());
            if (!VENDOR.equals(info.getVendor())) {
                continue;
            }
            MidiDevice device = MidiSystem.getMidiDevice(info);
            // An input device has unlimited transmitters and an output device unlimited receivers.
            if (input == null && device.getMaxTransmitters() != 0) {
                input = device;
            } else if (output == null && device.getMaxReceivers() != 0) {
                output = device;
            }
        }

        // Forwarding needs both ends. The provider's initialization error is printed as the likely
        // reason the JACK devices are missing.
        if (input == null || output == null) {
            System.err.println("No JACK MIDI devices: " + JackMidiDeviceProvider.getInitializationError());
            System.exit(1);
        }

        Transmitter transmitter = input.getTransmitter();
        Receiver receiver = output.getReceiver();
        // The wrapper prints each message and then passes it on with its timestamp unchanged. Its
        // close is empty, so it leaves the output receiver alone.
        transmitter.setReceiver(new Receiver() {
            @Override
            public void send(MidiMessage message, long timeStamp) {
                System.out.printf("status 0x%02X, length %d%n", message.getStatus(), message.getLength());
                receiver.send(message, timeStamp);
            }

            @Override
            public void close() {
            }
        });
        System.out.println("Forwarding " + input.getDeviceInfo().getName() + " to "
                + output.getDeviceInfo().getName());

        if (args.length > 0) {
            // The argument is in seconds: "10" sleeps 10,000 ms. A non-numeric argument throws
            // NumberFormatException.
            Thread.sleep(Long.parseLong(args[0]) * 1000);
        } else {
            // A thread joining itself never returns, so without an argument this runs until
            // interrupted or killed.
            Thread.currentThread().join();
        }
        // The JACK binding keeps a non-daemon thread alive, so the program ends here explicitly.
        System.exit(0);
    }
}
