package com.ibm.ejs.ras;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a temporary copy of a circular shared log file, one message at a time. The copy is deleted
 * once processing finishes or a read fails.
 */
class SharedLogReader extends SharedLogBase {
	private TraceComponent tc = Tr
			.register(
					SharedLogReader.class,
					null,
					"com.ibm.ejs.resources.RasMessages");
	/**
	 * Scan step size in bytes. Scan buffers are made slightly longer than this so a header that
	 * spans two chunks is still seen.
	 */
	private static final int svReadBufferSize = 1000;

	private boolean ivUsable = false;
	
	// represents the location within the file where we will begin searching for messages
	private int ivFirstMessage = -1; 

	// indicates whether the file has wrapped. If we find a second "start" point whose 
	// position within the file is less than or equal to our "first message" it means
	// we have physically wrapped so we have to be careful not to read ourselves into
	// the 2nd lap of the file or we will read partial messages and getNextMessage()
	// will never return null (meaning we will never stop processing messages)
	private boolean ivWrapped = false; 
	private File ivFile = null;
	private RandomAccessFile ivRandomAccessFile = null;
	private SharedLogHeader ivHeader = null;
	private int ivCurMessage = -1;
	private byte[] ivBlockSizeBuffer;
	ByteArrayInputStream ivBlockSizeBais;
	DataInputStream ivBlockSizeDis;

	// the physical size of the copied log file; it may differ from the size
	// recorded in the log header
	private int ivTrueFileSize;
	private MessageEvent ivFileSizeMismatch = null;

	// this is the total number of messages which we will process.
	private int ivMessagesToProcess = 0;
	
	// once set this stops any further processing
	private boolean ivLogProcessingComplete = false;

	/**
	 * Constructor for SharedLogReader. Takes either the fully-qualified path to the 
	 * workspace file or just the file name. If only the file name is passed the file
	 * is looked up in the default logging directory and then in the current working 
	 * directory.
	 * 
	 * @param wsFileKey
	 */
	SharedLogReader(String wsFileKey, boolean bypassLockProtection)
			throws RasException {
		String wsFilename = null;

		// An absolute key is used as given. A bare name is tried in the default logging directory,
		// then in the current directory.
		File rawFile = new File(wsFileKey);

		// first handle the case when a full path + filename was passed to the ctor
		if (rawFile.isAbsolute()) {
			// if the file does not exist then throw a RasException
			if (!RasHelper.fileExists(rawFile)) {
				throw new RasException("File " + wsFileKey + " does not exist");
			}
			wsFilename = rawFile.getPath();
		}
		// now we need to handle the case when it was a file name only. In this case
		// first look to see if the file exists in server mode (ie in the logging
		// directory).
		else {
			File tempFile = new File(RasProperties
					.getDefaultLoggingDirectory() + File.separator + wsFileKey);
			if (RasHelper.fileExists(tempFile)) {
				wsFilename = tempFile.getPath();
			} else {
				tempFile = new File("." + File.separator + wsFileKey);
				if (RasHelper.fileExists(tempFile))
					wsFilename = tempFile.getPath();
				else {
					throw new RasException("File " + wsFileKey
							+ " does not exist");
				}
			}
		}

		// at this point we know we have a valid filename. The next step is to copy the logging
		// file to a temporary copy
		File wsLockFile = new File(wsFilename + ".lck");
		// True only while the host lock is held, so the catch block releases the lock only if this
		// constructor acquired it.
		boolean processReleasedHostLock = false;
		
		// The lock covers only the copy. All later reads use the private copy, so the writer is
		// not blocked while messages are parsed.
		try {

			// wrap the call to copy the log file in a host lock unless lock protection is bypassed
			if (bypassLockProtection) {
				ivFile = copyLogFile(wsFilename);
			} else {
				// acquire the lock
				acquireHostLock(wsLockFile);
				processReleasedHostLock = true;
				ivFile = copyLogFile(wsFilename);
				// and release the lock
				releaseHostLock(wsLockFile);
				processReleasedHostLock = false;
			}

			// allocate a single buffer to be used for all block size retrievals
			ivBlockSizeBuffer = new byte[4];
			// The streams wrap the shared 4-byte buffer, so readBlockSize refills that buffer and
			// resets the stream instead of allocating new ones.
			ivBlockSizeBais = new ByteArrayInputStream(ivBlockSizeBuffer);
			ivBlockSizeDis = new DataInputStream(ivBlockSizeBais);

			// now that we have the file and a random access interface to it read
			// the log header so we know where to begin reading.
			ivRandomAccessFile = createRandomAccessFile(ivFile.getPath(), "r");
			ivHeader = new SharedLogHeader(ivRandomAccessFile);
			// Offsets are kept as int and compared against this physical length, not the header
			// sizes. Every wrap and read bound depends on it.
			ivTrueFileSize = (int) ivRandomAccessFile.length();

			// compare the sizes recorded in the header with the physical file size and
			// remember a warning to report once processing is complete
			if (!ivHeader.ivFileWrapped) {	
				// if ivTrueFileSize does not equal ivFreeSpace then set an indicator so 
				// we report an error message.
				if (ivTrueFileSize != ivHeader.ivFreeSpace) {
				    // The warning is only stored here. getNextMessage returns it after the last
				    // message, before any message-count warning.
				    ivFileSizeMismatch = new MessageEvent(4, tc, null, "MSG_ACTIVITY_LOG_CORRUPTED", null);
				    if (tc.isEventEnabled()) {
				        Tr.event(tc, "Ctor the free space size of " + ivHeader.ivFreeSpace + 
				                " did not match the physical file size " + ivTrueFileSize);
				    }
				}
			} else if (ivTrueFileSize != ivHeader.ivMaxSize) {
				ivFileSizeMismatch = new MessageEvent(4, tc, null, "MSG_ACTIVITY_LOG_CORRUPTED", null);
				if (tc.isEventEnabled()) {
			        Tr.event(tc, "Ctor - the file size of " + ivHeader.ivMaxSize + 
			                " did not match the physical file size " + ivTrueFileSize);
			    }
			}

			// find out how many messages actually exist so that we can track
			// whether corrupted messages were skipped.
			ivMessagesToProcess = countMessages(ivRandomAccessFile, ivHeader);

			// now try to find the first message. Note that we can not guarantee that the first
			// message which is located will be a valid one because the circular buffer may
			// have wrapped and a message may have been partially overwritten.
			ivFirstMessage = findFirstMessage(ivRandomAccessFile, ivHeader);

			if (tc.isEventEnabled()) {
				String msgLocation = Integer.toHexString(ivFirstMessage);
				Tr
						.event(tc, "Ctor Message processing will begin at location "
								+ msgLocation);
			}

			// setup sets of variables used to locate and retrieve message
			ivCurMessage = ivFirstMessage;
			ivUsable = true;

		} catch (Throwable ioe) {
			ivUsable = false;
			if (processReleasedHostLock) {
				releaseHostLock(wsLockFile);
			}
			if (ivRandomAccessFile != null) {
				deleteTemporaryFile(ivRandomAccessFile, ivFile);
			} else if (ivFile != null) {
				RasHelper.deleteFile(ivFile);
			}
			throw new RasException(ioe);
		}
	}	

	/**
	 * Returns the next message from the log, followed by any pending warnings,
	 * or null once processing is finished.
	 */
	MessageEvent getNextMessage() throws IOException {
		byte[] nextMessage = null;
		// Returns null for a reader that has already returned its last warning. A reader whose
		// constructor found no message goes straight to its pending warnings.
		if (!ivUsable) {
			return null;
		}

		try {			
			// once processing is complete only the pending warnings are returned
			if (ivLogProcessingComplete) {
				if (ivFileSizeMismatch != null) {
					MessageEvent result = ivFileSizeMismatch;
					ivFileSizeMismatch = null;
					return result;				
				} else if (ivMessagesToProcess != 0) {
					Integer messagesToProcess = new Integer(ivMessagesToProcess);
					ivMessagesToProcess = 0;
					return new MessageEvent(4, tc, null,
							"MSG_CORRUPT_MESSAGE_COUNT", messagesToProcess);
				}  

				ivUsable = false;

				return null;
			}

			// first try to read a message at the current location. If there is no
			// valid message there we lost synchronization, so scan forward for the
			// next valid message.
			byte[] result = (ivCurMessage == -1) ? null : retrieveMessage(ivRandomAccessFile, ivHeader,
					ivCurMessage);
			if (result != null) {
				nextMessage = result;
				// Twelve bytes of framing are added to the payload length to step past header,
				// block size and trailer to the next message.
				ivCurMessage = incrementAndWrapLocation(ivHeader, ivCurMessage,
						nextMessage.length + 12);
				// Landing at or before the first message means the scan has passed the physical
				// end and restarted at the data area. The next lap must stop at the first message.
				if (ivCurMessage <= ivFirstMessage) {
					ivWrapped = true;
				}
			} else if (ivCurMessage != -1) {
				// The current location held no valid message, so scan forward to resync. The scan
				// may wrap around the file.
				ivCurMessage = findNextMessage(ivRandomAccessFile, ivHeader,
						ivCurMessage);
				if (ivCurMessage != -1) {
					if (ivCurMessage <= ivFirstMessage) {
						ivWrapped = true;
					}
					// If the resync point is already in the second lap, at or past the first
					// message, it is not read. nextMessage stays null and processing ends.
					if (!(ivWrapped && ivCurMessage >= ivFirstMessage)) {
						nextMessage = retrieveMessage(ivRandomAccessFile,
								ivHeader, ivCurMessage);
						ivCurMessage = incrementAndWrapLocation(ivHeader,
								ivCurMessage, nextMessage.length
										+ 12);
						if (ivCurMessage <= ivFirstMessage) {
							ivWrapped = true;
						}
					}
				}
			}

			// remember that if nextMessage == null then we didn't get a good read
			// of the header and that means we just tried to read into the next lap
			if (nextMessage == null) {
				ivLogProcessingComplete = true;
				deleteTemporaryFile(ivRandomAccessFile, ivFile);
				if (ivFileSizeMismatch != null) {
					MessageEvent result2 = ivFileSizeMismatch;
					ivFileSizeMismatch = null;
					return result2;				
				} else if (ivMessagesToProcess != 0) {
					Integer messagesToProcess = new Integer(ivMessagesToProcess);
					ivMessagesToProcess = 0;
					return new MessageEvent(4, tc, null,
							"MSG_CORRUPT_MESSAGE_COUNT", messagesToProcess);
				}
								
				ivUsable = false;

				return null;
			} else if (ivWrapped && (ivCurMessage >= ivFirstMessage)) {
				ivLogProcessingComplete = true;
				deleteTemporaryFile(ivRandomAccessFile, ivFile);
			}

			// when we fell through to here we successfully looked for
			// and got the next message
			ivMessagesToProcess--;
			return getMessageEventFromByteArray(nextMessage);

		} catch (IOException ioe) {
			// Any failure makes the reader unusable and removes the temporary copy. Non-IO
			// failures are wrapped in an IOException.
			ivUsable = false;
			deleteTemporaryFile(ivRandomAccessFile, ivFile);
			throw ioe;
		} catch (Throwable t) {
			ivUsable = false;
			deleteTemporaryFile(ivRandomAccessFile, ivFile);
			throw new IOException("Throwable occurred in SharedLogReader"
					+ RasHelper.throwableToString(t));
		}
	}

	private MessageEvent getMessageEventFromByteArray(byte[] nextMessage)
			throws IOException {
		MessageEvent message = new MessageEvent();
		ByteArrayInputStream bais = new ByteArrayInputStream(nextMessage);
		DataInputStream dis = new DataInputStream(bais);
		message.readFromStream(dis);
		return message;
	}

	/**
	 * Determines if the provided location (which points to the 1st byte of the
	 * message header) contains a good message. If so then this method returns
	 * the byte array which represents the message.
	 * 
	 * @param raf -
	 *            the file being scanned
	 * @param location -
	 *            the current location
	 * @return - a byte array containing the message or null if a message can not
	 *         be located
	 * @throws IOException
	 */
	private byte[] retrieveMessage(RandomAccessFile raf, SharedLogHeader header,
			int location) throws IOException {

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "retrieveMessage - retrieving message at location "
					+ Integer.toHexString(location));
		}

		// check the message header
		if (!checkForPattern(raf, header, location,
				SharedLogConstants.svEntryHeader)) {
			// A message is valid only if header, block size and trailer all check out. Any failure
			// returns null, never a partial message.
			return null;
		};

		// second verify the block size
		// note that this is supposed to start at the byte which should be
		// containing the length of the block
		int newLocation = incrementAndWrapLocation(header, location,
				SharedLogConstants.svEntryHeader.length);
		int blockSize = readBlockSize(raf, header, newLocation);
		if (blockSize == 0) {
			return null;
		};

		// now verify that the footer is really at the expected offset
		newLocation = incrementAndWrapLocation(header, newLocation,
				blockSize + 4);
		if (!checkForPattern(raf, header, newLocation,
				SharedLogConstants.svEntryTrailer)) {
			return null;
		};

		// passed all validity checks so now return byte array containing actual
		// message
		byte[] data = new byte[blockSize];
		// The payload starts 8 bytes after the message start, right after the header and the size
		// field.
		newLocation = incrementAndWrapLocation(header, location,
				8);
		fillBuffer(raf, header, newLocation, data);
		return data;
	}

	/**
	 * Finds the first message in the file. For a file which has not wrapped
	 * the search starts at the beginning of the data area, otherwise at the
	 * free space position.
	 *  
	 * @return location of the first message or -1
	 * @exception IOException
	 */
	private int findFirstMessage(RandomAccessFile raf, SharedLogHeader header)
			throws IOException {
		// the data area is too small to hold any message data
		// so don't go looking for it
		if ((ivTrueFileSize - SharedLogHeader.DATA_AREA_OFFSET) <= 12) {
			return -1;
		}

		// if file is not wrapped then just start looking at the 1st position
		// in the file where data can actually be written.
		if (!header.ivFileWrapped) {
			return findNextMessage(raf, header,
					SharedLogHeader.DATA_AREA_OFFSET);
		}
		// if the file has wrapped then start looking at the free space position.
		else {
			// In a wrapped file the oldest data begins at the free space position. The message
			// there may be partly overwritten, so the scan validates it before using it.
			return findNextMessage(raf, header, ivHeader.ivFreeSpace);
		}
	}

	/**
	 * private method for locating the next message by reading in blocks of
	 * data and looking forward for the proper bit pattern. Throws an
	 * IOException if any problems are encountered while trying to read from
	 * the file.
	 * 
	 * @param raf
	 * @param startLocation
	 * @return location of the next message or -1
	 * @throws IOException
	 */
	private int findNextMessage(RandomAccessFile raf, SharedLogHeader header,
			int startLocation) throws IOException {

		/*
		 * Something happened which caused us to get out of sync. In this case
		 * we need to scan forward until we find the next message again.
		 */
		int location = -1;
		int newStartLocation = startLocation;

		// The scan covers the data area exactly once. For example, 2501 bytes gives 2 chunks of
		// 1000 plus a final 501-byte piece.
		int fileSize = ivTrueFileSize - SharedLogHeader.DATA_AREA_OFFSET;
		byte[] oneChunk = new byte[svReadBufferSize + 3];

		// calculate the maximum number of full or partial chunks which will
		// be read with svReadBufferSize length + 3 bytes. This little bit of
		// overlap is to make sure we don't miss a message header which spans
		// the end of a chunk.
		int chunksToRead = fileSize / svReadBufferSize;
		int chunkMod = fileSize % svReadBufferSize;

		// special case: the remainder is smaller than 3 bytes, so fold it
		// into the last chunk
		if (chunkMod < 3) {
			chunkMod += svReadBufferSize;
			// also need to decrease the number of chunks we read from the file
			chunksToRead -= 1;
		}

		// Go through chunks looking for a header by reading them into a byte
		// array.
		// use startLocation to help calculate newStartLocation
		while (chunksToRead > 0) {
			// Each read takes 1003 bytes but the start advances by only 1000. The 3 extra bytes
			// catch a header that begins near the end of a chunk.
			fillBuffer(raf, header, newStartLocation, oneChunk);
			location = findMessageInBuffer(raf, header, oneChunk,
					newStartLocation);
			// we found a message! Hooray!
			if (location != -1) {
				return location;
			}
			chunksToRead--;
			newStartLocation = incrementAndWrapLocation(header,
					newStartLocation, svReadBufferSize);
		}

		// read-in the last partial piece.
		byte[] finalChunk = new byte[chunkMod];
		fillBuffer(raf, header, newStartLocation, finalChunk);
		location = findMessageInBuffer(raf, header, finalChunk,
				newStartLocation);
		return location;
	}

	/**
	 * Locate in a byte buffer the first valid message. Returns its location
	 * in the file or -1. Throws an IOException if fillBuffer throws an
	 * exception
	 * 
	 * @param raf
	 *            Random access file to search
	 * @param buffer
	 *            byte buffer to search
	 * @param startLocation
	 *            file location corresponding to the first byte of the buffer
	 * @return
	 * @throws IOException
	 */
	private int findMessageInBuffer(RandomAccessFile raf,
			SharedLogHeader header, byte[] buffer, int startLocation)
			throws IOException {
		// basically loop looking for the first message it finds
		// until either it passes validation or it is out of buffer
		// to search.
		boolean foundPossibleLocation = false;
		int location = -1;
		int newLocation = -1;

		// This loop ends only through a return. The next search starts one past the previous
		// match, so false header matches are skipped.
		while (!foundPossibleLocation) {
			newLocation = findFirstPatternInBuffer(buffer,
					SharedLogConstants.svEntryHeader, newLocation + 1);
			if (newLocation == -1) {
				return -1;
			} else {
				// Converts the buffer offset back to a file position. The buffer may have wrapped
				// past the end of the file.
				location = incrementAndWrapLocation(header, startLocation,
						newLocation);
				if (checkForMessage(raf, header, location)) {
					return location;
				}
			}
		}
		return -1;
	}

	/**
	 * Locates the first instance of a byte pattern in a byte[] buffer,
	 * starting the search at startLocation. Returns -1 if the pattern is not
	 * entirely contained within the passed buffer.
	 * 
	 * @param buffer
	 * @param pattern
	 * @param startLocation
	 * @return
	 */
	private int findFirstPatternInBuffer(byte[] buffer, byte[] pattern,
			int startLocation) {
		int patternLength = pattern.length;
		// This is just a brute force search
		int lastLocation = buffer.length - patternLength;
		// Returns -1 when the pattern cannot fit in the rest of the buffer, including a buffer
		// shorter than the pattern.
		if (lastLocation < startLocation) {
			return -1;
		}
		for (int i = startLocation; i <= lastLocation; i++) {
			if (buffer[i] == pattern[0]) {
				boolean found = true;
				int newOffset = i + 1;
				for (int j = 1; j < patternLength; j++) {
					if (!found) {
						break;
					}
					if (buffer[newOffset++] != pattern[j]) {
						found = false;
					}
				}
				if (found) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Check whether a location really holds a message by verifying the
	 * header, the block size and the trailer.
	 * 
	 * @param raf
	 * @param location -
	 *            the position at which to check to see if a message
	 *            is present.
	 * @return
	 * @throws IOException
	 */
	private boolean checkForMessage(RandomAccessFile raf,
			SharedLogHeader header, int location) throws IOException {

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "checkForMessage checking location "
					+ Integer.toHexString(location));
		}

		// verify the message header
		if (!checkForPattern(raf, header, location,
				SharedLogConstants.svEntryHeader)) {
			if (tc.isEventEnabled()) {
				String hexString = Integer.toHexString(location);
				Tr
						.event(tc,
								"checkForMessage did not find a valid header at location "
										+ hexString);
			}
			return false;
		};

		// read block size -- remember this is the position of the 1st byte of 4 byte block size
		// note that this is supposed to start at the byte which should be containing the length
		// of the block
		int newLocation = incrementAndWrapLocation(header, location,
				SharedLogConstants.svEntryHeader.length);
		int blockSize = readBlockSize(raf, header, newLocation);
		if (blockSize == 0) {
			if (tc.isEventEnabled()) {
				String hexString = Integer.toHexString(newLocation);
				Tr.event(tc,
						"checkForMessage found invalid blocksize at location "
								+ hexString);
			}
			return false;
		};

		// locate footer -- remember that newLocation currently points to blockSize. When we 
		// increment it by the value of block size + the length of the block size field
		// we know where the footer is located  
		newLocation = incrementAndWrapLocation(header, newLocation, blockSize
				+ 4);
		if (!checkForPattern(raf, header, newLocation,
				SharedLogConstants.svEntryTrailer)) {
			if (tc.isEventEnabled()) {
				String hexString = Integer.toHexString(location);
				Tr.event(tc, "checkForMessage message at location " + hexString
						+ " is corrupted");
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Method which controls all reads from the file. Fills the whole buffer,
	 * wrapping to the start of the data area when the end of file is reached.
	 * 
	 * @param raf
	 * @param location
	 * @param ba
	 * @throws IOException
	 */
	private void fillBuffer(RandomAccessFile raf, SharedLogHeader header,
			int location, byte[] ba) throws IOException {
		if (tc.isDebugEnabled()) {
			String size = Integer.toHexString(ba.length);
			String firstLocation = Integer.toHexString(location);
			Tr.debug(tc, "fillBuffer - reading " + size + " bytes from "
					+ firstLocation);
		}

		// Location must lie in the data area and before ivTrueFileSize. Bytes past the end are
		// taken from the start of the data area.
		raf.seek(location);

		// read as normal if don't have to wrap
		int bytesToRead = ba.length;
		if ((ivTrueFileSize - location) >= bytesToRead) {
			raf.readFully(ba, 0, bytesToRead);
		} else {
			// read as above from location to the end of file
			int firstReadSize = ivTrueFileSize - location;
			// read back as above from start of data area to completion of read
			int secondReadSize = bytesToRead - firstReadSize;

			if (tc.isDebugEnabled()) {
				String firstSize = Integer.toHexString(firstReadSize);
				String firstLocation = Integer.toHexString(location);
				Tr.debug(tc, "fillBuffer - firstHalf reading " + firstSize
						+ " bytes from location " + firstLocation);
			}
			raf.readFully(ba, 0, firstReadSize);

			raf.seek(SharedLogHeader.DATA_AREA_OFFSET);
			if (tc.isDebugEnabled()) {
				String secondSize = Integer.toHexString(secondReadSize);
				String secondLocation = Integer
						.toHexString(SharedLogHeader.DATA_AREA_OFFSET);
				Tr.debug(tc, "fillBuffer - 2nd read " + secondSize
						+ " bytes from location " + secondLocation);
			}
			raf.readFully(ba, firstReadSize, secondReadSize);
		}
	}

	/**
	 * Check whether the file contains a given pattern starting at the exact
	 * location specified. Handles a read which spans the end of file. Throws
	 * an IOException if reading the RandomAccessFile fails.
	 * 
	 * @param raf - the random access file we are looking at
	 * @param location - an arbitrary location in the file to check
	 * @param pattern - represents actual byte content we are looking for at
	 * location
	 * @return true if found pattern otherwise false
	 * @throws IOException
	 */
	private boolean checkForPattern(RandomAccessFile raf, SharedLogHeader header, int location,
			byte[] pattern) throws IOException {
		// Reads through fillBuffer, so a pattern split across the file end still matches.
		byte[] buffer = new byte[pattern.length];
		fillBuffer(raf, header, location, buffer);

		// compare from the END of the array rather than from the beginning.
		int patternLength = pattern.length;
		for (int j = patternLength - 1; j >= 0; j--) {
			if (buffer[j] != pattern[j]) {
				if (tc.isDebugEnabled()) {
					String patternDump = RasHelper.byteArrayToHexString(pattern);
					String hexLocation = Integer.toHexString(location);
					String bufferDump = RasHelper.byteArrayToHexString(buffer);
					Tr.debug(tc,
							"checkForPattern - checking for pattern "
									+ patternDump
									+ " at location "
									+ hexLocation
									+ " failed, found pattern "
									+ bufferDump);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the 4 byte block length at the given location and checks that it
	 * is plausible. Throws an IOException if fillBuffer throws an exception.
	 * 
	 * @param raf -
	 *            the file to scan
	 * @param blockSizeLocation -
	 *            the location in the file which SHOULD be the length. To be
	 *            more concrete it is the actual location of the 1st of 4 bytes
	 *            which represent a message length.
	 * @return an int containing the block size if valid else 0
	 * @throws IOException
	 */
	private synchronized int readBlockSize(RandomAccessFile raf, SharedLogHeader header,
			int blockSizeLocation) throws IOException {

		if (tc.isEntryEnabled()) {
			String loc = Integer.toHexString(blockSizeLocation);
			Tr.entry(tc, "readBlockSize", "reading blockSize from location "
					+ loc);
		}

		int blockSize = -1;

		// go read me four BYTES of data...
		fillBuffer(raf, header, blockSizeLocation, ivBlockSizeBuffer);
		// Rewinds the stream over the freshly filled buffer. Without this, readInt would hit end
		// of stream after the first call.
		ivBlockSizeBais.reset();
		// DataInputStream reads the 4 bytes as a big-endian int.
		blockSize = ivBlockSizeDis.readInt();

		// if blockSize is negative, zero, or blockSize + 12 exceeds the data area then
		// just return 0 to indicate the failure
		if ((blockSize < 1)
				|| (blockSize > ivTrueFileSize - SharedLogHeader.DATA_AREA_OFFSET - 12)) {
			blockSize = 0;
		}

		if (tc.isEntryEnabled()) {
			String sblockSize = Integer.toHexString(blockSize);
			Tr.exit(tc, "readBlockSize", "returning blockSize = " + sblockSize);
		}
		return blockSize;
	}

	/**
	 * Increments the location by incrementBy and wraps it to the start of the
	 * data area when it passes the end of file.
	 * 
	 * @param curVal
	 * @return
	 */
	private final int incrementAndWrapLocation(SharedLogHeader header, int curVal, int incrementBy) {
		int newLocation = curVal + incrementBy;

		// check for wrap after incrementing
		if (newLocation >= ivTrueFileSize) {
			newLocation = newLocation - ivTrueFileSize
					+ SharedLogHeader.DATA_AREA_OFFSET;
		}
		return newLocation;
	}

	/**
	 * Counts the number of messages by counting the headers and trailers
	 * contained within the workspace file and taking the smaller count.
	 * It is only of approximate value.
	 * 
	 * @param raf
	 * @return
	 * @throws Exception
	 */
	private int countMessages(RandomAccessFile raf, SharedLogHeader header)
			throws Exception {
		int headerCount = countPatternOccurrencesInFile(raf, header,
				SharedLogConstants.svEntryHeader);
		int trailerCount = countPatternOccurrencesInFile(raf, header,
				SharedLogConstants.svEntryTrailer);
		if (tc.isEventEnabled()) {
			Tr.event(tc, "countMessages counted " + headerCount
					+ " headers in the file");
			Tr.event(tc, "countMessages counted " + trailerCount
					+ " trailers in the file");
		}
		// Taking the smaller count avoids counting a message whose header or trailer is damaged.
		// Patterns that happen to appear in the payload can still skew the count.
		if (headerCount <= trailerCount) {
			return headerCount;
		} else {
			return trailerCount;
		}
	}

	/**
	 * Counts the total number of occurences in a file of a byte pattern.
	 * Throws an IOException if reading the file fails.
	 * 
	 * @param raf
	 * @param pattern
	 * @return
	 * @throws IOException
	 */
	private int countPatternOccurrencesInFile(RandomAccessFile raf,
			SharedLogHeader header, byte[] pattern) throws IOException {
		int fileSize = ivTrueFileSize - SharedLogHeader.DATA_AREA_OFFSET;
		int startLocation = SharedLogHeader.DATA_AREA_OFFSET;
		if (header.ivFileWrapped) {
			startLocation = header.ivFreeSpace;
		}
		int patternLength = pattern.length;
		int chunksToRead = 0;
		int chunkMod = 0;
		// Returns 0 when the data area is shorter than the pattern.
		if (fileSize < patternLength) {
			return 0;
		}

		int readBufferSize = svReadBufferSize;
		// if the pattern is at least as long as the buffer size use 3 times the pattern length
		if (patternLength >= svReadBufferSize) {
			readBufferSize = 3 * patternLength;
		}
		// calculate the maximum number of full or partial chunks which will
		// be read.	
		chunksToRead = fileSize / readBufferSize;
		chunkMod = fileSize % readBufferSize;

		// The chunk is longer than the step by patternLength - 1 bytes. A pattern split across
		// steps is counted once, and one that starts in the overlap cannot fit, so nothing is
		// counted twice.
		byte[] oneChunk = new byte[readBufferSize + patternLength - 1];

		// fold a remainder shorter than the pattern into the last chunk
		if (chunkMod < patternLength) {
			chunkMod += readBufferSize;
			// also need to decrease the number of chunks we read from the file
			chunksToRead -= 1;
		}

		int totalOccurrences = 0;
		int currentLocation = startLocation;
		// Go through chunks looking for a pattern.
		while (chunksToRead > 0) {
			fillBuffer(raf, header, currentLocation, oneChunk);
			totalOccurrences += countPatternOccurrencesInBuffer(oneChunk,
					pattern);
			chunksToRead--;
			currentLocation = incrementAndWrapLocation(header,
					currentLocation, readBufferSize);
		}

		// read-in the last partial piece.
		if (chunkMod != 0) {
			byte[] finalChunk = new byte[chunkMod];
			fillBuffer(raf, header, currentLocation, finalChunk);
			totalOccurrences += countPatternOccurrencesInBuffer(finalChunk,
					pattern);
		}
		return totalOccurrences;
	}

	/**
	 * Counts the occurrences of a byte pattern which are entirely contained
	 * within a byte[] buffer.
	 * 
	 * @param buffer
	 * @param pattern
	 * @return the number of occurrences found
	 */
	private int countPatternOccurrencesInBuffer(byte[] buffer, byte[] pattern) {
		int patternLength = pattern.length;
		int startLocation = 0;
		// Counts matches at every offset, so overlapping occurrences are each counted.
		int lastLocation = buffer.length - patternLength;
		if (lastLocation < startLocation) {
			return 0;
		}
		int occurrencesFound = 0;
		for (int i = startLocation; i <= lastLocation; i++) {
			if (buffer[i] == pattern[0]) {
				boolean found = true;
				int newOffset = i + 1;
				for (int j = 1; j < patternLength; j++) {
					if (!found) {
						break;
					}
					if (buffer[newOffset++] != pattern[j]) {
						found = false;
					}
				}
				if (found) {
					occurrencesFound++;
				}
			}
		}
		return occurrencesFound;
	}

}
