package com.britevan;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;

/**
 * Converts one TS file to WAV on a background thread, into a temp file that the requests for that
 * file copy from, also while it still grows.
 */
public class AAC2WAV_Converter implements Runnable {

    File             m_TSFile;
    File             m_TempFile;
    volatile boolean m_Finished = false;
    volatile long    m_LastUsed;

    public AAC2WAV_Converter(File tsFile) {
        this.m_TSFile = tsFile;
        touch();
        try {
            // the manager deletes leftover eyeTV_AAC* files
            this.m_TempFile = File.createTempFile("eyeTV_AAC", ".wav", AAC2WAV_Manager.getDVRPath());
            new Thread(this, "AAC2WAV " + tsFile.getName()).start();
        } catch (Throwable t) {
            m_Finished = true;
        }
    }

    public void run() {
        try (FileOutputStream os = new FileOutputStream(m_TempFile)) {
            new AAC2WAV(os.getChannel()).convertAAC2WAV(m_TSFile.getPath(), 0, 0);
        } catch (Throwable t) {
        } finally {
            m_Finished = true;
        }
    }

    public boolean isFinished() {
        return m_Finished;
    }

    public long actualSize() {
        return (m_TempFile == null) ? 0 : m_TempFile.length();
    }

    public void copyFileContensToResponseChannel(WritableByteChannel channel, long from, long to) {
        try (FileChannel in = FileChannel.open(m_TempFile.toPath(), StandardOpenOption.READ)) {
            // transferTo may copy less than asked for
            while (from < to) {
                long n = in.transferTo(from, to - from, channel);
                if (n <= 0) break;
                from += n;
            }
        } catch (Throwable t) {
        }
    }

    public void touch() {
        m_LastUsed = System.currentTimeMillis();
    }

    public long getAgeInMinutes() {
        return (System.currentTimeMillis() - m_LastUsed) / 60000;
    }

    public void deleteTransportStream() {
        if (m_TempFile != null) {
            m_TempFile.delete();
        }
    }
}
