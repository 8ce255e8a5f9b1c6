/*
 * Wires the storage stack from example/example.properties. The settings feed one
 * S3BlobStorageServiceConfig, which both S3Client and S3BasedBlobStorageService read.
 * BlobStorageServiceDelegate wraps the service so that each call's result is also logged. Every
 * result is then printed, and the shared service is shut down after the last path.
 */
package com.elverel.blobstorage.s3.example;

import com.elverel.blobstorage.s3.BlobStorageResultInfo;
import com.elverel.blobstorage.s3.BlobStorageServiceDelegate;
import com.elverel.blobstorage.s3.IBlobStorageService;
import com.elverel.blobstorage.s3.IS3StorageConfig;
import com.elverel.blobstorage.s3.S3BasedBlobStorageService;
import com.elverel.blobstorage.s3.S3BlobStorageServiceConfig;
import com.elverel.blobstorage.s3.S3Client;
import com.vallalor.core.config.PropertiesAppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Puts each file named on the command line, checks it exists, gets it into "name.fetched" beside
 * it, deletes it and checks again, with the settings of example/example.properties.
 */
public final class BlobStorageExample {

  public static void main(final String[] args) throws IOException {
    final Properties settings = new Properties();
    // The path is relative to the working directory, so the program has to run from the folder
    // that holds example/.
    try (Reader reader = Files.newBufferedReader(Path.of("example/example.properties"))) {
      settings.load(reader);
    }
    final IS3StorageConfig config =
        new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings));
    final IBlobStorageService service =
        new BlobStorageServiceDelegate(new S3BasedBlobStorageService(new S3Client(config), config));

    for (final String path : args) {
      final File file = new File(path);
      // Only the last name part becomes the blob name, so dir1/a.txt and dir2/a.txt both map to
      // the blob "a.txt".
      final String blobName = file.getName();
      print("put", path, service.put(blobName, file));
      print("exists", path, service.exists(blobName));
      // The try block closes the fetched copy before the delete runs.
      try (OutputStream fetched = new FileOutputStream(path + ".fetched")) {
        print("get", path, service.get(blobName, fetched));
      }
      print("delete", path, service.delete(blobName));
      print("exists", path, service.exists(blobName));
    }
    service.shutdown();
  }

  private static void print(final String operation, final String path,
      final BlobStorageResultInfo result) {
    // Prints, for example, "put a.txt: SUCCEEDED", or "exists a.txt: FAILED NOT_FOUND" when a
    // reason is set.
    System.out.println(operation + " " + path + ": " + result.getStatus()
        + (result.getReason() == null ? "" : " " + result.getReason()));
  }

}
