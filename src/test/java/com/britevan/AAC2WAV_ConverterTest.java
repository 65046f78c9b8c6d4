/*
 * Checks that conv_AAC2WAV_async serves a range from the manager's converter for a TS file. A
 * symbolic link to the same file reuses that converter, whose temp file ends up holding exactly
 * the whole WAV. With no archive path in the plist, the temp folder is the default archive folder.
 * A missing file sends nothing.
 */
package com.britevan;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class AAC2WAV_ConverterTest {

    /**
     * The plist is read once a JVM, so the default-folder check below holds only if this plist is
     * the one in place when it is first read.
     */
    @BeforeClass
    public static void plistWithoutArchivePath() throws IOException {
        AAC2WAV_ManagerTest.writePlist("<key>other</key><string>x</string>");
    }

    static byte[] async(String path, long position, long end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AAC2WAV(Channels.newChannel(out)).conv_AAC2WAV_async(path, position, end);
        return out.toByteArray();
    }

    @Test
    public void asyncGivesTheConvertedBytesFromOneConverter() throws IOException {
        byte[] wav = AAC2WAVTest.convert(AAC2WAVTest.TONE, 0, 0);
        assertArrayEquals(Arrays.copyOfRange(wav, 40, 100000), async(AAC2WAVTest.TONE, 40, 100000));
        AAC2WAV_Converter c = AAC2WAV_Manager.globGetAAC2WAVConverter(AAC2WAVTest.TONE);
        // another path to the same file is served by the same converter
        Path link = Paths.get("target", "link.ts").toAbsolutePath();
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(AAC2WAVTest.TONE));
        // The link gives the whole WAV, and the next check shows it came from the converter
        // already made for the real file.
        assertArrayEquals(wav, async(link.toString(), 0, 0));
        assertSame(c, AAC2WAV_Manager.globGetAAC2WAVConverter(link.toString()));
        // The async call returned the whole WAV, so the temp file is complete and must equal it
        // byte for byte.
        assertArrayEquals(wav, Files.readAllBytes(c.m_TempFile.toPath()));
        // no such key in the plist: the default archive folder
        assertEquals(new File(System.getProperty("user.home"), "Library/EyeTV Archive/tmp"),
                c.m_TempFile.getParentFile());
    }

    /**
     * The timeout fails the test if the call keeps waiting on a converter that finished without
     * writing any bytes.
     */
    @Test(timeout = 10000)
    public void missingFileSendsNothing() {
        assertEquals(0, async("missing.ts", 0, 0).length);
    }
}
