/*
 * Stands in for IBlobStorageService where an instance is required but blob storage is not
 * supported. Each storage operation, synchronous or asynchronous, throws the unchecked
 * NotImplementedException from commons-lang3 as soon as it is called, and shutdown is the only
 * method that returns normally.
 */
package com.elverel.blobstorage.s3;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.NotImplementedException;

/**
 * NullBlobStorageService basically does nothing. This class is used as a
 * placeholder when a valid IBlobStorageService instance must be provided but
 * blob storage operations are known to be unsupported.
 */
public class NullBlobStorageService implements IBlobStorageService {

  @Override
  public BlobStorageResultInfo put(final String key, final InputStream inputStream) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public BlobStorageResultInfo put(final String key, final File inputFile) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String key,
      final InputStream inputStream) {
    // The asynchronous methods also throw at call time rather than returning a failed future, so
    // callers get the exception directly and no future to wait on.
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(final String key,
      final File inputFile) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public BlobStorageResultInfo get(final String key, final OutputStream outputStream) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> getAsync(final String key,
      final OutputStream outputStream) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public BlobStorageResultInfo delete(final String key) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key) {
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  @Override
  public BlobStorageResultInfo exists(final String key) {
    // exists does not report NOT_FOUND in a result; it throws like every other operation.
    throw new NotImplementedException("NullBlobStorageService should not be used");
  }

  /**
   * Left empty so that code shutting down all of its services can include this one without getting
   * an exception.
   */
  @Override
  public void shutdown() {
  }

}
