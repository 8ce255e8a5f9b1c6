/*
 * Checks how S3BlobStorageServiceConfig reads its blobstorage.s3.* settings. A full set is read as
 * given, with the bucket name lowercased and the operation timeout available in any time unit. A
 * required string that is missing or empty fails construction with IllegalArgumentException.
 * Numbers out of range fall back to defaults, while a retry count of ten or more is rejected.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.core.config.PropertiesAppConfig;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class S3BlobStorageServiceConfigTest {

  /**
   * @return a full set of settings, also used by the service's tests.
   */
  static Properties settings() {
    final Properties properties = new Properties();
    properties.setProperty("blobstorage.s3.access_key", "access");
    properties.setProperty("blobstorage.s3.secret_key", "secret");
    // Read back lowercased, as readsFullSettings checks.
    properties.setProperty("blobstorage.s3.bucket_name", "Blobs");
    properties.setProperty("blobstorage.s3.data_dir", "data");
    properties.setProperty("blobstorage.s3.end_point", "127.0.0.1:9000");
    properties.setProperty("blobstorage.s3.max_num_http_connections", "8");
    properties.setProperty("blobstorage.s3.max_num_thread_for_multipart_ops", "4");
    // A value of 5 is kept, while outOfRangeNumbersTakeDefaults shows that 4 is replaced by 16.
    properties.setProperty("blobstorage.s3.max_piece_size_in_mb", "5");
    properties.setProperty("blobstorage.s3.multipart_upload_download.enable", "true");
    properties.setProperty("blobstorage.s3.ops_timeout_ms", "60000");
    // Zero retries is in range and is kept as 0; the service tests raise it to 1.
    properties.setProperty("blobstorage.s3.retry_count_for_failed_ops", "0");
    properties.setProperty("blobstorage.s3.shutdown_wait_timeout_ms", "5000");
    return properties;
  }

  private static S3BlobStorageServiceConfig config(final Properties properties) {
    return new S3BlobStorageServiceConfig(new PropertiesAppConfig(properties));
  }

  @Test
  void readsFullSettings() {
    final S3BlobStorageServiceConfig config = config(settings());

    assertEquals("access", config.getAccessKey());
    assertEquals("secret", config.getSecretKey());
    assertEquals("blobs", config.getBucketName());
    assertEquals("data", config.getDataDir());
    assertEquals("127.0.0.1:9000", config.getS3EndPoint());
    assertEquals(8, config.getMaxNumHttpConnections());
    assertEquals(4, config.getMaxNumThreadForMultipartOperations());
    assertEquals(5, config.getMaxPieceSizeInMB());
    assertTrue(config.isMultipartUploadDownloadEnabled());
    // 60000 ms read back in seconds gives 60.
    assertEquals(60, config.getOperationTimeout(TimeUnit.SECONDS));
    assertEquals(0, config.getRetryCountForFailedOperations());
    assertEquals(5000, config.getShutdownAwaitTimeout(TimeUnit.MILLISECONDS));
  }

  @Test
  void missingOrEmptyRequiredSettingThrows() {
    // Each required key is tried both removed and set to empty, one at a time, against otherwise
    // full settings. The key is passed as the assertion message, so a failure names it.
    for (final String key : new String[] {"access_key", "bucket_name", "data_dir", "secret_key",
        "end_point"}) {
      final Properties missing = settings();
      missing.remove("blobstorage.s3." + key);
      assertThrows(IllegalArgumentException.class, () -> config(missing), key);

      final Properties empty = settings();
      empty.setProperty("blobstorage.s3." + key, "");
      assertThrows(IllegalArgumentException.class, () -> config(empty), key);
    }
  }

  @Test
  void outOfRangeNumbersTakeDefaults() {
    final Properties properties = settings();
    properties.setProperty("blobstorage.s3.max_num_http_connections", "0");
    properties.setProperty("blobstorage.s3.max_num_thread_for_multipart_ops", "-1");
    properties.setProperty("blobstorage.s3.max_piece_size_in_mb", "4");
    properties.setProperty("blobstorage.s3.ops_timeout_ms", "0");
    properties.setProperty("blobstorage.s3.retry_count_for_failed_ops", "-1");
    // PropertiesAppConfig reads a missing number as 0, so this is out of range like the explicit
    // zeros and takes its default.
    properties.remove("blobstorage.s3.shutdown_wait_timeout_ms");
    final S3BlobStorageServiceConfig config = config(properties);

    assertEquals(64, config.getMaxNumHttpConnections());
    assertEquals(16, config.getMaxNumThreadForMultipartOperations());
    assertEquals(16, config.getMaxPieceSizeInMB());
    assertEquals(300000, config.getOperationTimeout(TimeUnit.MILLISECONDS));
    // A count of -1 falls back to 2, unlike the 10 in the next test, which throws instead of being
    // replaced.
    assertEquals(2, config.getRetryCountForFailedOperations());
    assertEquals(600000, config.getShutdownAwaitTimeout(TimeUnit.MILLISECONDS));
  }

  @Test
  void retryCountOfTenOrMoreThrows() {
    final Properties properties = settings();
    properties.setProperty("blobstorage.s3.retry_count_for_failed_ops", "10");
    assertThrows(IllegalArgumentException.class, () -> config(properties));
  }

}
