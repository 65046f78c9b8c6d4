/*
 * Checks that AAC2WAV turns the AAC audio of a TS file into a WAV stream. The whole output matches
 * the reported length and carries a valid header and the tone. Byte ranges equal slices of the
 * whole output, whether written to a channel or, with a null channel, to standard output. A file
 * without AAC, or one that is missing, gives no bytes.
 */
package com.britevan;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.Arrays;

import org.junit.Test;

public class AAC2WAVTest {

    // a second of a 1 kHz sine tone, stereo, 44.1 kHz, as AAC in a TS file
    static final String TONE = new File("src/test/resources/tone.ts").getAbsolutePath();

    /**
     * Collects the output in memory; position 0 with end 0 gives the whole WAV, and end -1 gives
     * everything from position to the end.
     */
    static byte[] convert(String path, long position, long end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AAC2WAV(Channels.newChannel(out)).convertAAC2WAV(path, position, end);
        return out.toByteArray();
    }

    @Test
    public void wholeWavHoldsTheTone() {
        byte[] wav = convert(TONE, 0, 0);
        // The length reported up front must equal the bytes actually written, header included.
        assertEquals(new AAC2WAV(null).getStreamLength(TONE), wav.length);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size leaves out its own 8 bytes, the "RIFF" tag and the size field.
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // Byte rate is 44100 samples times 2 channels times 2 bytes, so 176400.
        assertEquals(44100 * 4, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        // The data size is everything after the 44-byte header.
        assertEquals(wav.length - 44, b.getInt(40));
        // the left channel of a 1 kHz tone crosses zero about 2000 times a second
        int crossings = 0, peak = 0;
        // Frames are 4 bytes, so starting at 48 compares each left sample with the one in the
        // frame before.
        for (int i = 48; i + 4 <= wav.length; i += 4) {
            if ((b.getShort(i - 4) < 0) != (b.getShort(i) < 0)) crossings++;
            peak = Math.max(peak, Math.abs(b.getShort(i)));
        }
        assertTrue(peak > 1000);
        // One second of audio is 176400 data bytes, so the crossings per second must fall within
        // 100 of 2000.
        assertEquals(2000, crossings / ((wav.length - 44) / (44100.0 * 4)), 100);
    }

    @Test
    public void rangeIsItsSliceAlsoOnStandardOutput() {
        byte[] wav = convert(TONE, 0, 0);
        // Starting at 40 puts the range inside the header, so the slice spans both header and
        // audio.
        assertArrayEquals(Arrays.copyOfRange(wav, 40, 100000), convert(TONE, 40, 100000));
        assertArrayEquals(Arrays.copyOfRange(wav, 100000, wav.length), convert(TONE, 100000, -1));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            new AAC2WAV(null).convertAAC2WAV(TONE, 40, 100000);
        } finally {
            System.setOut(stdout);
        }
        assertArrayEquals(Arrays.copyOfRange(wav, 40, 100000), out.toByteArray());
    }

    @Test
    public void noAacGivesNothing() {
        for (String path : new String[] { "pom.xml", "missing.ts" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AAC2WAV aac2wav = new AAC2WAV(Channels.newChannel(out));
            assertEquals(0, aac2wav.getStreamLength(path));
            assertNotEquals(0, aac2wav.convertAAC2WAV(path, 0, 0));
            assertEquals(0, out.size());
        }
    }
}
