/*
 * Registers a TerminalFactory whose readers are loaded once, at class initialisation, from the
 * settings file. Each reader holds an in-memory card that freshCard can replace.
 */
package standin.pcsc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * STAND-IN for a PC/SC card reader holding a MIFARE DESFire EV1 card (javax.smartcardio).
 * A security provider offering the TerminalFactory type "StandIn"; stubs/java.security registers it
 * and makes it the default. The readers come from the settings file named by the system property
 * stubs.readers (default stubs/readers.properties); each card is a {@link DesfireCard} kept in
 * memory for the life of the JVM.
 */
public class StandInProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final Map<String, Reader> READERS = loadReaders();

    public StandInProvider() {
        super("StandIn", "1.0", "Stand-in PC/SC readers with DESFire EV1 cards");
        put("TerminalFactory.StandIn", Factory.class.getName());
    }

    /** Puts a freshly issued card (as the settings file describes it) into the named reader. */
    public static DesfireCard freshCard(String readerName) {
        freshCardIn(READERS, readerName);
        return card(readerName);
    }

    /** The card now in the named reader, or null. */
    public static DesfireCard card(String readerName) {
        return READERS.get(readerName).card;
    }

    private static Map<String, Reader> loadReaders() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.readers", "stubs/readers.properties"))) {
            settings.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read the stand-in reader settings", ex);
        }
        Map<String, Reader> readers = new LinkedHashMap<>();
        for (int i = 1; settings.getProperty("reader." + i + ".name") != null; i++) {
            Reader reader = new Reader(settings.getProperty("reader." + i + ".name"));
            String uid = settings.getProperty("reader." + i + ".card.uid");
            if (uid != null) {
                reader.uid = new byte[uid.length() / 2];
                for (int b = 0; b < reader.uid.length; b++) {
                    reader.uid[b] = (byte) Integer.parseInt(uid.substring(2 * b, 2 * b + 2), 16);
                }
                reader.printedId = settings.getProperty("reader." + i + ".card.pid", "");
            }
            readers.put(reader.getName(), reader);
        }
        for (String name : readers.keySet()) {
            freshCardIn(readers, name);
        }
        return readers;
    }

    private static void freshCardIn(Map<String, Reader> readers, String name) {
        Reader reader = readers.get(name);
        reader.card = reader.uid == null ? null : new DesfireCard(reader.uid, reader.printedId);
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    List<CardTerminal> list = new ArrayList<>();
                    for (Reader reader : READERS.values()) {
                        boolean present = reader.card != null;
                        // Any state other than ALL and CARD_PRESENT lists the readers without a
                        // card. javax.smartcardio lists, for CARD_INSERTION and CARD_REMOVAL, only
                        // readers whose card came or went since the last waitForChange.
                        if (state == State.ALL || (state == State.CARD_PRESENT) == present) {
                            list.add(reader);
                        }
                    }
                    return list;
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns at once. javax.smartcardio blocks until a change or the timeout, and
                    // returns false on timeout.
                    return true;
                }
            };
        }
    }

    static class Reader extends CardTerminal {

        private final String name;
        private byte[] uid;
        private String printedId;
        private DesfireCard card;

        Reader(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // The protocol argument is not checked, whereas javax.smartcardio throws
            // IllegalArgumentException for an invalid one.
            if (card == null) {
                throw new CardNotPresentException("No card in " + name);
            }
            card.powerOn();
            return new Connection(card);
        }

        @Override
        public boolean isCardPresent() {
            return card != null;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            // Both wait methods answer at once from the current state instead of blocking for up
            // to the timeout.
            return card != null;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return card == null;
        }
    }

    static class Connection extends Card {

        /** The ATR a PC/SC reader builds for a DESFire EV1 card. */
        private static final ATR DESFIRE_ATR = new ATR(new byte[] {0x3B, (byte) 0x81, (byte) 0x80, 0x01, (byte) 0x80, (byte) 0x80});

        private final DesfireCard card;
        private boolean connected = true;

        Connection(DesfireCard card) {
            this.card = card;
        }

        @Override
        public ATR getATR() {
            return DESFIRE_ATR;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            final Card owner = this;
            return new CardChannel() {
                @Override
                public Card getCard() {
                    return owner;
                }

                @Override
                public int getChannelNumber() {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                    if (!connected) {
                        throw new IllegalStateException("Card has been disconnected");
                    }
                    return new ResponseAPDU(card.process(command.getBytes()));
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                    byte[] commandBytes = new byte[command.remaining()];
                    command.get(commandBytes);
                    byte[] responseBytes = transmit(new CommandAPDU(commandBytes)).getBytes();
                    response.put(responseBytes);
                    return responseBytes.length;
                }

                @Override
                public void close() throws CardException {
                    throw new IllegalStateException("The basic channel cannot be closed");
                }
            };
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        @Override
        public void disconnect(boolean reset) {
            // The reset flag is ignored. The card's session is reset on the next connect through
            // powerOn.
            connected = false;
        }
    }
}
