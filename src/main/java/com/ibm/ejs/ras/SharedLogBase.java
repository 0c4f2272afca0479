package com.ibm.ejs.ras;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

//------------------------------------------------------------------------------
// Class: SharedLogBase
//------------------------------------------------------------------------------
 abstract class SharedLogBase
    implements SharedLogConstants
{

    private static TraceComponent tc = Tr.register(SharedLogBase.class);


    //--------------------------------------------------------------------------
    // SharedLogBase constructor
    //--------------------------------------------------------------------------
    SharedLogBase()

        throws RasException
    {

    }   // SharedLogBase


    //--------------------------------------------------------------------------
    // acquireHostLock
    //--------------------------------------------------------------------------
    static synchronized void acquireHostLock(File lockFile)

        throws SharedLogLockException
    {
        // Polls by creating the lock file, trying every 100 ms. If the file already exists after
        // about 600 attempts (roughly one minute) and it was last modified more than 5 minutes
        // ago, it is treated as stale and deleted once, and the wait starts again. The second time
        // the limit is reached, the method throws.
        boolean lockAcquired = false;
        int timeout = 0;
        File lockFileCopy = lockFile;
        boolean first = true;

        try{

            while(!lockAcquired) {

                lockAcquired = RasHelper.createNewFile(lockFile);

                if(lockAcquired) {
                    break;
                } else {
                    if(tc.isDebugEnabled()) {
                        Tr.debug(tc, "Contention detected attempting to get SharedLog lock");
                    }
                }

                if(timeout == 600) { // approximate 1 minute
                    if ((System.currentTimeMillis() - RasHelper.fileLastModified(lockFile)) > 300000 && first == true) { // over 5 minutes has elapsed

                        first = false; // go back through the loop on last chance for this file ...

                        releaseHostLock(lockFileCopy);

                        timeout = 0;
                    } else {

                        SharedLogLockException exception =
                            new SharedLogLockException("Unable to obtain Shared Log Lock file " + lockFile.getPath());

                        if(tc.isDebugEnabled()) {
                            Tr.debug(tc, "Exception detected attempting to get Host Lock", exception);
                        }

                        throw exception;

                    }
                }

                // An interrupt is ignored and polling continues.
                try{Thread.currentThread().sleep(100); }catch(InterruptedException ie){}

                timeout++;

            }

        }catch(Throwable t){

            SharedLogLockException exception =
                new SharedLogLockException("Unable to obtain Shared Log Lock file " + lockFile.getPath(), t);

            if(tc.isDebugEnabled()) {

                Tr.debug(tc, "Exception detected attempting to get Host Lock", exception);

            }

            throw exception;

        }

    }   // acquireHostLock


    //--------------------------------------------------------------------------
    // releaseHostLock
    //--------------------------------------------------------------------------
    static void releaseHostLock(File lockFile)
    {

        // Failures to delete are ignored, so releasing the lock never throws.
        try{

            RasHelper.deleteFile(lockFile);

        }catch(Exception e){}

    }   // releaseHostLock


    //--------------------------------------------------------------------------
    // copyLogFile
    //--------------------------------------------------------------------------
    File copyLogFile(String existingFileName)

        throws IOException
    {
        RandomAccessFile lograf = null;
        RandomAccessFile memraf = null;
        File destDest = null;
        File destFile = null;

        // On success both files are closed and the caller owns the temporary copy. On failure both
        // files are closed and the temporary file is deleted.
        try{

            destFile = createTemporaryFile();

            memraf = createRandomAccessFile(destFile.getPath(), "rw" );

            lograf = createRandomAccessFile(existingFileName, "r");

            copyFile(lograf, memraf);

            lograf.close();

            memraf.close();

            destDest = destFile;

        }catch(IOException e){

            try{if ( memraf != null ) memraf.close();}catch(IOException f){};
            try{if ( lograf != null ) lograf.close();}catch(IOException f){};
            if ( destFile != null ) RasHelper.deleteFile(destFile);

            throw e;

        }

        return destDest;

    }   // copyLogFile


    //--------------------------------------------------------------------------
    // createTemporaryFile
    //--------------------------------------------------------------------------
    private File createTemporaryFile()
        throws IOException
    {

        try
        {
            // Creating the temporary file runs with this class's own permissions, not the
            // caller's. Any IOException is unwrapped from the privileged action and rethrown.
            return (File) AccessController.doPrivileged(
                                    new PrivilegedExceptionAction() {
                                        public Object run()
                                            throws IOException {

                                            return File.createTempFile("wsal", ".log");
                                        }
                                    }
                                );
        }
        catch(PrivilegedActionException e)
        {
            throw (IOException) e.getException();
        }
    }   // createTemporaryFile
    //--------------------------------------------------------------------------
    // createRandomAccessFile
    //--------------------------------------------------------------------------
    RandomAccessFile createRandomAccessFile(final String tempFileName, final String tempMode)
        throws IOException
    {

        try
        {
            return (RandomAccessFile) AccessController.doPrivileged(
                                        new PrivilegedExceptionAction() {
                                            public Object run()
                                               throws IOException {

                                               return new RandomAccessFile(tempFileName, tempMode);
                                            }
                                        }
                                    );
        }
        catch(PrivilegedActionException e)
        {
            throw (IOException) e.getException();
        }
    }   // createRandomAccessFile


    //--------------------------------------------------------------------------
    // copyFile
    //--------------------------------------------------------------------------
    private void copyFile(RandomAccessFile lograf, RandomAccessFile memraf)

        throws IOException
    {
        // Copies in 4096-byte blocks with a smaller final block. A source of exactly 4096 bytes is
        // copied in one final block, and an empty source writes nothing. Data already in the
        // destination beyond the copied length is not truncated.
        int chunkSize = 4096;

        byte chunk[] = new byte[chunkSize];

        long lografFileLength = lograf.length();

        boolean bLastChunk = false;

        lograf.seek(0);

        memraf.seek(0);

        do{

            if(lografFileLength > chunkSize){

                lograf.readFully(chunk);

                memraf.write(chunk);

                lografFileLength -= chunkSize;

            }else{

                byte leftover[] = new byte[(int)lografFileLength];

                lograf.readFully(leftover);

                memraf.write(leftover);

                bLastChunk = true;

            }

        }while(!bLastChunk);

    }   // copyFile


    //--------------------------------------------------------------------------
    // deleteTemporaryFile
    //--------------------------------------------------------------------------
    void deleteTemporaryFile(RandomAccessFile memraf, File destFile)

    {

        // The temporary file is deleted even if closing it fails.
        try{

            memraf.close();

        }catch(IOException f){

        }finally{

            RasHelper.deleteFile(destFile);

        }

    }   // deleteTemporaryFile


    //--------------------------------------------------------------------------
    // readCorruptedFile
    //--------------------------------------------------------------------------
    Vector readCorruptedFile(RandomAccessFile memraf)
    {
        Vector corruptedMsgs = new Vector();

        try{

            int maxMsgLength = 100000;

            int memrafSize = 4096;

            int memrafFileLength = (int)memraf.length();

            // An empty file returns null rather than an empty Vector, so callers must handle both
            // results.
            if (memrafFileLength < 1) // nothing to see here ...
                return null;

            // Clamps the per-message size cap to the file length minus one 4096-byte chunk and a
            // 4-byte header, when that is smaller than 100000. For a 5000-byte file the cap
            // becomes 900; for a file of 4100 bytes or less it becomes zero or negative, so any
            // message with a positive length is rejected by getMessage.
            if((memrafFileLength - (4096 + 4)) < maxMsgLength) {

                maxMsgLength = (memrafFileLength - (4096 + 4));

            }
            int numLoops = (memrafFileLength / memrafSize);

            int remainder = (memrafFileLength % memrafSize);

            // When the remainder is under 3 bytes, the last full chunk is handled by the leftover
            // pass instead of the loop, so that pass never reads zero bytes and no loop pass reads
            // past the end. For 8192 bytes this gives one loop pass and a 4096-byte remainder; for
            // 8193 bytes, one pass and a 4097-byte remainder; for 8195 bytes, two passes and a
            // 3-byte remainder.
            if ( remainder < 3 && numLoops > 0 )
            {
                --numLoops;
                remainder += memrafSize;
            }

            // Each loop pass reads 3 bytes past the 4096-byte chunk, so a 4-byte header that
            // starts in the last 3 bytes of a chunk is still matched. A header that starts in
            // those 3 overlap bytes can be reported by both this chunk and the next one. Because
            // of the extra 3 bytes, readFully needs at least 4099 bytes from the current offset;
            // the adjustment above leaves them for every pass.
            byte chunk[] = new byte[memrafSize+3];

            ByteArrayInputStream baisMemory = new ByteArrayInputStream(chunk);

            DataInputStream chunkStream = new DataInputStream(baisMemory);

            int fileOffset = 0;

            int searchIdx = 0;

            while(numLoops>0) { // go through the file to search for entries in each chunk

                memraf.seek(fileOffset);

                memraf.readFully(chunk);

                // Rewinds the stream over the shared buffer after it has been refilled.
                // findNextHeader keeps reading forward from the current position, so searchIdx and
                // the stream position stay in step only within a single chunk.
                baisMemory.reset();

                searchIdx = 0;

                while(searchIdx != -1) {

                    /** -----------------------------------------------*/
                    /* search the file for all entries in this section  */
                    /** -----------------------------------------------*/

                    searchIdx = findNextHeader(chunkStream, memrafSize + 3, searchIdx);

                    if(searchIdx != -1) { // we have found an entry

                        //---------------------------------------------------------//
                        // process the message and add if applicable at this point //
                        //---------------------------------------------------------//

                        MessageEvent msg = getMessage(memraf, fileOffset + searchIdx, maxMsgLength);

                        if ( msg != null )
                        {
                            corruptedMsgs.addElement(msg);
                        }
                        //-----------------------------//
                        // advance beyond header value //
                        //-----------------------------//
                        searchIdx += 4;
                    }

                }

                fileOffset += memrafSize;
                --numLoops;

            } // do the remaining entries ...

            byte leftOverChunk[] = new byte[remainder];

            baisMemory = new ByteArrayInputStream(leftOverChunk);

            chunkStream = new DataInputStream(baisMemory);

            searchIdx = 0;

            memraf.seek(fileOffset);

            memraf.readFully(leftOverChunk);

            while(searchIdx != -1) {

                 searchIdx = findNextHeader(chunkStream, remainder, searchIdx);

                 if(searchIdx != -1) { // we have found an entry

                    //---------------------------------------------------------//
                    // process the message and add if applicable at this point //
                    //---------------------------------------------------------//

                    MessageEvent msg = getMessage(memraf, fileOffset + searchIdx, maxMsgLength);

                    if ( msg != null )
                    {
                        corruptedMsgs.addElement(msg);
                    }
                    //-----------------------------//
                    // advance beyond header value //
                    //-----------------------------//
                    searchIdx += 4;
                 }

            }//while

        }catch (IOException f) {

        }

        return corruptedMsgs;

    }
    //--------------------------------------------------------------------------
    // find the next header within the stream
    //--------------------------------------------------------------------------
    private int findNextHeader(DataInputStream chunk, int chunkSize, int searchIndex)
    {
        int       chunkIndex = -1;
        int       headerIndex = 0;
        int       found = 0;
        int       filesize = 0;

        byte      byteChunk = 0;

        // The value assigned here is never read.
        filesize = chunkSize - searchIndex;

        try
        {
            int chunkIdx = 0;

            for (chunkIdx  = searchIndex;
                 chunkIdx  < chunkSize;
                 chunkIdx ++)
            {

                byteChunk = chunk.readByte();

                // A new first header byte always restarts the match, even partway through one, so
                // a header preceded by part of a header is still found. For a stream of header
                // bytes 0,0,1,2,3 the match reported is the one at the second 0.
                if (byteChunk == svEntryHeader[0])
                {
                    found = 1;
                    headerIndex = chunkIdx;
                }

                //-----------------------------------------------------------//
                // if it appears we have found our header, continue checking //
                //-----------------------------------------------------------//

                else
                {
                    switch (found)
                    {
                        case 1:
                        {
                            if (byteChunk == svEntryHeader[1])
                            {
                                found = 2;
                            }
                            else
                            {
                                found = 0;
                            }

                            break;
                        }

                        case 2:
                        {
                            if (byteChunk == svEntryHeader[2])
                            {
                                found = 3; // set "found" to the next level
                            }
                            else
                            {
                                found = 0;
                            }
                            break;
                        }

                        case 3:
                        {
                            if (byteChunk == svEntryHeader[3])
                            {
                                found = 4; // set to the final level
                            }
                            else
                            {
                                found = 0;
                            }

                            break;
                        }

                        default:
                            break;
                    } // end switch
                }

                //-------------------------------------------------//
                // we have found our entry header, set variables   //
                // and continue processing, no need to reset chunk //
                // with new stream                                 //
                //-------------------------------------------------//

                if (found == 4)
                {
                    return headerIndex;
                }

            } // end for

        }
        catch (IOException io)
        {
            io.printStackTrace();
        }

        // Returned when no complete header is found before chunkSize or when the stream ends. At
        // that point the stream has read up to the end, so the caller's inner loop stops.
        return -1; // did not find it
    }

    private MessageEvent getMessage(RandomAccessFile memraf, int messageHeader, int maxLength)
    {

        try{

            byte msgLength[] = new byte[4];

            ByteArrayInputStream baisMemory = new ByteArrayInputStream(msgLength);

            DataInputStream dis = new DataInputStream(baisMemory);

            // The layout after the header is a 4-byte big-endian length at header+4, followed by
            // that many message bytes at header+8.
            memraf.seek(messageHeader+4);

            memraf.readFully(msgLength);

            int msgSize = dis.readInt();

            // A negative or too large length is taken as a corrupted entry.
            if(msgSize>maxLength || msgSize<0)
                return null;

            byte msg[] = new byte[msgSize];

            baisMemory = new ByteArrayInputStream(msg);

            DataInputStream dis2 = new DataInputStream(baisMemory);

            memraf.seek(messageHeader+8);

            memraf.readFully(msg);

            MessageEvent msgObj = new MessageEvent();

            msgObj.readFromStream(dis2);

            return msgObj;

        }catch(IOException ex){

        }

        // Returned for a truncated or unreadable entry, so the scan skips that entry and carries
        // on.
        return null;

    }
}   // SharedLogBase
