package com.britevan;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * AAC2WAV retrieves the WAV audio from a .ts transport stream file as a stream.
 *
 */
public class AAC2WAV {

    WritableByteChannel m_ResponseChannel;
    ByteBuffer          m_bytebuffer;

    public AAC2WAV(WritableByteChannel responseChannel) {
        this.m_ResponseChannel = responseChannel;
        // One direct buffer is reused by every sendBuffer call, so a single call may pass at most
        // 256 KiB; a longer length makes put throw BufferOverflowException.
        this.m_bytebuffer = ByteBuffer.allocateDirect(256 * 1024);
    }

    static {
        // Runs once when the class is initialised; the native methods below can only be called
        // after this library has loaded.
        System.loadLibrary("com_britevan_AAC2WAV");
    }

    public native int convert_AAC2WAV(String fileName, long position, long end);

    public native long get_StreamLength(String fileName);

    public void sendBuffer(byte[] buffer) throws IOException {
        this.sendBuffer(buffer, buffer.length);
    }

    public void sendBuffer(byte[] buffer, int length) throws IOException {
        // Without a response channel the bytes go to standard output.
        if (m_ResponseChannel != null) {
            m_bytebuffer.put(buffer, 0, length);
            // Flip limits the write to the bytes just put, and clear resets the buffer for the
            // next call.
            m_bytebuffer.flip();
            m_ResponseChannel.write(m_bytebuffer);
            m_bytebuffer.clear();
        } else {
            System.out.write(buffer, 0, length);
        }
    }

    /**
     * Any Throwable from the native call, including a missing native method, gives 0, the same
     * result as an empty stream.
     */
    public long getStreamLength(String fileName) {
        try {
            return this.get_StreamLength(fileName);
        } catch (Throwable t) {
        }
        return 0;
    }

    public int convertAAC2WAV(String fileName, long position, long end) {
        try {
            return this.convert_AAC2WAV(fileName, position, end);
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Streams the converted data of the given TS file to the response channel. While the conversion is still
     * running, the data is copied out as soon as it becomes available.
     */
    public int conv_AAC2WAV_async(String filePath, long position, long end) {

        AAC2WAV_Converter currentConverter = AAC2WAV_Manager.globGetAAC2WAVConverter(filePath);
        
        // sanity check
        if(position < 0) { position = 0; }
        long writePositionMax = position;
        
        // A running conversion is followed as it grows; a finished one is copied in one step
        // below.
        if (!currentConverter.isFinished()) {

            // An end of zero or less means no limit, so only the converter finishing ends this
            // loop.
            while ((position < end) || (end <= 0)) {
                
                // check if enough data available for us to copy....
                if(position < currentConverter.actualSize()) {
                    
                    // we have to limit the next step
                    writePositionMax = currentConverter.actualSize();
                    // With output at 5000 bytes and end 3000, this copy stops at 3000.
                    if(writePositionMax > end && end > 0) {
                        writePositionMax = end;
                    }
                    
                    // copy as much data as possible in one call
                    currentConverter.copyFileContensToResponseChannel(m_ResponseChannel, position, writePositionMax);
                    position = writePositionMax;
                }
                
                
                // break if we are done. This check has to be done after trying to copy out any possible data.
                if (currentConverter.isFinished()) break;
            }
            
            // now we got to the end of file.
            if((end > currentConverter.actualSize()) || end <= 0) {
                end = currentConverter.actualSize();
            }
            
            // copy the rest of the data here
            if(position < end) {
                currentConverter.copyFileContensToResponseChannel(m_ResponseChannel, position, end);
            }
            
        } else {
            // A start at or past the final size leaves nothing to send.
            if(position >= currentConverter.actualSize()) {
                return 0;
            } else {
                // also do sanity checks for end here
                if((end > currentConverter.actualSize()) || (end <= 0)) {
                    end = currentConverter.actualSize();
                }
                currentConverter.copyFileContensToResponseChannel(m_ResponseChannel, position, end);
            }
        }
        return 0;
    }

    public static void main(String[] args) {

        System.out.println("Started AAC2WAV");
        FileOutputStream os = new FileOutputStream(FileDescriptor.out);
        AAC2WAV aac2wav = new AAC2WAV(os.getChannel());
        int iExit = aac2wav.conv_AAC2WAV_async("/Users/example/tmp/sample.mpg", 0, 0);
        System.out.println("Finished AAC2WAV. Answer is " + iExit);
    }
}
