package com.elverel.blobstorage.s3;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S3BasedBlobStorageService provides an implementation of BlobStorage
 * Operations using AWS S3 service. Objects larger than the configured piece
 * size are transferred in parts when multipart operations are enabled.
 */
public class S3BasedBlobStorageService implements IBlobStorageService {

  /**
   * Declared long so that getMaxPieceSizeInMB() * BYTES_IN_MB is computed in long arithmetic. For
   * example, 5 MB gives 5,242,880 bytes, and values above 2047 MB do not overflow int.
   */
  static final long BYTES_IN_MB = 1 * 1024 * 1024;

  private static final Logger LOGGER = LoggerFactory.getLogger(S3BasedBlobStorageService.class);

  private final S3Client m_client;
  private final IS3StorageConfig m_config;
  private final ListeningExecutorService m_threadPool;

  /**
   * Instantiates S3 based blob storage service.
   *
   * @param client S3 client to be used to perform S3 operations.
   * @param config configuration for S3 based blob storage service.
   */
  public S3BasedBlobStorageService(final S3Client client, final IS3StorageConfig config) {
    // The service shares the client's thread pool for whole-object transfers and deletes.
    this(client, config, client.getThreadPool());
  }

  /**
   * Instantiates S3 based blob storage service.
   *
   * @param client S3 client to be used to perform S3 operations.
   * @param config configuration for S3 based blob storage service.
   * @param threadPool thread pool used by this service.
   */
  public S3BasedBlobStorageService(final S3Client client, final IS3StorageConfig config,
      final ExecutorService threadPool) {
    this.m_client = client;
    this.m_config = config;
    // listeningDecorator makes submit return the ListenableFuture that the interface requires.
    this.m_threadPool = MoreExecutors.listeningDecorator(threadPool);
  }

  @Override
  public BlobStorageResultInfo put(final String blobName, final InputStream inputStream) {
    // Synchronous calls block on the async path, bounded by the configured operation timeout.
    return getBlobStorageResultInfoFromFuture(putAsync(blobName, inputStream));
  }

  @Override
  public BlobStorageResultInfo put(final String blobName, final File file) {
    return getBlobStorageResultInfoFromFuture(putAsync(blobName, file));
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String blobName,
      final InputStream inputStream) {
    // A stream's length is not known here, so stream uploads never take the multipart path.
    return putAsyncInternal(blobName, null, inputStream);
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String blobName,
      final File file) {
    final long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;
    // The size test is strict: a file exactly equal to the piece size, e.g. 5,242,880 bytes at 5
    // MB, is uploaded whole.
    if (m_config.isMultipartUploadDownloadEnabled() && file.length() > partSize) {
      return m_client.uploadInParts(blobName, file);
    } else {
      return putAsyncInternal(blobName, file, null);
    }
  }

  @Override
  public BlobStorageResultInfo get(final String blobName, final OutputStream outputStream) {
    return getBlobStorageResultInfoFromFuture(getAsync(blobName, outputStream));
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> getAsync(final String blobName,
      final OutputStream outputStream) {
    // Stopwatch to track duration of whole operation
    final Stopwatch timer = Stopwatch.createStarted();

    // The metadata lookup runs on the calling thread, so getAsync blocks for it before any future
    // is returned.
    final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();

    // Get object size from S3
    final long objectSize = m_client.getObjectSizeInBytes(blobName, resultInfo);

    // If failed to get metadata then return with failure
    if (resultInfo.getStatus() != BlobStorageResultInfo.Status.SUCCEEDED) {
      // A failed lookup returns an already completed future that carries the lookup's status and
      // reason.
      timer.stop();
      resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
      return Futures.immediateFuture(resultInfo);
    }

    // The object size is known, so decide between a multipart and a whole download
    final long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;

    if (m_config.isMultipartUploadDownloadEnabled() && objectSize > partSize) {
      return m_client.downloadInParts(blobName, outputStream, objectSize);
    } else {
      // Whole downloads run on the thread pool, while multipart downloads return the client's own
      // future.
      return m_threadPool.submit(() -> m_client.downloadAsWhole(blobName, outputStream));
    }
  }

  @Override
  public BlobStorageResultInfo delete(final String blobName) {
    return getBlobStorageResultInfoFromFuture(deleteAsync(blobName));
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String blobName) {
    return m_threadPool.submit(() -> m_client.delete(blobName));
  }

  @Override
  public BlobStorageResultInfo exists(final String blobName) {
    // Stopwatch to track duration of whole operation
    final Stopwatch timer = Stopwatch.createStarted();

    // Result of operation
    final BlobStorageResultInfo blobStorageResultInfo = new BlobStorageResultInfo();

    // Fetching the object size fills in the status of the result
    m_client.getObjectSizeInBytes(blobName, blobStorageResultInfo);

    // By this time check of existence would have completed so update duration
    // in result object
    timer.stop();
    // The size returned by the lookup is discarded; only the status set in the result says whether
    // the blob exists.
    blobStorageResultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS),
        TimeUnit.MILLISECONDS);

    return blobStorageResultInfo;
  }

  @Override
  public void shutdown() {
    m_client.shutdown();
  }

  private BlobStorageResultInfo getBlobStorageResultInfoFromFuture(
      final ListenableFuture<BlobStorageResultInfo> blobStorageResultListenableFuture) {
    // The timer starts after the future was created. Work done before that, such as the metadata
    // lookup in getAsync, is not included in the duration set below.
    final Stopwatch timer = Stopwatch.createStarted();

    boolean caughtException = false;
    BlobStorageResultInfo result = null;
    try {
      // The timeout is read in whole seconds.
      result = blobStorageResultListenableFuture.get(m_config
          .getOperationTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS);
    } catch (final InterruptedException | ExecutionException exp) {
      LOGGER.error("Exception while trying to get result from asynchronous call.", exp);
      if (exp instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      result = new BlobStorageResultInfo();
      result.setStatus(BlobStorageResultInfo.Status.FAILED);
      result.setReason(BlobStorageResultInfo.Reason.EXCEPTION);
      result.setCause(exp);
      caughtException = true;
    } catch (final TimeoutException te) {
      // A timeout result has reason TIMED_OUT and no cause. The operation is cancelled, so it
      // does not go on with the caller's stream after the caller was told it failed.
      LOGGER.error("Operation timed out.", te);
      blobStorageResultListenableFuture.cancel(true);
      result = new BlobStorageResultInfo();
      result.setStatus(BlobStorageResultInfo.Status.FAILED);
      result.setReason(BlobStorageResultInfo.Reason.TIMED_OUT);
      caughtException = true;
    }

    timer.stop();
    final long durationNS = timer.elapsed(TimeUnit.NANOSECONDS);

    // Only a result taken from the future carries a reported duration worth comparing; results
    // built in the catch blocks have 0.
    if (!caughtException) {
      LOGGER.debug(String.format(
          "Reported duration of async operation = %d ms while computed = %d ms",
          result.getDuration(TimeUnit.MILLISECONDS),
          TimeUnit.MILLISECONDS.convert(durationNS, TimeUnit.NANOSECONDS)));
    }

    // This replaces whatever duration the async operation reported with the wait measured here.
    result.setDuration(durationNS, TimeUnit.NANOSECONDS);

    return result;
  }

  private ListenableFuture<BlobStorageResultInfo> putAsyncInternal(
      final String key,
      final File file,
      final InputStream inputStream) {
    return m_threadPool.submit(() -> {
      // Exactly one of file and inputStream is expected to be non-null; a null stream selects the
      // file upload.
      if (inputStream == null) {
        return m_client.uploadAsWhole(key, file);
      } else {
        return m_client.uploadAsWhole(key, inputStream);
      }
    });
  }

}
