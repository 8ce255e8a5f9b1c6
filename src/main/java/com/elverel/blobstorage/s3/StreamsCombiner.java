/*
 * Splits a stream of known total length into fixed-size parts, writes each part to its own
 * temporary file, and then concatenates the files in order into one output stream. The constructor
 * creates the directory and computes the part count; callers use getPartOffset and getPartSize to
 * locate each part, write it through getPartStream, and mark it done with completePartDownload.
 * Parts may be written concurrently, with separate locks guarding stream creation and completion.
 * combineParts requires every part to be complete and checks each part's byte count, and close
 * releases any remaining streams and deletes the temporary files.
 */
package com.elverel.blobstorage.s3;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This is a utility class to combine multiple output stream (parts) to a single output stream.
 */
public class StreamsCombiner implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamsCombiner.class);

  private final OutputStream m_combinedOutputStream;

  private final long m_combinedStreamLength;

  /**
   * Each flag is set once its part's stream has been closed by completePartDownload; combineParts
   * refuses to run until every flag is true.
   */
  private final boolean[] m_completedParts;

  private final int m_partsCount;

  private final long m_partSize;

  private final Object m_partStreamCompletionLock;

  private final Object m_partStreamCreationLock;

  /**
   * Streams are created lazily and indexed by part number; an entry stays null until getPartStream
   * is first called for that part.
   */
  private final FileOutputStream[] m_partStreams;

  private final Path m_tempDirectoryForParts;


  /**
   * @param tempDirectoryForParts
   *    This is the temporary directory where the parts will be created. The directory structure looks like
   *    tempDirectoryForParts {
   *               [part_0.temp, part_1.temp, .... part_N.temp]
   *            }
   *
   * @param combinedOutputStream
   *    This is the output stream where finally all the parts should be combined to.
   *
   * @param combinedStreamLength
   *    This is the total length of all the parts after they are combined.
   *
   * @param partSize
   *    This is the maximum size of each stream part,
   *
   */
  public StreamsCombiner(
      final Path tempDirectoryForParts,
      final OutputStream combinedOutputStream,
      final long combinedStreamLength,
      final long partSize)
      throws IOException {

    m_tempDirectoryForParts = tempDirectoryForParts;
    m_combinedOutputStream = combinedOutputStream;
    m_combinedStreamLength = combinedStreamLength;
    m_partSize = partSize;
    // initialize must run before the arrays are allocated, because it supplies their length; it
    // also creates the directory. A total length of 0 yields zero parts, and a partSize of 0 makes
    // its division throw ArithmeticException.
    m_partsCount = initialize();

    m_completedParts = new boolean[m_partsCount];
    m_partStreams = new FileOutputStream[m_partsCount];

    m_partStreamCreationLock = new Object();
    m_partStreamCompletionLock = new Object();
  }


  public int getPartsCount() {
    return m_partsCount;
  }


  /**
   * Uses double-checked creation: an unlocked fast path returns an existing stream, and the
   * creation lock ensures only one FileOutputStream is opened per part. Repeat calls return that
   * same stream, and opening it truncates any existing part file.
   */
  public OutputStream getPartStream(final int partNumber) throws IOException {
    Preconditions.checkElementIndex(partNumber, m_partsCount, "partNumber");

    if (null != m_partStreams[partNumber]) {
      return m_partStreams[partNumber];
    }

    synchronized (m_partStreamCreationLock) {
      if (null == m_partStreams[partNumber]) {
        m_partStreams[partNumber] = new FileOutputStream(getPartFile(partNumber));
      }
    }

    return m_partStreams[partNumber];
  }


  public long getPartSize(final int partNumber) {
    Preconditions.checkElementIndex(partNumber, m_partsCount, "partNumber");
    // The last part holds the remainder, or a full part when the length divides evenly.
    final long lastPartSize = m_combinedStreamLength % m_partSize;
    // With a length of 25 and a part size of 10 there are 3 parts: parts 0 and 1 hold 10 bytes
    // each and the last holds 25 % 10 = 5. With a length of 20 the remainder is 0, so the last
    // part holds 10.
    return partNumber < (m_partsCount - 1) || lastPartSize == 0 ? m_partSize : lastPartSize;
  }


  public long getPartOffset(final int partNumber) {
    Preconditions.checkElementIndex(partNumber, m_partsCount, "partNumber");
    // Part 2 with a part size of 10 starts at byte 20; the product is computed in long arithmetic
    // because m_partSize is long.
    return m_partSize * partNumber;
  }


  /**
   * Requires that getPartStream was already called for this part; the first call closes its stream
   * and any repeat calls return early.
   */
  public void completePartDownload(final int partNumber) throws IOException {
    Preconditions.checkElementIndex(partNumber, m_partsCount, "partNumber");

    if (null == m_partStreams[partNumber]) {
      throw new IllegalArgumentException("Part number " + partNumber + " was never initiated for download.");
    }

    if (m_completedParts[partNumber]) {
      return;
    }

    synchronized (m_partStreamCompletionLock) {
      if (m_completedParts[partNumber]) {
        return;
      }

      m_partStreams[partNumber].close();
      m_completedParts[partNumber] = true;
    }
  }


  public void combineParts() throws IOException {
      // Parts are copied in ascending order so the output bytes match their offsets; because
      // completeness is checked inside the loop, parts before an incomplete one have already been
      // written when the exception is thrown.
      for (int partToConsume = 0; partToConsume < m_partsCount; partToConsume++) {
        if (!m_completedParts[partToConsume]) {
          throw new IOException(
              String.format("Part %d was not marked to be completed before combining parts.", partToConsume));
        }

        copyPartToCombinedOutputStream(partToConsume);
      }
  }

  /**
   * Closes every created stream, including ones already closed by completePartDownload (closing a
   * closed FileOutputStream has no effect). Failures are collected so that one failure does not
   * stop the rest, and the directory is deleted before they are rethrown together as a single
   * IOException.
   */
  @Override
  public void close() throws IOException {
    List<String> partsFailedToClose = new ArrayList<>();
    for (int partNum = 0; partNum < m_partsCount; ++partNum) {

      if (m_partStreams[partNum] != null) {
        try {
          m_partStreams[partNum].close();
        } catch (IOException ioe) {
          String errMsg = String.format(
              "IOException while closing part %s. Error Msg: %s",
              partNum, ioe);
          partsFailedToClose.add(errMsg);
          LOGGER.error(errMsg, ioe);
        }
      }
    }

    cleanTempDirectory();

    if (!partsFailedToClose.isEmpty()) {
      throw new IOException(partsFailedToClose.toString());
    }
  }

  private int initialize() throws IOException {
    Files.createDirectories(m_tempDirectoryForParts);

    // This is ceiling division: 25 / 10 gives 2, and the remainder 5 adds one more part, for 3.
    int partsCount = (int) (m_combinedStreamLength / m_partSize);
    if ((m_combinedStreamLength % m_partSize) > 0) {
      partsCount++;
    }

    return partsCount;
  }


  private void cleanTempDirectory() throws IOException {
    if (!m_tempDirectoryForParts.toFile().exists()) {
      return;
    }

    // Only files directly inside the directory are removed, and the boolean results of each
    // delete, including the directory's own delete, are not checked.
    for (final File partFile : m_tempDirectoryForParts.toFile().listFiles()) {
      partFile.delete();
    }

    m_tempDirectoryForParts.toFile().delete();
  }


  private File getPartFile(final int partNumber) {
    return new File(m_tempDirectoryForParts.toFile(), "part_" + partNumber + ".temp");
  }


  private void copyPartToCombinedOutputStream(final int partToConsume) throws IOException {
    try (FileInputStream partInputStream = new FileInputStream(getPartFile(partToConsume))) {

      final long bytesCopied = ByteStreams.copy(partInputStream, m_combinedOutputStream);
      // A part file that is shorter or longer than expected raises IOException, but only after its
      // bytes have already been written to the combined stream.
      if (bytesCopied != getPartSize(partToConsume)) {
        throw new IOException("Part stream " + partToConsume + " supposed to have " +
            getPartSize(partToConsume) + " bytes to copy. Was able to copy only " + bytesCopied);
      }
    }
  }
}
