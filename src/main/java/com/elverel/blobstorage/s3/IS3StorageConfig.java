package com.elverel.blobstorage.s3;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * Interface for S3 storage configurations.
 */
public interface IS3StorageConfig {

  /**
   * @return Could be null.
   */
  String getAccessKey();

  String getBucketName();

  /**
   * @return directory prefix in bucket indicating where objects should be
   * stored
   */
  String getDataDir();

  int getMaxNumHttpConnections();

  int getMaxNumThreadForMultipartOperations();

  /**
   * @return size of data in MB that constitutes a piece of object in
   * multipart operation.
   */
  int getMaxPieceSizeInMB();

  /**
   * @return true if multipart operation is enabled.
   */
  boolean isMultipartUploadDownloadEnabled();

  /**
   * @param unit returned time unit
   *
   * @return operation timeout for any operation in the given unit.
   */
  long getOperationTimeout(TimeUnit unit);

  /**
   * @return retry count for operation. 0 means no retry. Negative value means
   * no retry.
   */
  int getRetryCountForFailedOperations();

  /**
   * @return Could be null.
   */
  String getSecretKey();

  /**
   * @return the S3 end point.
   */
  String getS3EndPoint();

  /**
   * @param unit the time unit.
   *
   * @return the timeout in the given unit.
   */
  long getShutdownAwaitTimeout(TimeUnit unit);

  /**
   * @return Whether HTTPS communication with S3 is enabled
   */
  boolean isUseHttpsEnabled();

  /**
   * @return The secret key for client side encryption.
   */
  SecretKey getSecretKeyForEncryption();

}
