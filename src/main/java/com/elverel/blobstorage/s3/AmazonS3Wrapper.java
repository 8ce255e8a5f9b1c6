package com.elverel.blobstorage.s3;

import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AmazonS3Wrapper class provides a wrapper around AmazonS3 with support for
 * retries. Only failed operations are retried. A failed operation is one that
 * throws an exception of type AmazonClientException, other than the
 * AbortedException of an interrupted operation.
 *
 * It calls the inner AmazonS3 object and on failure retries it for the
 * configured number of times.
 */
public class AmazonS3Wrapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmazonS3Wrapper.class);
  private AmazonS3 m_amazonS3;
  /**
   * Number of retries after the first attempt. FunctionRunner makes at most m_retryCount + 1
   * attempts, and zero or a negative value still makes exactly one.
   */
  private int m_retryCount;

  public AmazonS3Wrapper(final AmazonS3 amazonS3, final int retryCount) {
    m_amazonS3 = amazonS3;
    m_retryCount = retryCount;
  }

  /**
   * Wrapper around AmazonS3.completeMultipartUpload(CompleteMultipartUploadRequest).
   *
   * @param request The request object to complete the multipart upload.
   *
   * @return CompleteMultipartUploadResult object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  CompleteMultipartUploadResult completeMultipartUpload(
      final CompleteMultipartUploadRequest request) throws AmazonClientException {

    // Each wrapper builds a one-off FunctionRunner whose runInternal makes a single client call;
    // run() adds the retry loop, so the same request object is passed again on every attempt.
    return new FunctionRunner<CompleteMultipartUploadResult>() {
      @Override
      protected CompleteMultipartUploadResult runInternal() {

        return m_amazonS3.completeMultipartUpload(request);
      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.deleteObject(String, String).
   *
   * @param bucketName The name of bucket.
   * @param key The key of the object to be deleted.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  public void deleteObject(final String bucketName, final String key) throws AmazonClientException {
    new FunctionRunner<Void>() {
      @Override
      protected Void runInternal() {
        m_amazonS3.deleteObject(bucketName, key);
        // Void has no instance; null passes through Optional.ofNullable and comes back from run()
        // as null.
        return null;
      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.getObject(GetObjectRequest).
   *
   * @param getObjectRequest The request to get the object.
   *
   * @return S3Object object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  public S3Object getObject(final GetObjectRequest getObjectRequest) throws AmazonClientException {

    return new FunctionRunner<S3Object>() {
      @Override
      protected S3Object runInternal() {
        return m_amazonS3.getObject(getObjectRequest);
      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.getObjectMetadata(String, String).
   *
   * @param bucketName The name of bucket.
   * @param key The key of the object whose metadata needs to be fetched.
   *
   * @return ObjectMetadata object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  public ObjectMetadata getObjectMetadata(final String bucketName, final String key)
      throws AmazonClientException {

    return new FunctionRunner<ObjectMetadata>() {
      @Override
      protected ObjectMetadata runInternal() {
        return m_amazonS3.getObjectMetadata(bucketName, key);
      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.initiateMultipartUpload(InitiateMultipartUploadRequest).
   *
   * @param initiateMultipartUploadRequest The request to initiate a multi part
   * upload
   *
   * @return InitiateMultipartUploadResult object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  public InitiateMultipartUploadResult initiateMultipartUpload(
      final InitiateMultipartUploadRequest initiateMultipartUploadRequest)
      throws AmazonClientException {

    return new FunctionRunner<InitiateMultipartUploadResult>() {
      @Override
      protected InitiateMultipartUploadResult runInternal() {
        return m_amazonS3.initiateMultipartUpload(initiateMultipartUploadRequest);
      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.putObject(PutObjectRequest).
   *
   * @param putObjectRequest The request to put an object on Amazon S3.
   *
   * @return PutObjectResult object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  PutObjectResult putObject(final PutObjectRequest putObjectRequest) throws AmazonClientException {

    return new FunctionRunner<PutObjectResult>() {
      @Override
      protected PutObjectResult runInternal() {

        return m_amazonS3.putObject(putObjectRequest);

      }
    }.run();
  }

  /**
   * Wrapper around AmazonS3.uploadPart(UploadPartRequest).
   *
   * @param uploadPartRequest The request to upload a part.
   *
   * @return UploadPartResult object on success.
   *
   * @throws com.amazonaws.AmazonClientException  Amazon client exception.
   */
  UploadPartResult uploadPart(final UploadPartRequest uploadPartRequest)
      throws AmazonClientException {

    return new FunctionRunner<UploadPartResult>() {
      @Override
      protected UploadPartResult runInternal() {
        return m_amazonS3.uploadPart(uploadPartRequest);
      }
    }.run();
  }

  /**
   * FunctionRunner defines a generic mechanism to run any function with support
   * for retry. It itself is abstract and the user still needs to implement the
   * {@link FunctionRunner#runInternal()} method. The {@link FunctionRunner#runInternal()}
   * method contains operation to be executed. On failure, an operation is
   * retried only if an exception of type AmazonClientException occurs, other than
   * AbortedException.
   *
   * @param <T> object type returned by the operation.
   */
  private abstract class FunctionRunner<T> {

    /**
     * Run method executes {@link FunctionRunner#runInternal()} method. It catches
     * the exception thrown and re-throws it after the configured number of
     * retries.
     *
     * @return the object type returned by {@link FunctionRunner#runInternal()}
     * method.
     *
     * @throws AmazonClientException any Amazon client exception.
     */
    public T run() throws AmazonClientException {
      Optional<AmazonClientException> rethrowException = Optional.empty();
      Optional<T> returnValue = Optional.empty();
      // Counts attempts made, starting at 0. With m_retryCount = 2 the loop runs at most three
      // times and logs tries 0, 1 and 2.
      int retryCount = 0;
      do {
        try {
          // ofNullable lets operations that return null, such as deleteObject, finish without an
          // exception.
          returnValue = Optional.ofNullable(runInternal());
          // A success after failed tries drops the failure, so it is not rethrown below.
          rethrowException = Optional.empty();
          // The break still passes through the finally block, so retryCount is incremented on
          // success as well.
          break;
        } catch (final AbortedException exp) {
          // The thread was interrupted, for example when a timed out operation was cancelled, so
          // the operation is not tried again.
          throw exp;
        } catch (final AmazonClientException exp) {
          // Only AmazonClientException is caught here; any other exception leaves run() at once,
          // without a retry.
          LOGGER.warn(String.format("S3 operation failed on try: %d", retryCount));
          rethrowException = Optional.of(exp);
        } finally {
          // Incrementing in finally makes every attempt, failed or not, count once against the
          // limit in the while condition.
          ++retryCount;
        }
      } while (retryCount <= m_retryCount);

      if (rethrowException.isPresent()) {
        LOGGER.error(
            String.format("S3 operation failed on all attempts. Number of tries: %d",
                retryCount));
        throw rethrowException.get();
      }

      // This is null when runInternal returned null.
      return returnValue.orElse(null);
    }

    /**
     * Implementations should make one attempt only, since run() already repeats the call up to
     * m_retryCount more times.
     */
    protected abstract T runInternal() throws AmazonClientException;

  }

}
