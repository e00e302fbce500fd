package sas.com.dfESP.api.pubsub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import sas.com.dfESP.api.dfESPException;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPeventblock;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPlibrary;
import sas.com.dfESP.api.server.ReferenceIMPL.dfESPmessages;

/**
 * Frames event blocks over the client's socket streams. The reader takes incoming frames apart
 * into blocks, and the writer sends one block per frame or an end-of-stream marker.
 */
class dfESPpubsubReaderWriter {
    
    private final dfESPclient _client;
    private final DataOutputStream _socketDataOut;
    private final DataInputStream _socketDataIn;
    private final BufferedOutputStream _socketBufferedOut;
    private final BufferedInputStream _socketBufferedIn;
    
    /**
     * Shares the client's streams rather than opening its own, so every read or write here moves
     * the client's socket position too.
     */
    dfESPpubsubReaderWriter (dfESPclient client) {
        _client = client;
        
        _socketDataOut = client._socketDataOut;
        _socketDataIn = client._socketDataIn;
        _socketBufferedOut = client._socketBufferedOut;
        _socketBufferedIn = client._socketBufferedIn;
    }
    
/**
 * Used internally.
 * Reads event blocks from Publish/Subscribe until the connection fails.
 */
    void reader() {

        /**
         * handle socket read events until we die...
         */
        while (true) {

            // Every exit from this loop goes through one of the catches below, and each of them
            // calls the user's error callback before the loop ends.
            try {
                
                /**
                 * read the size of the incoming buffer
                 */
                int bufSize = _socketDataIn.readInt();

                // Sizes arrive big-endian. When the client needs a byte swap they are reversed,
                // and the same is done for each block size below.
                if (_client._needByteSwap) {
                    bufSize = Integer.reverseBytes(bufSize);
                }

                /**
                 * the size of the buffer includes the size we just read
                 */
                bufSize -= 4;
                // A declared size under 4, including the -1 end-of-stream marker, leaves a
                // negative remainder and ends the reader.
                if (bufSize < 0) {
                    throw new IOException("invalid event buffer size " + bufSize);
                }

                /**
                 * allocate a buffer and read all of the data, growing the buffer as the data arrives
                 */
                byte buffer[] = new byte[Math.min(bufSize, 65536)];
                int totalBytes = 0;
                int bytesRead = 0;
                
                // The buffer starts at no more than 65536 bytes and doubles only once full, capped
                // at bufSize, so a large declared size takes memory only as its bytes arrive. For
                // 200000 it grows 65536, 131072, 200000. A remainder of zero reads nothing and
                // yields no blocks.
                while (totalBytes < bufSize) {
                    if (totalBytes == buffer.length) {
                        buffer = Arrays.copyOf(buffer, (int)Math.min(bufSize, 2L * buffer.length));
                    }
                    bytesRead = _socketBufferedIn.read(buffer, totalBytes, buffer.length-totalBytes);
                    // A negative count means the stream ended mid-frame. The EOFException goes to
                    // its own catch below.
                    if (bytesRead < 0) {
                        throw new EOFException();
                    }
                    totalBytes += bytesRead;
                }

                /**
                 * process all of the event blocks in this buffer
                 */
                int offset = 0;
                int blockSize = 0;
                // Each block in the frame is a 4-byte size followed by that many bytes. A 108-byte
                // frame leaves 104 here: size 100 at offset 0, then the block at 4 up to 104.
                while (offset < bufSize) {
                    /**
                     * get the size of the next event block
                     */
                    if (bufSize - offset < 4) {
                        throw new IOException("truncated event block size");
                    }
                    ByteBuffer tmpBuf = ByteBuffer.wrap(buffer, offset, 4);
                    // This is an absolute read at offset in the whole array, in the buffer's
                    // default big-endian order, which matches readInt above.
                    blockSize = tmpBuf.getInt(offset);
                    if (_client._needByteSwap) {
                        blockSize = Integer.reverseBytes(blockSize);
                    }
                    
                    /**
                     * move forward past the size
                     */
                    offset += 4;

                    // Keeps the slice inside the bytes actually received, so a bad size cannot
                    // reach into the next frame or past the array.
                    if (blockSize < 0 || blockSize > bufSize - offset) {
                        throw new IOException("invalid event block size " + blockSize);
                    }

                    /**
                     * get an event block
                     */
                    tmpBuf = ByteBuffer.wrap(buffer, offset, blockSize);

                    /**
                     * slice out an event block buffer that is just the right size
                     */
                    ByteBuffer blockBuf = tmpBuf.slice();

                    /**
                     * build an event block object from this buffer
                     */
                    dfESPeventblock ebObj = new dfESPeventblock(blockBuf, _client._schema);
                    
                    /**
                     * if the user wants to stop sending events then just drop it on the floor
                     */
                    if (!_client._stopEnqueueing) {
                        /**
                         * enqueue the event block for the user's subscriber thread
                         */
                        _client.enqueueEventBlock(ebObj);
                    }

                    /**
                     * move to the next event block, if there is one
                     */
                    offset += blockSize;
                }
                
            } catch (EOFException eofE) {
                // EOFException extends IOException, so this catch has to stay ahead of the
                // IOException one.
                _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                               clientFailureCodes.pubsubCode_READFAILED,
                                                               _client._userContext);
                break;
            } catch (IOException ioE) {
                // A socket closed under the reader is still reported through the callback, but it
                // is not logged.
                if (!"Socket closed".equals(ioE.getMessage())) {
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007,
                                            "reader()", "caught IOException", ioE.getMessage());
                }
                _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                               clientFailureCodes.pubsubCode_READFAILED,
                                                               _client._userContext);
                break;
            } catch (dfESPException dfEspE) {
                // A dfESPException from building an event block ends the reader with LIBRARYFAILED
                // instead of READFAILED.
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007,
                                        "reader()", "caught dfESPException", dfEspE.getMessage());
                _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                               clientFailureCodes.pubsubCode_LIBRARYFAILED,
                                                               _client._userContext);
                break;
            }
        }
    }

/**
 * Used internally.
 * Writes an event block to Publish/Subscribe.
 */
    boolean writer (dfESPeventblock ebObj, boolean flush) {
        
        /**
         * if not connected tell the caller we can't send any more event blocks
         */
        if (!_client._clientSocket.isConnected()) {
            // An unconnected socket returns false without calling the error callback.
            return false;
        }

        boolean success = true;

        /**
         * if they gave us a null eb then create an EV consisting of the special end-of-stream marker
         */
        if (ebObj == null) {

            // End-of-stream is a bare size of -1 with no block after it. It is always flushed,
            // whatever flush says.
            int size = -1;
            try {
                _socketDataOut.writeInt(size);
                _socketDataOut.flush();
            } catch (IOException ioE) {
                /**
                 * notify the user about this failure
                 */
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0008,
                                        "writer()", "trying to write end-of-stream", ioE.getMessage());
                _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                               clientFailureCodes.pubsubCode_WRITEFAILED,
                                                               _client._userContext);
                // A failed end-of-stream write is reported as WRITEFAILED; failures while sending
                // a block are reported as WRITEEVENTS.
                success = false;
            }
            
            return success;
        }

        /**
         * build an EVENTBLOCKS buffer from the event block object
         */
        ByteBuffer outBuf = ebObj.serialize();

        /**
         * send the EV to server
         */
        long evSize = 8 + outBuf.capacity();
        if (evSize > 0xffffffffl) {
            /**
             * this would exceed the max size of an event block, notify the user and return
             */
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0039,
                                    "writer()", outBuf.capacity());
            _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                           clientFailureCodes.pubsubCode_NOESPEVENTBLOCK,
                                                           _client._userContext);
            
            return false;
        }
        int size = (int)evSize;
        try {
            // A frame is the outer size, then the block size, then the block. The outer size
            // counts its own 4 bytes and the 4 of the block size, so a 100-byte block goes out as
            // 108, 100, then the 100 bytes.
            _socketDataOut.writeInt(size);
        } catch (IOException ioE) {
            /**
             * notify the user about this failure
             */
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008,
                                    "writer()", "trying to write event buffer size", ioE.getMessage());
            _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                           clientFailureCodes.pubsubCode_WRITEEVENTS,
                                                           _client._userContext);
            success = false;
            
            return success;
        }
        
        try {
            _socketDataOut.writeInt(outBuf.capacity());
        } catch (IOException ioE) {
            /**
             * notify the user about this failure
             */
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008,
                                    "writer()", "trying to write event block size", ioE.getMessage());
            _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                           clientFailureCodes.pubsubCode_WRITEEVENTS,
                                                           _client._userContext);
            success = false;
            
            return success;
        }

        // Sends the backing array from index 0 up to capacity, so serialize must return an
        // array-backed buffer whose block fills it from the start.
        try {
            // write eventblock and a force a network send
            _socketBufferedOut.write(outBuf.array(), 0, outBuf.capacity());
            // Without flush the frame may stay buffered until a later flushed write. The two sizes
            // went through _socketDataOut, so that stream is flushed first.
            if (flush) {
                _socketDataOut.flush();
                _socketBufferedOut.flush();
            }
        } catch (IOException ioE) {
            /**
             * notify the user about this failure
             */
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008,
                                    "writer()", "trying to write event block", ioE.getMessage());
            _client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                           clientFailureCodes.pubsubCode_WRITEEVENTS,
                                                           _client._userContext);
            success = false;
            
            return success;
        }
        
        return success;
    }
}
