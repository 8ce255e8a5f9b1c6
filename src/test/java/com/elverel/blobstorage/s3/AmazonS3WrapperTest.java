/*
 * Checks AmazonS3Wrapper's retry rule with an AmazonS3 built as a dynamic proxy that fails a set
 * number of calls before answering. A retry count of n allows n + 1 tries in all, after which the
 * exception is passed on.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AmazonS3WrapperTest {

  private final ObjectMetadata m_metadata = new ObjectMetadata();
  /**
   * Counts every call on the proxy; JUnit makes a new instance per test method, so each test
   * starts at zero.
   */
  private final AtomicInteger m_calls = new AtomicInteger();

  /**
   * @return an AmazonS3 whose calls fail with AmazonClientException the given number of times,
   * then return the metadata.
   */
  private AmazonS3 failing(final int failures) {
    return (AmazonS3) Proxy.newProxyInstance(AmazonS3.class.getClassLoader(),
        new Class<?>[] {AmazonS3.class}, (proxy, method, args) -> {
          if (m_calls.incrementAndGet() <= failures) {
            throw new AmazonClientException("failure " + m_calls.get());
          }
          return m_metadata;
        });
  }

  @Test
  void succeedsWhileFailuresStayWithinRetryCount() {
    final AmazonS3Wrapper wrapper = new AmazonS3Wrapper(failing(2), 2);

    assertSame(m_metadata, wrapper.getObjectMetadata("bucket", "key"));
    // Two failures, then the third try succeeds.
    assertEquals(3, m_calls.get());
  }

  @Test
  void rethrowsAfterRetryCountPlusOneTries() {
    final AmazonS3Wrapper wrapper = new AmazonS3Wrapper(failing(3), 2);

    assertThrows(AmazonClientException.class, () -> wrapper.getObjectMetadata("bucket", "key"));
    // With retry count 2 the wrapper stops after three tries, so the proxy's answer on a fourth
    // call is never reached.
    assertEquals(3, m_calls.get());
  }

}
