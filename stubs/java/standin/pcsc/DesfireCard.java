/*
 * Imitates the card as an in-memory state machine. process dispatches each command APDU on its
 * command code and answers with data plus a 0x91 status pair. The selected application, the
 * authentication session and any pending file changes live in fields until a commit, a new
 * selection, a new authentication or powerOn ends them.
 */
package standin.pcsc;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for a MIFARE DESFire EV1 card, personalised as issued: application F21201 (printed ID
 * file 0, card properties file 1, product list file 2, journal record file 20) and application
 * F21202 (printed ID file 0, account product file 1 of version 1), every AES key all-zero. It answers the native
 * commands wrapped in ISO 7816 (CLA 0x90) and the reader's get-UID pseudo-APDU FF CA.
 */
public class DesfireCard {

    static final int OK = 0x00, NO_CHANGES = 0x0C, OUT_OF_MEMORY = 0x0E, ILLEGAL_COMMAND = 0x1C,
            NO_SUCH_KEY = 0x40, LENGTH_ERROR = 0x7E, PERMISSION_DENIED = 0x9D, PARAMETER_ERROR = 0x9E,
            APPLICATION_NOT_FOUND = 0xA0, AUTHENTICATION_ERROR = 0xAE, ADDITIONAL_FRAME = 0xAF,
            BOUNDARY_ERROR = 0xBE, DUPLICATE_ERROR = 0xDE, FILE_NOT_FOUND = 0xF0;

    static final int STANDARD = 0, BACKUP = 1, CYCLIC = 4;
    static final int MEMORY_SIZE = 4096;
    static final int JOURNAL_RECORD_SIZE = 20, JOURNAL_MAX_RECORDS = 11;

    private enum Awaiting { NOTHING, AUTHENTICATION, VERSION_PART_2, VERSION_PART_3 }

    final byte[] uid;
    final Map<Integer, Application> applications = new LinkedHashMap<>();

    private Application selected;
    private int authenticatedKey = -1;
    private byte[] sessionKey;
    private Awaiting awaiting = Awaiting.NOTHING;
    private int authenticatingKey;
    private byte[] randomB;
    private byte[] lastCipherBlock;

    public DesfireCard(byte[] uid, String printedId) {
        this.uid = uid.clone();
        byte[] printedIdFile = new byte[32];
        printedIdFile[0] = 1;
        byte[] pid = printedId.getBytes();
        System.arraycopy(pid, 0, printedIdFile, 1, Math.min(pid.length, 16));

        Application card = new Application();
        card.files.put(0, DataFile.data(STANDARD, rights(4, 9, 9, 0), printedIdFile));
        card.files.put(1, DataFile.data(BACKUP, rights(4, 9, 9, 0), new byte[32]));
        card.files.put(2, DataFile.data(BACKUP, rights(4, 4, 4, 0), new byte[32]));
        card.files.put(20, DataFile.cyclic(rights(4, 4, 4, 0), JOURNAL_RECORD_SIZE, JOURNAL_MAX_RECORDS));
        applications.put(0xF21201, card);

        Application account = new Application();
        account.files.put(0, DataFile.data(STANDARD, rights(9, 9, 9, 0), printedIdFile.clone()));
        byte[] accountProductFile = new byte[32];
        accountProductFile[0] = 1;
        account.files.put(1, DataFile.data(BACKUP, rights(12, 12, 12, 0), accountProductFile));
        applications.put(0xF21202, account);
    }

    /** The committed contents of a data file, or the committed records (oldest first) of a record file. */
    public List<byte[]> contents(int applicationId, int fileNumber) {
        DataFile file = applications.get(applicationId).files.get(fileNumber);
        return file.type == CYCLIC ? new ArrayList<>(file.records) : List.of(file.data.clone());
    }

    /** A reset, as when the reader powers the card: nothing selected, authenticated or pending. */
    void powerOn() {
        selected = null;
        endSession();
    }

    synchronized byte[] process(byte[] apdu) {
        // This command returns the UID for any P1, P2 and Le here. A PC/SC reader reads P1 and
        // answers other data, such as the historical bytes, for P1 = 01.
        if (apdu.length >= 2 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA) {
            byte[] response = Arrays.copyOf(uid, uid.length + 2);
            response[uid.length] = (byte) 0x90;
            return response;
        }
        if (apdu.length < 4 || apdu[0] != (byte) 0x90) {
            return new byte[] {0x6E, 0x00};
        }
        int command = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        Awaiting continuing = awaiting;
        awaiting = Awaiting.NOTHING;
        try {
            switch (command) {
                case 0x5A: return selectApplication(data);
                case 0xAA: return authenticate(data);
                case 0xAF: return continueFrame(continuing, data);
                case 0x60: return version(Awaiting.VERSION_PART_2, new byte[] {4, 1, 1, 1, 0, 0x18, 5});
                case 0x6F: return fileIds();
                case 0xF5: return fileSettings(data);
                case 0xBD: return readData(data);
                case 0x3D: return writeData(data);
                case 0xBB: return readRecords(data);
                case 0x3B: return writeRecord(data);
                case 0xC7: return commit();
                case 0xCB: return createBackupFile(data);
                case 0xEB: return clearRecordFile(data);
                case 0x6E: return reply(OK, little(MEMORY_SIZE - usedMemory(), 3));
                default: return reply(ILLEGAL_COMMAND);
            }
        } catch (CardError error) {
            return reply(error.status);
        }
    }

    private byte[] selectApplication(byte[] data) throws CardError {
        length(data, 3);
        int aid = (int) number(data, 0, 3);
        // Selecting AID 0 leaves no application selected. A later authenticate then answers
        // AUTHENTICATION_ERROR, and file commands answer FILE_NOT_FOUND. A real card has its own
        // master key and commands at that level.
        if (aid != 0 && !applications.containsKey(aid)) {
            throw new CardError(APPLICATION_NOT_FOUND);
        }
        endSession();
        selected = applications.get(aid);
        return reply(OK);
    }

    private byte[] authenticate(byte[] data) throws CardError {
        length(data, 1);
        endSession();
        if (selected == null) {
            throw new CardError(AUTHENTICATION_ERROR);
        }
        authenticatingKey = data[0] & 0xFF;
        if (authenticatingKey >= selected.keys.length) {
            throw new CardError(NO_SUCH_KEY);
        }
        randomB = new byte[16];
        new SecureRandom().nextBytes(randomB);
        lastCipherBlock = aes(Cipher.ENCRYPT_MODE, selected.keys[authenticatingKey], new byte[16], randomB);
        awaiting = Awaiting.AUTHENTICATION;
        return reply(ADDITIONAL_FRAME, lastCipherBlock);
    }

    private byte[] continueFrame(Awaiting continuing, byte[] data) throws CardError {
        switch (continuing) {
            case VERSION_PART_2:
                return version(Awaiting.VERSION_PART_3, new byte[] {4, 1, 1, 1, 4, 0x18, 5});
            case VERSION_PART_3:
                byte[] production = Arrays.copyOf(uid, 14);
                production[12] = 0x25;
                production[13] = 0x12;
                return reply(OK, production);
            case AUTHENTICATION:
                length(data, 32);
                byte[] key = selected.keys[authenticatingKey];
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, lastCipherBlock, data);
                byte[] randomA = Arrays.copyOf(plain, 16);
                if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(randomB))) {
                    throw new CardError(AUTHENTICATION_ERROR);
                }
                authenticatedKey = authenticatingKey;
                sessionKey = new byte[16];
                System.arraycopy(randomA, 0, sessionKey, 0, 4);
                System.arraycopy(randomB, 0, sessionKey, 4, 4);
                System.arraycopy(randomA, 12, sessionKey, 8, 4);
                System.arraycopy(randomB, 12, sessionKey, 12, 4);
                return reply(OK, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(data, 16, 32), rotate(randomA)));
            default:
                throw new CardError(ILLEGAL_COMMAND);
        }
    }

    private byte[] version(Awaiting next, byte[] part) {
        awaiting = next;
        return reply(ADDITIONAL_FRAME, part);
    }

    private byte[] fileIds() throws CardError {
        byte[] ids = new byte[0];
        if (selected != null) {
            ids = new byte[selected.files.size()];
            int i = 0;
            for (int fileNumber : selected.files.keySet()) {
                ids[i++] = (byte) fileNumber;
            }
        }
        if (authenticatedKey < 0) {
            return reply(OK, ids);
        }
        byte[] macInput = Arrays.copyOf(ids, ids.length + 1);
        byte[] response = Arrays.copyOf(ids, ids.length + 8);
        // Only this response carries a MAC after authentication here, and it is computed with a
        // zero IV. A real EV1 card also MACs its responses to the other plain commands and chains
        // its IV through the session.
        System.arraycopy(cmac(sessionKey, macInput), 0, response, ids.length, 8);
        return reply(OK, response);
    }

    private byte[] fileSettings(byte[] data) throws CardError {
        length(data, 1);
        DataFile file = file(data[0]);
        byte[] settings = new byte[] {(byte) file.type, (byte) file.comm, (byte) file.accessRights, (byte) (file.accessRights >> 8)};
        if (file.type == CYCLIC) {
            return reply(OK, concat(settings, little(file.recordSize, 3), little(file.maxRecords, 3), little(file.records.size(), 3)));
        }
        return reply(OK, concat(settings, little(file.data.length, 3)));
    }

    private byte[] readData(byte[] data) throws CardError {
        length(data, 7);
        DataFile file = dataFile(data[0], false);
        int offset = (int) number(data, 1, 3);
        int length = (int) number(data, 4, 3);
        if (length == 0) {
            length = file.data.length - offset;
        }
        bounds(offset, length, file.data.length);
        // The whole range comes back in one response here. A real card splits a long answer into
        // frames that are continued with 0xAF.
        return reply(OK, Arrays.copyOfRange(file.data, offset, offset + length));
    }

    private byte[] writeData(byte[] data) throws CardError {
        DataFile file = written(data);
        int offset = (int) number(data, 1, 3);
        bounds(offset, data.length - 7, file.data.length);
        if (file.type == STANDARD) {
            System.arraycopy(data, 7, file.data, offset, data.length - 7);
        } else {
            if (file.pending == null) {
                file.pending = file.data.clone();
            }
            System.arraycopy(data, 7, file.pending, offset, data.length - 7);
        }
        return reply(OK);
    }

    private byte[] readRecords(byte[] data) throws CardError {
        length(data, 7);
        DataFile file = recordFile(data[0], false);
        int newest = (int) number(data, 1, 3);
        int count = (int) number(data, 4, 3);
        int held = file.records.size();
        if (count == 0) {
            count = held - newest;
        }
        bounds(newest, count, held);
        byte[] records = new byte[0];
        for (int r = held - newest - count; r < held - newest; r++) {
            records = concat(records, file.records.get(r));
        }
        return reply(OK, records);
    }

    private byte[] writeRecord(byte[] data) throws CardError {
        DataFile file = written(data);
        if (file.type != CYCLIC) {
            throw new CardError(PARAMETER_ERROR);
        }
        int offset = (int) number(data, 1, 3);
        bounds(offset, data.length - 7, file.recordSize);
        if (file.pendingRecord == null) {
            file.pendingRecord = new byte[file.recordSize];
        }
        System.arraycopy(data, 7, file.pendingRecord, offset, data.length - 7);
        return reply(OK);
    }

    private byte[] clearRecordFile(byte[] data) throws CardError {
        length(data, 1);
        DataFile file = recordFile(data[0], true);
        file.pendingClear = true;
        file.pendingRecord = null;
        return reply(OK);
    }

    private byte[] commit() {
        boolean changed = false;
        if (selected != null) {
            for (DataFile file : selected.files.values()) {
                changed |= file.commit();
            }
        }
        return reply(changed ? OK : NO_CHANGES);
    }

    private byte[] createBackupFile(byte[] data) throws CardError {
        length(data, 7);
        if (selected == null) {
            throw new CardError(PERMISSION_DENIED);
        }
        if (selected.files.containsKey(data[0] & 0xFF)) {
            throw new CardError(DUPLICATE_ERROR);
        }
        DataFile file = DataFile.data(BACKUP, (int) number(data, 2, 2), new byte[(int) number(data, 4, 3)]);
        // The communication setting is stored and reported by fileSettings, but reads and writes
        // of the file stay plain. A real card would MAC or encipher the file's data under that
        // setting.
        file.comm = data[1];
        if (file.allocation() > MEMORY_SIZE - usedMemory()) {
            throw new CardError(OUT_OF_MEMORY);
        }
        selected.files.put(data[0] & 0xFF, file);
        return reply(OK);
    }

    private int usedMemory() {
        int used = 0;
        for (Application application : applications.values()) {
            for (DataFile file : application.files.values()) {
                used += file.allocation();
            }
        }
        return used;
    }

    private void endSession() {
        authenticatedKey = -1;
        sessionKey = null;
        for (Application application : applications.values()) {
            for (DataFile file : application.files.values()) {
                file.pending = null;
                file.pendingRecord = null;
                file.pendingClear = false;
            }
        }
    }

    private DataFile file(byte fileNumber) throws CardError {
        DataFile file = selected == null ? null : selected.files.get(fileNumber & 0xFF);
        if (file == null) {
            throw new CardError(FILE_NOT_FOUND);
        }
        return file;
    }

    /** The file a write command names, once its length and the authenticated key are checked. */
    private DataFile written(byte[] data) throws CardError {
        if (data.length < 7 || number(data, 4, 3) != data.length - 7) {
            throw new CardError(LENGTH_ERROR);
        }
        DataFile file = file(data[0]);
        allowed(file, true);
        return file;
    }

    private DataFile dataFile(byte fileNumber, boolean write) throws CardError {
        DataFile file = file(fileNumber);
        if (file.type == CYCLIC) {
            throw new CardError(PARAMETER_ERROR);
        }
        allowed(file, write);
        return file;
    }

    private DataFile recordFile(byte fileNumber, boolean write) throws CardError {
        DataFile file = file(fileNumber);
        if (file.type != CYCLIC) {
            throw new CardError(PARAMETER_ERROR);
        }
        allowed(file, write);
        return file;
    }

    private void allowed(DataFile file, boolean write) throws CardError {
        int readWrite = (file.accessRights >> 4) & 0xF;
        int own = write ? (file.accessRights >> 8) & 0xF : (file.accessRights >> 12) & 0xF;
        if (own == 0xE || readWrite == 0xE) {
            return;
        }
        if (authenticatedKey < 0) {
            throw new CardError(AUTHENTICATION_ERROR);
        }
        if (authenticatedKey != own && authenticatedKey != readWrite) {
            throw new CardError(PERMISSION_DENIED);
        }
    }

    private static void length(byte[] data, int expected) throws CardError {
        if (data.length != expected) {
            throw new CardError(LENGTH_ERROR);
        }
    }

    private static void bounds(int offset, int length, int size) throws CardError {
        if (offset < 0 || length <= 0 || offset + length > size) {
            throw new CardError(BOUNDARY_ERROR);
        }
    }

    /** DESFire access rights: read key, write key, read-write key, change key, one nibble each. */
    static int rights(int read, int write, int readWrite, int change) {
        return read << 12 | write << 8 | readWrite << 4 | change;
    }

    static long number(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }

    static byte[] little(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int start = all.length;
            all = Arrays.copyOf(all, start + part.length);
            System.arraycopy(part, 0, all, start, part.length);
        }
        return all;
    }

    static byte[] rotate(byte[] block) {
        byte[] rotated = Arrays.copyOfRange(block, 1, block.length + 1);
        rotated[block.length - 1] = block[0];
        return rotated;
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** AES-CMAC (NIST SP 800-38B), as EV1 MACs a response after AES authentication. */
    static byte[] cmac(byte[] key, byte[] message) {
        byte[] k1 = doubled(aes(Cipher.ENCRYPT_MODE, key, new byte[16], new byte[16]));
        byte[] subkey = k1;
        int blocks = Math.max(1, (message.length + 15) / 16);
        byte[] padded = Arrays.copyOf(message, blocks * 16);
        if (message.length == 0 || message.length % 16 != 0) {
            padded[message.length] = (byte) 0x80;
            subkey = doubled(k1);
        }
        for (int i = 0; i < 16; i++) {
            padded[padded.length - 16 + i] ^= subkey[i];
        }
        byte[] chained = aes(Cipher.ENCRYPT_MODE, key, new byte[16], padded);
        return Arrays.copyOfRange(chained, chained.length - 16, chained.length);
    }

    private static byte[] doubled(byte[] block) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (block[i] << 1 | (i < 15 ? (block[i + 1] & 0xFF) >> 7 : 0));
        }
        if (block[0] < 0) {
            result[15] ^= (byte) 0x87;
        }
        return result;
    }

    private static byte[] reply(int status, byte[]... data) {
        return concat(concat(data), new byte[] {(byte) 0x91, (byte) status});
    }

    static class Application {
        final byte[][] keys = new byte[14][16];
        final Map<Integer, DataFile> files = new TreeMap<>();
    }

    static class DataFile {
        int type;
        int comm;
        int accessRights;
        byte[] data;
        byte[] pending;
        int recordSize;
        int maxRecords;
        List<byte[]> records = new ArrayList<>();
        byte[] pendingRecord;
        boolean pendingClear;

        static DataFile data(int type, int accessRights, byte[] data) {
            DataFile file = new DataFile();
            file.type = type;
            file.accessRights = accessRights;
            file.data = data;
            return file;
        }

        static DataFile cyclic(int accessRights, int recordSize, int maxRecords) {
            DataFile file = data(CYCLIC, accessRights, null);
            file.recordSize = recordSize;
            file.maxRecords = maxRecords;
            return file;
        }

        /** Memory taken, in 32-byte blocks; a backup file keeps two copies. */
        int allocation() {
            int bytes = type == CYCLIC ? recordSize * maxRecords : (type == BACKUP ? 2 : 1) * data.length;
            return (bytes + 31) / 32 * 32;
        }

        boolean commit() {
            boolean changed = pending != null || pendingRecord != null || pendingClear;
            if (pending != null) {
                data = pending;
            }
            if (pendingClear) {
                records.clear();
            }
            if (pendingRecord != null) {
                records.add(pendingRecord);
                if (records.size() > maxRecords - 1) {
                    records.remove(0);
                }
            }
            pending = null;
            pendingRecord = null;
            pendingClear = false;
            return changed;
        }
    }

    static class CardError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        CardError(int status) {
            this.status = status;
        }
    }
}
