package com.elverel.blobstorage.s3;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IBlobStorageService defines a interface for basic blob storage operations.
 */
public interface IBlobStorageService {

  /**
   * Adds a blob to the blob storage service. If a blob with name already exists
   * it is
   * simply over-written.
   *
   * This method blocks until the blob with the given data is completely stored
   * in the blob
   * storage. If errors encountered while storing the data then the client has
   * to take care of
   * retrying and cleaning the data as such.
   *
   * This is a synchronous operation.
   *
   * NOTE: The implementation of the put may close the supplied inputStream upon
   * completion.
   *
   * @param inputStream the data to be stored in blob storage.
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   *
   * @return BlobStorageResultInfo contains information regarding this
   * operation.
   */
  BlobStorageResultInfo put(
      final String blobName,
      final InputStream inputStream
  );

  /**
   * Adds the supplied file to the blob storage using the provided blob name.
   * If the blobname already exists at the end of this method the supplied file
   * will be the version of our record.
   *
   * This method blocks until the blob with the given data is completely stored
   * in the blob
   * storage. If errors encountered while storing the data then the client has
   * to take care of
   * retrying and cleaning the data as such.
   *
   * This is a synchronous operation.
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   * @param inputFile the data to be stored in blob storage.
   *
   * @return BlobStorageResultInfo contains information regarding this
   * operation.
   */
  BlobStorageResultInfo put(
      final String blobName,
      final File inputFile
  );

  /**
   * Adds a blob to the blob storage service. If a blob with name already exists
   * it is simply over-written.
   *
   * This method is asynchronous. Once the blob is stored in blob storage then
   * the ListenableFuture
   * will return the result of this operation. If the future returns as
   * SUCCEEDED then the data is
   * guaranteed to be stored in blob storage. Else the caller has to either
   * delete the data or
   * overwrite the same with new data and execute this operation again.
   *
   * NOTE: The implementation of the put method may close the supplied
   * inputStream upon completion
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   * @param inputStream the data to be stored in blob storage.
   *
   * @return ListenableFuture to get BlobStorageResultInfo for this operation.
   */
  ListenableFuture<BlobStorageResultInfo> putAsync(
      final String blobName,
      final InputStream inputStream
  );

  /**
   * Adds a blob to the blob storage service. If a blob with name already exists
   * it is simply over-written.
   *
   * This method is asynchronous. Once the blob is stored in blob storage then
   * the ListenableFuture
   * will return the result of this operation. If the future returns as
   * SUCCEEDED then the data is
   * guaranteed to be stored in blob storage. Else the caller has to either
   * delete the data or
   * overwrite the same with new data and execute this operation again.
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   * @param inputFile the file to store into blob storage under the given name.
   *
   * @return ListenableFuture to get BlobStorageResultInfo for this operation.
   */
  ListenableFuture<BlobStorageResultInfo> putAsync(
      final String blobName,
      final File inputFile
  );

  /**
   * Gets a blob from blob storage for supplied key.
   *
   * This method blocks until the object is retrieved from the Blob storage
   * server.
   *
   * This is a synchronous operation.
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   * @param outputStream the stream to write the data.
   *
   * @return BlobStorageResultInfo contains information regarding this operation
   */
  BlobStorageResultInfo get(
      final String blobName,
      final OutputStream outputStream
  );

  /**
   * Gets a blob from blob storage for supplied key.
   *
   * This method is asynchronous. Once the blob is retrieved from blob storage
   * then the ListenableFuture
   * will return the result of this operation. If the future returns as
   * SUCCEEDED then the data is
   * guaranteed to be written to the outputStream.
   *
   * @param blobName name of the blob used as the key for accessing it in blob
   * storage.
   * @param outputStream the stream to write the data.
   *
   * @return ListenableFuture to get BlobStorageResultInfo for this operation.
   */
  ListenableFuture<BlobStorageResultInfo> getAsync(
      final String blobName,
      final OutputStream outputStream
  );

  /**
   * Deletes a blob from blob storage for supplied key.
   *
   * This method blocks until the object is deleted from the Blob storage
   * server.
   *
   * This is a synchronous operation.
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   *
   * @return BlobStorageResultInfo contains information regarding this operation
   */
  BlobStorageResultInfo delete(
      final String blobName
  );

  /**
   * Deletes a blob from blob storage for supplied key.
   *
   * This method is asynchronous. Once the blob is deleted from blob storage
   * then the ListenableFuture
   * will return the result of this operation.
   *
   * @param blobName name of the blob used as the key for accessing it in blob
   * storage.
   *
   * @return ListenableFuture to get BlobStorageResultInfo for this operation.
   */
  ListenableFuture<BlobStorageResultInfo> deleteAsync(
      final String blobName
  );

  /**
   * Checks whether the a blob with supplied key exists in blob storage.
   *
   * This method blocks until the check is executed.
   *
   * This is a synchronous operation.
   *
   * @param blobName name of the blob used as the key for storing it in blob
   * storage.
   *
   * @return BlobStorageResultInfo contains information regarding this operation
   */
  BlobStorageResultInfo exists(
      final String blobName
  );

  /**
   * Shuts down the service.
   */
  void shutdown();

}
