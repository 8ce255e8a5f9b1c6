/*
 * Checks that NullBlobStorageService rejects every storage operation with NotImplementedException
 * while shutdown returns normally, so a caller can shut it down like any other service.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;

class NullBlobStorageServiceTest {

  @Test
  void operationsThrowAndShutdownDoesNot() {
    final IBlobStorageService service = new NullBlobStorageService();

    assertThrows(NotImplementedException.class,
        () -> service.put("blob", new ByteArrayInputStream(new byte[0])));
    assertThrows(NotImplementedException.class, () -> service.putAsync("blob", new File("blob")));
    assertThrows(NotImplementedException.class,
        () -> service.get("blob", new ByteArrayOutputStream()));
    assertThrows(NotImplementedException.class, () -> service.delete("blob"));
    assertThrows(NotImplementedException.class, () -> service.exists("blob"));
    // Reaching the end without an exception is the check here.
    service.shutdown();
  }

}
