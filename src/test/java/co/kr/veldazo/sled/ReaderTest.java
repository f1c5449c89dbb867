/*
 * Drives the Reader and its SerProtocol against the SledManager registered as the "sled" service,
 * and checks the codes calls return and the messages posted to the handler. Each message is
 * recorded as "what/arg1/arg2" in a list that waitFor polls while the main looper runs. Several
 * tests register a SledManager subclass whose BBSledWrite inspects or alters outgoing frames
 * before passing them on. Other tests reach private SerProtocol members through Robolectric
 * reflection.
 */
package co.kr.veldazo.sled;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veldazo.sled.SledManager;
import com.veldazo.sledfirmwareupdate.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTestBase {

    private final List<String> messages = new CopyOnWriteArrayList<String>();
    private Reader reader;

    @Before
    public void open() {
        // Runs after AppTestBase's own @Before, so this SledManager replaces the one registered
        // there, and the reader obtained next is a new one because mReader was reset.
        sled = new SledManager("RFR900-00010000", 0x02000100, 4326160);
        registerSled(sled);
        reader = Reader.getReader(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2);
            }
        });
    }

    private void waitFor(String message) throws Exception {
        // Fails the test if this exact message text is not posted within 30 seconds.
        waitFor(() -> messages.contains(message), 30000);
    }

    private static File image(int length) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // A pattern that changes along the image, so a dropped, repeated or shifted block
            // makes the comparison with the module's stored image fail.
            data[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), data);
        return file;
    }

    private SerProtocol protocol() {
        // Reads the private protocol field so tests can call SerProtocol methods the Reader does
        // not offer.
        return ReflectionHelpers.getField(reader, "protocol");
    }

    /** A module register write or read frame of the given kind (1 write, 0 read) and address. */
    private static boolean isRegisterFrame(byte[] frame, int kind, int address) {
        // Frame type 1 at index 2, the eight-byte register payload from index 5 (access kind at 5,
        // address low byte first at 7 and 8), and 15 bytes in all: five before the payload, eight
        // of payload and two after it.
        return frame.length == 15 && frame[2] == 1 && frame[5] == kind
                && ((frame[7] & 0xFF) | (frame[8] & 0xFF) << 8) == address;
    }

    private static byte[] barcodeFrame(int... body) {
        // The body goes at index 6 with six zero bytes before it and four after it; a four-byte
        // body gives a 14-byte frame.
        byte[] frame = new byte[body.length + 10];
        for (int i = 0; i < body.length; i++) {
            frame[6 + i] = (byte) body[i];
        }
        return frame;
    }

    /** Opens and connects as the app does. */
    private void connect() throws Exception {
        // Open must succeed first; the wakeup result arrives later as the 1/47/0 message, and only
        // then is SD_Connect called.
        assertEquals(0, reader.SD_Open());
        reader.SD_Wakeup();
        waitFor("1/47/0");
        assertEquals(0, reader.SD_Connect());
    }

    @Test
    public void openWakeConnectAndRead() throws Exception {
        connect();
        // These are the values reported by the SledManager built in open().
        assertEquals("RFR900-00010000", reader.SD_GetVersion());
        assertEquals("200010", reader.RF_GetRFIDVersion());
        assertEquals("4326160", reader.RF_GetModProduct());
    }

    @Test
    public void closedReaderRefusesCalls() throws Exception {
        // Wakeup without SD_Open posts 1/47/-1 instead of 1/47/0, and the later calls return -1.
        reader.SD_Wakeup();
        waitFor("1/47/-1");
        assertEquals(-1, reader.SD_Connect());
        assertEquals(-1, reader.SD_UpdateSLEDFirmware(image(10).getPath()));
    }

    @Test
    public void sledUpdateSendsImageWithProgress() throws Exception {
        connect();
        File file = image(3000);
        // A path with no file behind it is refused at once with -13.
        assertEquals(-13, reader.SD_UpdateSLEDFirmware(file.getPath() + ".none"));

        assertEquals(0, reader.SD_UpdateSLEDFirmware(file.getPath()));
        waitFor("1/50/0");
        // 1/48/0 is posted before the progress message whose arg2 is 100.
        assertTrue(messages.indexOf("1/48/0") < messages.indexOf("1/49/100"));
        assertTrue(messages.contains("0/55/0"));
        // The bytes the module kept must equal the file exactly.
        assertArrayEquals(Files.readAllBytes(file.toPath()), sled.getSledImage());
    }

    @Test
    public void rfidUpdateSendsImageWithProgress() throws Exception {
        connect();
        File file = image(5000);
        assertEquals(-13, reader.RF_UpdateRFIDFirmware(file.getPath() + ".none"));

        assertEquals(0, reader.RF_UpdateRFIDFirmware(file.getPath()));
        // Same check as the SLED update, with 0/25/0 at the end and 0/23/0 before the final
        // 0/24/100.
        waitFor("0/25/0");
        assertTrue(messages.indexOf("0/23/0") < messages.indexOf("0/24/100"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), sled.getRfidImage());
    }

    @Test
    public void refusedRfidBlockFailsTheUpdate() throws Exception {
        sled = new SledManager("RFR900-00010000", 0, 0) {
            @Override
            public int BBSledWrite(byte[] frame) {
                // corrupt the first data byte of the third firmware block, checksums renewed
                if (frame.length > 24 && frame[2] == 1 && frame[5] == 2 && frame[7] == 2) {
                    // Index 17 is the first data byte named in the comment above.
                    frame[17]++;
                    // Changing one byte alone would leave the frame's sum wrong, so the 16-bit sum
                    // of all bytes but the last two is rewritten, high byte first, and the module
                    // gets a well-formed frame with altered data.
                    int sum = 0;
                    for (int i = 0; i < frame.length - 2; i++) {
                        sum += frame[i] & 0xFF;
                    }
                    frame[frame.length - 2] = (byte) (sum >> 8);
                    frame[frame.length - 1] = (byte) sum;
                }
                return super.BBSledWrite(frame);
            }
        };
        registerSled(sled);
        connect();

        assertEquals(0, reader.RF_UpdateRFIDFirmware(image(1000).getPath()));
        waitFor("0/25/-1");
        // The update ends with arg2 -1, and the module holds 256 bytes rather than the 1000 of the
        // image.
        assertEquals(256, sled.getRfidImage().length);
    }

    @Test
    public void bandAndChannelTableAreSavedToTheModule() throws Exception {
        connect();
        // The channel-table call answers 0 at once and confirms later with 0/22/0; OEM setting 11
        // then reads back as 1, the first argument passed.
        assertEquals(0, protocol().indySetChannelTable(1, new String[] {"8663"}));
        waitFor("0/22/0");
        assertEquals(1, protocol().getOemSetting(11));

        // Cleared so the next wait matches only the confirmation of setOemSetting, not the earlier
        // one.
        messages.clear();
        assertEquals(0, protocol().setOemSetting(11, "2"));
        waitFor("0/22/0");
        assertEquals(2, protocol().getOemSetting(11));
    }

    @Test
    public void channelQueryWithoutReaderOrOnStates() throws Exception {
        // Before SD_Open and SD_Connect the result is null.
        assertNull(protocol().getActiveChannels());

        sled = new SledManager("RFR900-00010000", 0, 0) {
            @Override
            public int BBSledWrite(byte[] frame) {
                // the channels' on-state register can't be read
                return isRegisterFrame(frame, 0, 0x0C02) ? -1 : super.BBSledWrite(frame);
            }
        };
        registerSled(sled);
        connect();
        // With the on-state register unreadable, the result is an empty array, not null.
        assertEquals(0, protocol().getActiveChannels().length);
    }

    @Test
    public void maskOfTwelveBitsKeepsItsLastFour() throws Exception {
        // -1 marks "never written", so the assert also fails if register 0x805 was not written.
        final AtomicLong maskWord = new AtomicLong(-1);
        sled = new SledManager("RFR900-00010000", 0, 0) {
            @Override
            public int BBSledWrite(byte[] frame) {
                if (isRegisterFrame(frame, 1, 0x805)) {
                    // Bytes 9 to 12 of the frame, low byte first, form the 32-bit register value.
                    maskWord.set((frame[9] & 0xFFL) | (frame[10] & 0xFFL) << 8
                            | (frame[11] & 0xFFL) << 16 | (frame[12] & 0xFFL) << 24);
                }
                return super.BBSledWrite(frame);
            }
        };
        registerSled(sled);
        connect();
        assertEquals(0, protocol().indySetRegSetting(27, "1", "ABC", "32", "12"));
        // The 12-bit mask "ABC" must reach register 0x805 as 0xB00A.
        assertEquals(0xB00AL, maskWord.get());
    }

    @Test
    public void carrierAboveSixteenBitsGivesItsFrequency() {
        int carrier = 917250;
        byte[] packet = new byte[16];
        // 917250 is 0x0DFF02, so bytes 12, 13 and 14 get 0x02, 0xFF and 0x0D; the third byte is
        // needed because the value is above 65535.
        packet[2] = 0x0C;
        packet[12] = (byte) carrier;
        packet[13] = (byte) (carrier >> 8);
        packet[14] = (byte) (carrier >> 16);
        ReflectionHelpers.callInstanceMethod(protocol(), "processCmdPackets", ClassParameter.from(byte[].class, packet));
        // The value is shown divided by 1000 with three decimals: 917250 gives "917.250".
        assertEquals("917.250", ReflectionHelpers.getField(protocol(), "frequency"));
    }

    @Test
    public void hexTextAndBarcodeFrames() {
        // Lower-case hex, two digits per byte, with the leading zero kept.
        assertEquals("01ab", PacketUtil.bytesToHex(new byte[] {1, (byte) 0xAB}));

        SBParser parser = new SBParser();
        // A 0xD1 frame carries its NAK reason in the fourth body byte, here 6.
        parser.parseBarcodeData(barcodeFrame(0xD1, 0, 0, 0x06));
        assertEquals(6, parser.getReasonOfNak());
        // In a 0xC6 frame the sixth body byte, 5, is the parameter, and the next two are read high
        // byte first: 0x01, 0x02 gives 0x102.
        parser.parseBarcodeData(barcodeFrame(0xC6, 0, 0, 0, 0xF4, 0x05, 0x01, 0x02));
        assertEquals(5, parser.getRequestParam());
        assertEquals(0x102, parser.getRequestParamData());
    }
}
