/*
 * Runs each blob storage operation on a wrapped service unchanged and logs its outcome before
 * handing the same result object back to the caller. Synchronous methods log right after the
 * wrapped call returns. Asynchronous methods chain a post-processor onto the wrapped future with
 * Futures.transformAsync, so logging happens when that future completes, and a wrapped future that
 * fails passes its failure through without being logged. shutdown is forwarded without any
 * logging.
 */
package com.elverel.blobstorage.s3;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BlobStorageServiceDelegate wraps an IBlobStorageService implementation to plumb through
 * additional functionality such as logging the results.
 */
public class BlobStorageServiceDelegate implements IBlobStorageService {

  private final IBlobStorageService m_delegateService;
  private final Logger m_logger;

  public BlobStorageServiceDelegate(final IBlobStorageService blobStorageService) {
    m_delegateService = blobStorageService;
    // The logger is named after the runtime class, so a subclass logs under its own name rather
    // than this one.
    m_logger = LoggerFactory.getLogger(getClass());
  }

  @Override
  public BlobStorageResultInfo put(final String key, final InputStream inputStream) {
    // The result is logged after the wrapped call returns and before it is handed back, so the
    // caller sees it only once it has been logged.
    final BlobStorageResultInfo resultInfo = m_delegateService.put(key, inputStream);
    logResultInfo("put", key, resultInfo);

    return resultInfo;
  }

  @Override
  public BlobStorageResultInfo put(final String key, final File inputFile) {
    final BlobStorageResultInfo resultInfo = m_delegateService.put(key, inputFile);
    logResultInfo("put", key, resultInfo);

    return resultInfo;
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String key,
      final InputStream inputStream) {
    // The post-processor logs and then wraps the unchanged result in an already completed future,
    // so the future returned to the caller yields the same object the wrapped service produced.
    final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = resultInfo -> {
      logResultInfo("put", key, resultInfo);

      return Futures.immediateFuture(resultInfo);
    };
    // With the direct executor, logging runs on whichever thread completes the wrapped future, so
    // no extra thread is needed just to log.
    return Futures.transformAsync(m_delegateService.putAsync(key, inputStream), postProcessor,
        MoreExecutors.directExecutor());
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String key,
      final File inputFile) {
    final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = resultInfo -> {
      logResultInfo("put", key, resultInfo);

      return Futures.immediateFuture(resultInfo);
    };
    return Futures.transformAsync(m_delegateService.putAsync(key, inputFile), postProcessor,
        MoreExecutors.directExecutor());
  }

  @Override
  public BlobStorageResultInfo get(final String key, final OutputStream outputStream) {
    final BlobStorageResultInfo resultInfo = m_delegateService.get(key, outputStream);
    logResultInfo("get", key, resultInfo);

    return resultInfo;
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> getAsync(final String key,
      final OutputStream outputStream) {
    final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = resultInfo -> {
      logResultInfo("get", key, resultInfo);

      return Futures.immediateFuture(resultInfo);
    };
    return Futures.transformAsync(m_delegateService.getAsync(key, outputStream), postProcessor,
        MoreExecutors.directExecutor());
  }

  @Override
  public BlobStorageResultInfo delete(final String key) {
    final BlobStorageResultInfo resultInfo = m_delegateService.delete(key);
    logResultInfo("delete", key, resultInfo);

    return resultInfo;
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key) {
    // Only a successfully completed delete future reaches this logger, as a failed wrapped future
    // skips the post-processor.
    final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = resultInfo -> {
      logResultInfo("delete", key, resultInfo);

      return Futures.immediateFuture(resultInfo);
    };
    return Futures.transformAsync(m_delegateService.deleteAsync(key), postProcessor,
        MoreExecutors.directExecutor());
  }

  @Override
  public BlobStorageResultInfo exists(final String key) {
    final BlobStorageResultInfo resultInfo = m_delegateService.exists(key);
    logResultInfo("exists", key, resultInfo);

    return resultInfo;
  }

  /**
   * The wrapped service is shut down without logging, since no result object is produced.
   */
  @Override
  public void shutdown() {
    m_delegateService.shutdown();
  }

  private void logResultInfo(final String operationType, final String key,
      final BlobStorageResultInfo blobStorageResultInfo) {
    // The duration is taken in microseconds from the stored nanoseconds and truncated, so
    // 1,500,000 ns is logged as 1500.
    final String message = String
        .format(
            "BlobStorageService operation: type=%s key=%s status=%s reason=%s duration (micro sec)=%d",
            operationType, key, blobStorageResultInfo.getStatus(),
            blobStorageResultInfo.getReason(),
            blobStorageResultInfo.getDuration(TimeUnit.MICROSECONDS));
    // When a cause is present it goes as the final argument, so SLF4J logs its stack trace with
    // the message. Both failures and successes are logged at info level.
    if (blobStorageResultInfo.getCause() == null) {
      m_logger.info(message);
    } else {
      m_logger.info(message, blobStorageResultInfo.getCause());
    }
  }
}
