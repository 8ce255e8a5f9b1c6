/*
 * Reads the S3 blob storage settings once, in the constructor, from an IAppConfig, and keeps them
 * in final fields that the getters return unchanged. Required strings fail construction when null
 * or empty, while numeric settings outside their accepted range are silently replaced by the class
 * defaults. Both timeouts are stored in milliseconds and converted only when a caller asks for
 * them in a given TimeUnit.
 */
package com.elverel.blobstorage.s3;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.core.config.IAppConfig;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * Implementation of {@link IS3StorageConfig} in terms of values read through {@link IAppConfig}.
 */
public class S3BlobStorageServiceConfig implements IS3StorageConfig {

  /**
   * Piece sizes below this many MB fall back to the default rather than being clamped up to it: a
   * configured 3 becomes 16, while 5 is kept as is.
   */
  private static final int MIN_PIECE_SIZE_LIMIT_IN_MB = 5;

  private static final int DEFAULT_MAX_NUM_HTTP_CONNECTIONS = 64;

  private static final int DEFAULT_MAX_NUM_THREAD_FOR_MULTIPART_OPS  = 16;

  private static final int DEFAULT_MAX_PIECE_SIZE_IN_MB = 16;

  private static final long DEFAULT_OPS_TIMEOUT_IN_MS = 300000; // 5 minutes

  private static final int DEFAULT_RETRY_COUNT_ON_FAILED_OPS = 2;

  private static final long DEFAULT_SHUTDOWN_WAIT_TIMEOUT_IN_MS = 600000; // 10 minutes

  private final String m_accessKey;

  private final String m_bucketName;

  private final String m_dataDir;

  private final int m_maxNumHttpConnections;

  private final int m_maxNumThreadForMultipartOperations;

  private final int m_maxPieceSizeInMB;

  private final boolean m_multipartUploadDownloadEnabled;

  private final long m_operationTimeoutInMS;

  private final int m_retryCountForFailedOperations;

  private final String m_s3EndPoint;

  private final String m_secretKey;

  private final long m_shutdownWaitTimeoutInMS;

  private final boolean m_useHttpsEnabled;


  /**
   * Every key is read eagerly, and the first invalid required value aborts construction with
   * IllegalArgumentException, so errors surface in statement order and an earlier failure hides
   * any later ones.
   */
  public S3BlobStorageServiceConfig(final IAppConfig app) {
    m_accessKey = app.getString("blobstorage.s3.access_key");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_accessKey),
        "blobstorage.s3.access_key was null or empty");

    String bucketName = app.getString("blobstorage.s3.bucket_name");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName),
        "blobstorage.s3.bucket_name was null or empty");
    // The bucket name is stored lower-cased, so "MyBucket" becomes "mybucket"; the no-argument
    // toLowerCase uses the default locale.
    m_bucketName = bucketName.toLowerCase();

    m_dataDir = app.getString("blobstorage.s3.data_dir");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_dataDir),
        "blobstorage.s3.data_dir was null or empty");

    int maxNumHttpConnectionsConfigValue = app.getInt("blobstorage.s3.max_num_http_connections");
    // Zero or a negative value means "use the default": 0 and -3 both become 64, while 10 stays
    // 10.
    m_maxNumHttpConnections = maxNumHttpConnectionsConfigValue <= 0 ? DEFAULT_MAX_NUM_HTTP_CONNECTIONS : maxNumHttpConnectionsConfigValue;

    int maxNumThreadForMultipartOperationsConfigValue = app.getInt("blobstorage.s3.max_num_thread_for_multipart_ops");
    m_maxNumThreadForMultipartOperations = maxNumThreadForMultipartOperationsConfigValue <= 0 ?
        DEFAULT_MAX_NUM_THREAD_FOR_MULTIPART_OPS : maxNumThreadForMultipartOperationsConfigValue;

    int maxPieceSizeInMBConfigValue = app.getInt("blobstorage.s3.max_piece_size_in_mb");
    // There is no upper bound here, so any value of 5 or more, however large, is kept; only values
    // below 5 (including 0 and negatives) map to 16.
    m_maxPieceSizeInMB = maxPieceSizeInMBConfigValue < MIN_PIECE_SIZE_LIMIT_IN_MB ?
        DEFAULT_MAX_PIECE_SIZE_IN_MB : maxPieceSizeInMBConfigValue;

    m_multipartUploadDownloadEnabled = app.getBool("blobstorage.s3.multipart_upload_download.enable");

    long operationTimeout = app.getLong("blobstorage.s3.ops_timeout_ms");
    m_operationTimeoutInMS = operationTimeout <= 0 ? DEFAULT_OPS_TIMEOUT_IN_MS : operationTimeout;

    final int retryCountForFailedOperations = app.getInt("blobstorage.s3.retry_count_for_failed_ops");
    // Values of 10 or more are rejected outright instead of being replaced by the default.
    if (retryCountForFailedOperations >= 10) {
      throw new IllegalArgumentException("blobstorage.s3.retry_count_for_failed_ops should be less than 10");
    }

    // Only negative values take the default of 2; a configured 0 is kept as a valid count.
    m_retryCountForFailedOperations = retryCountForFailedOperations < 0 ? DEFAULT_RETRY_COUNT_ON_FAILED_OPS : retryCountForFailedOperations;

    m_secretKey = app.getString("blobstorage.s3.secret_key");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_secretKey),
        "blobstorage.s3.secret_key was null or empty");

    m_s3EndPoint = app.getString("blobstorage.s3.end_point");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_s3EndPoint),
        "blobstorage.s3.end_point was null or empty");

    long shutdownTimeout = app.getLong("blobstorage.s3.shutdown_wait_timeout_ms");
    // Follows the same rule as the operation timeout: non-positive values become 600000 ms.
    m_shutdownWaitTimeoutInMS = shutdownTimeout <= 0 ? DEFAULT_SHUTDOWN_WAIT_TIMEOUT_IN_MS : shutdownTimeout;

    m_useHttpsEnabled = app.getBool("blobstorage.s3.use_https.enable");
  }


  @Override
  public String getAccessKey() {
    return m_accessKey;
  }


  @Override
  public String getBucketName() {
    return m_bucketName;
  }


  @Override
  public String getDataDir() {
    return m_dataDir;
  }


  @Override
  public int getMaxNumHttpConnections() {
    return m_maxNumHttpConnections;
  }


  @Override
  public int getMaxNumThreadForMultipartOperations() {
    return m_maxNumThreadForMultipartOperations;
  }


  @Override
  public int getMaxPieceSizeInMB() {
    return m_maxPieceSizeInMB;
  }


  @Override
  public boolean isMultipartUploadDownloadEnabled() {
    return m_multipartUploadDownloadEnabled;
  }


  @Override
  public long getOperationTimeout(final TimeUnit timeUnit) {
    // TimeUnit.convert truncates toward zero: 300000 ms gives 5 in MINUTES, and 90000 ms gives 1.
    return timeUnit.convert(m_operationTimeoutInMS, TimeUnit.MILLISECONDS);
  }


  @Override
  public int getRetryCountForFailedOperations() {
    return m_retryCountForFailedOperations;
  }


  @Override
  public String getSecretKey() {
    return m_secretKey;
  }


  @Override
  public String getS3EndPoint() {
    return m_s3EndPoint;
  }


  @Override
  public SecretKey getSecretKeyForEncryption() {
    // Always returns null; no encryption key is built from the configuration.
    return null;
  }


  @Override
  public long getShutdownAwaitTimeout(final TimeUnit timeUnit) {
    return timeUnit.convert(m_shutdownWaitTimeoutInMS, TimeUnit.MILLISECONDS);
  }


  @Override
  public boolean isUseHttpsEnabled() {
    return m_useHttpsEnabled;
  }
}
