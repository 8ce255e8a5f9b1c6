/*
 * Checks StreamsCombiner. Parts written and completed in any order are joined in part order into
 * the target stream, and the parts folder is gone after close. Combining fails with IOException
 * when a part is not completed or holds fewer bytes than its size.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsCombinerTest {

  @TempDir
  Path m_dir;

  @Test
  void partsWrittenOutOfOrderAreCombinedInOrder() throws IOException {
    final ByteArrayOutputStream combined = new ByteArrayOutputStream();
    final Path partsDir = m_dir.resolve("parts");
    // 10 bytes in parts of 4 gives three parts, at offsets 0, 4 and 8, of sizes 4, 4 and 2.
    try (StreamsCombiner combiner = new StreamsCombiner(partsDir, combined, 10, 4)) {
      for (final int part : new int[] {2, 0, 1}) {
        final int offset = (int) combiner.getPartOffset(part);
        for (int i = 0; i < combiner.getPartSize(part); i++) {
          // Each byte holds its own position in the whole, so the output 0 to 9 shows the order.
          combiner.getPartStream(part).write(offset + i);
        }
        combiner.completePartDownload(part);
      }
      combiner.combineParts();
    }

    assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, combined.toByteArray());
    assertFalse(Files.exists(partsDir));
  }

  @Test
  void combiningIncompleteOrWrongSizedPartThrows() throws IOException {
    // 8 bytes in parts of 4 gives two parts; part 1 is written in full but never completed.
    try (StreamsCombiner combiner = new StreamsCombiner(m_dir, new ByteArrayOutputStream(), 8, 4)) {
      combiner.getPartStream(0).write(new byte[4]);
      combiner.completePartDownload(0);
      combiner.getPartStream(1).write(new byte[4]);
      assertThrows(IOException.class, combiner::combineParts);
    }

    try (StreamsCombiner combiner = new StreamsCombiner(m_dir, new ByteArrayOutputStream(), 8, 4)) {
      for (int part = 0; part < combiner.getPartsCount(); part++) {
        // Each part gets 3 bytes against a size of 4, so every completed part is one byte short.
        combiner.getPartStream(part).write(new byte[3]);
        combiner.completePartDownload(part);
      }
      assertThrows(IOException.class, combiner::combineParts);
    }
  }

}
