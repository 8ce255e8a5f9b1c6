package com.elverel.blobstorage.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * S3Client performs the S3 operations of {@link S3BasedBlobStorageService}. Every S3 call but a
 * stream upload goes through {@link AmazonS3Wrapper}, so failed calls are retried. Objects are kept
 * in the configured bucket under the key "dataDir/blobName".
 */
public class S3Client {

  private static final int HTTP_NOT_FOUND = 404;

  private final IS3StorageConfig m_config;
  private final AmazonS3 m_amazonS3;
  private final AmazonS3Wrapper m_amazonS3Wrapper;
  private final ListeningExecutorService m_threadPool;

  /**
   * Builds the AmazonS3 client from the config. Without an access and a secret key the SDK's
   * default credentials chain is used.
   */
  public S3Client(final IS3StorageConfig config) {
    m_config = config;
    final ClientConfiguration clientConfiguration = new ClientConfiguration()
        .withProtocol(config.isUseHttpsEnabled() ? Protocol.HTTPS : Protocol.HTTP)
        .withMaxConnections(config.getMaxNumHttpConnections());
    final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
        .withClientConfiguration(clientConfiguration)
        .withEndpointConfiguration(new EndpointConfiguration(config.getS3EndPoint(), null))
        .withPathStyleAccessEnabled(true);
    if (config.getAccessKey() != null && config.getSecretKey() != null) {
      builder.withCredentials(new AWSStaticCredentialsProvider(
          new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey())));
    }
    m_amazonS3 = builder.build();
    m_amazonS3Wrapper = new AmazonS3Wrapper(m_amazonS3, config.getRetryCountForFailedOperations());
    m_threadPool = MoreExecutors.listeningDecorator(
        Executors.newFixedThreadPool(config.getMaxNumThreadForMultipartOperations()));
  }

  public ListeningExecutorService getThreadPool() {
    return m_threadPool;
  }

  public BlobStorageResultInfo uploadAsWhole(final String blobName, final File file) {
    return runWhole(() -> m_amazonS3Wrapper.putObject(
        new PutObjectRequest(m_config.getBucketName(), getKey(blobName), file)));
  }

  /**
   * A failed try has already read part of the stream, and a new try would store only the rest, so
   * this upload is not retried by {@link AmazonS3Wrapper}.
   */
  public BlobStorageResultInfo uploadAsWhole(final String blobName, final InputStream inputStream) {
    return runWhole(() -> m_amazonS3.putObject(new PutObjectRequest(
        m_config.getBucketName(), getKey(blobName), inputStream, new ObjectMetadata())));
  }

  public BlobStorageResultInfo downloadAsWhole(final String blobName,
      final OutputStream outputStream) {
    return runWhole(() -> copyObject(
        new GetObjectRequest(m_config.getBucketName(), getKey(blobName)), outputStream));
  }

  public BlobStorageResultInfo delete(final String blobName) {
    return runWhole(() -> {
      m_amazonS3Wrapper.deleteObject(m_config.getBucketName(), getKey(blobName));
      return null;
    });
  }

  /**
   * @return the size of the object, or 0 when the look-up failed. The status of the look-up is
   * set in the given result.
   */
  public long getObjectSizeInBytes(final String blobName, final BlobStorageResultInfo resultInfo) {
    final ObjectMetadata metadata = run(resultInfo, Stopwatch.createStarted(),
        BlobStorageResultInfo.Reason.EXCEPTION,
        () -> m_amazonS3Wrapper.getObjectMetadata(m_config.getBucketName(), getKey(blobName)));
    return metadata == null ? 0 : metadata.getContentLength();
  }

  /**
   * Uploads the file in pieces of the configured size, in parallel on the thread pool, and
   * completes the upload once every piece is done.
   */
  public ListenableFuture<BlobStorageResultInfo> uploadInParts(final String blobName,
      final File file) {
    final Stopwatch timer = Stopwatch.createStarted();
    final String key = getKey(blobName);
    final BlobStorageResultInfo initiateResult = new BlobStorageResultInfo();
    final String uploadId = run(initiateResult, timer, BlobStorageResultInfo.Reason.EXCEPTION,
        () -> m_amazonS3Wrapper.initiateMultipartUpload(
            new InitiateMultipartUploadRequest(m_config.getBucketName(), key)).getUploadId());
    if (initiateResult.getStatus() != BlobStorageResultInfo.Status.SUCCEEDED) {
      return Futures.immediateFuture(initiateResult);
    }

    final long pieceSize = m_config.getMaxPieceSizeInMB() * S3BasedBlobStorageService.BYTES_IN_MB;
    final long fileSize = file.length();
    final List<ListenableFuture<PartETag>> pieces = new ArrayList<>();
    for (long offset = 0; offset < fileSize; offset += pieceSize) {
      final UploadPartRequest request = new UploadPartRequest()
          .withBucketName(m_config.getBucketName())
          .withKey(key)
          .withUploadId(uploadId)
          .withPartNumber(pieces.size() + 1)
          .withFile(file)
          .withFileOffset(offset)
          .withPartSize(Math.min(pieceSize, fileSize - offset));
      pieces.add(m_threadPool.submit(() -> m_amazonS3Wrapper.uploadPart(request).getPartETag()));
    }

    return Futures.whenAllComplete(pieces).call(
        () -> completePieces(timer, pieces, () -> m_amazonS3Wrapper.completeMultipartUpload(
            new CompleteMultipartUploadRequest(m_config.getBucketName(), key, uploadId,
                Futures.getDone(Futures.allAsList(pieces))))),
        m_threadPool);
  }

  /**
   * Downloads the object in ranged pieces of the configured size, in parallel on the thread pool,
   * into the parts of a {@link StreamsCombiner}, and combines them into the given stream in order.
   */
  public ListenableFuture<BlobStorageResultInfo> downloadInParts(final String blobName,
      final OutputStream outputStream, final long objectSize) {
    final Stopwatch timer = Stopwatch.createStarted();
    final String key = getKey(blobName);
    final StreamsCombiner combiner;
    try {
      combiner = new StreamsCombiner(Files.createTempDirectory("blobstorage-parts"), outputStream,
          objectSize, m_config.getMaxPieceSizeInMB() * S3BasedBlobStorageService.BYTES_IN_MB);
    } catch (final IOException exp) {
      return Futures.immediateFailedFuture(exp);
    }

    final List<ListenableFuture<Long>> pieces = new ArrayList<>();
    for (int partNumber = 0; partNumber < combiner.getPartsCount(); partNumber++) {
      final int part = partNumber;
      final long offset = combiner.getPartOffset(part);
      final GetObjectRequest request = new GetObjectRequest(m_config.getBucketName(), key)
          .withRange(offset, offset + combiner.getPartSize(part) - 1);
      pieces.add(m_threadPool.submit(() -> {
        final long bytesCopied = copyObject(request, combiner.getPartStream(part));
        combiner.completePartDownload(part);
        return bytesCopied;
      }));
    }

    final ListenableFuture<BlobStorageResultInfo> result =
        Futures.whenAllComplete(pieces).call(() -> {
          try (combiner) {
            return completePieces(timer, pieces, () -> {
              combiner.combineParts();
              return null;
            });
          }
        }, m_threadPool);
    // A cancelled download, e.g. one that timed out, never runs the completion, so its parts are
    // removed here.
    result.addListener(() -> {
      if (result.isCancelled()) {
        try {
          combiner.close();
        } catch (final IOException exp) {
          // The combiner logged the parts it failed to close and removed their folder all the same.
        }
      }
    }, MoreExecutors.directExecutor());
    return result;
  }

  /**
   * Shuts the thread pool down, waits for running operations up to the configured timeout, then
   * shuts the AmazonS3 client down.
   */
  public void shutdown() {
    m_threadPool.shutdown();
    try {
      m_threadPool.awaitTermination(m_config.getShutdownAwaitTimeout(TimeUnit.MILLISECONDS),
          TimeUnit.MILLISECONDS);
    } catch (final InterruptedException exp) {
      Thread.currentThread().interrupt();
    }
    m_amazonS3.shutdown();
  }

  private String getKey(final String blobName) {
    return m_config.getDataDir() + "/" + blobName;
  }

  private long copyObject(final GetObjectRequest request, final OutputStream outputStream)
      throws IOException {
    try (S3Object object = m_amazonS3Wrapper.getObject(request)) {
      return ByteStreams.copy(object.getObjectContent(), outputStream);
    }
  }

  /**
   * Runs once every piece is done: a failed piece fails the whole operation with
   * PARTIAL_FAILURE, otherwise the completion runs.
   */
  private BlobStorageResultInfo completePieces(final Stopwatch timer,
      final List<? extends ListenableFuture<?>> pieces, final Callable<?> completion) {
    final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
    run(resultInfo, timer, BlobStorageResultInfo.Reason.PARTIAL_FAILURE,
        () -> Futures.getDone(Futures.allAsList(pieces)));
    if (resultInfo.getStatus() == BlobStorageResultInfo.Status.SUCCEEDED) {
      run(resultInfo, timer, BlobStorageResultInfo.Reason.EXCEPTION, completion);
    }
    return resultInfo;
  }

  private BlobStorageResultInfo runWhole(final Callable<?> operation) {
    final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
    run(resultInfo, Stopwatch.createStarted(), BlobStorageResultInfo.Reason.EXCEPTION, operation);
    return resultInfo;
  }

  /**
   * Runs the operation and sets the status, reason, cause and duration of the given result. A 404
   * from S3 fails with NOT_FOUND, any other exception with the given reason.
   *
   * @return the operation's value, or null when it failed.
   */
  private static <T> T run(final BlobStorageResultInfo resultInfo, final Stopwatch timer,
      final BlobStorageResultInfo.Reason failureReason, final Callable<T> operation) {
    T value = null;
    try {
      value = operation.call();
      resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
    } catch (final Exception exp) {
      final Throwable cause = exp instanceof ExecutionException ? exp.getCause() : exp;
      resultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
      if (cause instanceof AmazonS3Exception
          && ((AmazonS3Exception) cause).getStatusCode() == HTTP_NOT_FOUND) {
        resultInfo.setReason(BlobStorageResultInfo.Reason.NOT_FOUND);
      } else {
        resultInfo.setReason(failureReason);
        resultInfo.setCause(cause);
      }
    }
    resultInfo.setDuration(timer.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
    return value;
  }

}
