/*
 * Checks AAC2WAV_Manager. The temp folder is the plist's archive path plus tmp. A new manager
 * deletes only leftover files starting with eyeTV_AAC. checkOld and cleanUp delete temp files and
 * forget their converters, so the next request gets a new one. Debug lines go to standard error.
 * The plist helper is shared with the converter tests.
 */
package com.britevan;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AAC2WAV_ManagerTest {

    static final File ARCHIVE = new File(System.getProperty("user.home"), "EyeTV Archive");

    /* writes the DVR plist with the given dict entries; getDVRPath reads it once a JVM */
    static void writePlist(String entries) throws IOException {
        // This writes to the preferences folder under the real user home, not to a test folder.
        File plist = new File(System.getProperty("user.home"), "Library/Preferences/com.britevan.eyetv.plist");
        plist.getParentFile().mkdirs();
        Files.writeString(plist.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>" + entries + "</dict></plist>\n");
    }

    @BeforeClass
    public static void plistWithArchivePath() throws IOException {
        writePlist("<key>other</key><string>x</string><key>archive path</key><string>file://localhost"
                + ARCHIVE.getAbsolutePath().replace(" ", "%20") + "/</string>");
    }

    @Test
    public void tempFolderIsArchivePathPlusTmp() {
        assertEquals(new File(ARCHIVE, "tmp"), AAC2WAV_Manager.getDVRPath());
        assertTrue(AAC2WAV_Manager.getDVRPath().isDirectory());
    }

    @Test
    public void newManagerDeletesLeftoverTempFiles() throws IOException {
        File leftover = new File(AAC2WAV_Manager.getDVRPath(), "eyeTV_AAC1.wav");
        File other = new File(AAC2WAV_Manager.getDVRPath(), "other.wav");
        leftover.createNewFile();
        other.createNewFile();
        // Building the manager is enough to delete the leftovers.
        new AAC2WAV_Manager();
        assertFalse(leftover.exists());
        assertTrue(other.exists());
    }

    @Test
    public void oldConvertersAndCleanUpRemoveThem() throws InterruptedException {
        AAC2WAV_Manager m = new AAC2WAV_Manager();
        AAC2WAV_Converter c = m.getAAC2WAVConverter(AAC2WAVTest.TONE);
        while (!c.isFinished()) Thread.sleep(10);
        // Moving the last use back 31 minutes makes getAgeInMinutes give 31, which checkOld treats
        // as old.
        c.m_LastUsed -= 31 * 60000L;
        m.checkOld();
        assertFalse(c.m_TempFile.exists());
        // The old converter was dropped, so this builds a new one, which later requests then
        // reuse.
        AAC2WAV_Converter d = m.getAAC2WAVConverter(AAC2WAVTest.TONE);
        assertNotSame(c, d);
        assertSame(d, m.getAAC2WAVConverter(AAC2WAVTest.TONE));
        while (!d.isFinished()) Thread.sleep(10);
        m.cleanUp();
        assertFalse(d.m_TempFile.exists());
        assertNotSame(d, m.getAAC2WAVConverter(AAC2WAVTest.TONE));
        // This removes the converter made just above, so no temp file is left behind.
        m.cleanUp();
    }

    @Test
    public void debugGoesToStandardError() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The error stream is swapped to capture the output and restored in finally, even if the
        // call throws.
        System.setErr(new PrintStream(err));
        try {
            AAC2WAV_Manager.sDebugOut("debug line");
        } finally {
            System.setErr(stderr);
        }
        assertEquals("debug line" + System.lineSeparator(), err.toString());
    }
}
