/*
 * Runs S3BasedBlobStorageService end to end against an in-memory jclouds blob store, which S3Proxy
 * serves over the S3 protocol on a free local port. One service is built before all tests and
 * shared by them, so each test uses its own blob names. Results are checked by status and reason,
 * and the multipart test also reads the stored blob's ETag straight from the blob store.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.elverel.blobstorage.s3.BlobStorageResultInfo.Reason;
import com.elverel.blobstorage.s3.BlobStorageResultInfo.Status;
import com.vallalor.core.config.PropertiesAppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class S3BasedBlobStorageServiceTest {

  private static BlobStore s_blobStore;
  private static S3Proxy s_s3Proxy;
  private static IBlobStorageService s_service;

  @BeforeAll
  static void startS3Proxy() throws Exception {
    s_blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class)
        .getBlobStore();
    // The container is "blobs" because the config lowercases the "Blobs" bucket name from the
    // shared settings.
    s_blobStore.createContainerInLocation(null, "blobs");
    // Port 0 lets the proxy pick a free port. The access and secret pair matches the shared
    // settings, so the client's signed requests are accepted.
    s_s3Proxy = S3Proxy.builder()
        .blobStore(s_blobStore)
        .endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
        .build();
    s_s3Proxy.start();
    // Waits for the STARTED state before the port is read and handed to the service.
    while (!"STARTED".equals(s_s3Proxy.getState())) {
      Thread.sleep(10);
    }
    s_service = service(s_s3Proxy.getPort());
  }

  @AfterAll
  static void stopS3Proxy() throws Exception {
    s_service.shutdown();
    s_s3Proxy.stop();
  }

  private static IBlobStorageService service(final int port) {
    final Properties settings = S3BlobStorageServiceConfigTest.settings();
    settings.setProperty("blobstorage.s3.end_point", "127.0.0.1:" + port);
    // One retry, so a retried stream upload would show up in streamThatFailsOnceIsNotStoredCut.
    settings.setProperty("blobstorage.s3.retry_count_for_failed_ops", "1");
    final IS3StorageConfig config =
        new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings));
    return new S3BasedBlobStorageService(new S3Client(config), config);
  }

  @Test
  void putStreamThenGetAndExists() {
    final byte[] data = "some blob data".getBytes();
    assertEquals(Status.SUCCEEDED, s_service.put("small", new ByteArrayInputStream(data))
        .getStatus());

    final ByteArrayOutputStream fetched = new ByteArrayOutputStream();
    assertEquals(Status.SUCCEEDED, s_service.get("small", fetched).getStatus());
    assertArrayEquals(data, fetched.toByteArray());
    assertEquals(Status.SUCCEEDED, s_service.exists("small").getStatus());
  }

  @Test
  void streamThatFailsOnceIsNotStoredCut() {
    final byte[] data = "some blob data".getBytes();
    final InputStream failsOnce = new FilterInputStream(new ByteArrayInputStream(data)) {
      private boolean m_failed;

      @Override
      public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        // The first read gives one byte and the second fails; later reads go on from there.
        if (in.available() < data.length && !m_failed) {
          m_failed = true;
          throw new IOException("read failed once");
        }
        return super.read(buffer, offset, 1);
      }
    };

    // The stream upload is not retried, so the put fails rather than storing the 13 bytes left
    // after the failed read, and exists then finds nothing.
    assertEquals(Status.FAILED, s_service.put("fails-once", failsOnce).getStatus());
    assertEquals(Reason.NOT_FOUND, s_service.exists("fails-once").getReason());
  }

  @Test
  void largeFileGoesUpInPartsAndComesBackWhole(@TempDir final Path dir) throws Exception {
    // Just past one 5 MB piece of the shared settings, so the upload takes two parts, as the ETag
    // check below expects.
    final byte[] data = new byte[5 * 1024 * 1024 + 1000];
    new Random(1).nextBytes(data);
    final File file = dir.resolve("large").toFile();
    Files.write(file.toPath(), data);

    assertEquals(Status.SUCCEEDED, s_service.put("large", file).getStatus());
    // A multipart upload gives an ETag that ends in the number of its parts.
    assertTrue(s_blobStore.blobMetadata("blobs", "data/large").getETag().endsWith("-2\""));

    final ByteArrayOutputStream fetched = new ByteArrayOutputStream();
    assertEquals(Status.SUCCEEDED, s_service.get("large", fetched).getStatus());
    // Every byte is compared, so pieces joined in the wrong order would fail here.
    assertArrayEquals(data, fetched.toByteArray());
  }

  @Test
  void neverStoredIsNotFound() {
    final BlobStorageResultInfo exists = s_service.exists("never-stored");
    assertEquals(Status.FAILED, exists.getStatus());
    // S3 answers the missing key with 404, which S3Client.run maps to NOT_FOUND rather than
    // EXCEPTION, with no cause set.
    assertEquals(Reason.NOT_FOUND, exists.getReason());

    final BlobStorageResultInfo get = s_service.get("never-stored", new ByteArrayOutputStream());
    assertEquals(Status.FAILED, get.getStatus());
    assertEquals(Reason.NOT_FOUND, get.getReason());
  }

  @Test
  void deletedIsNotFound() {
    s_service.put("deleted", new ByteArrayInputStream(new byte[] {1, 2, 3}));

    assertEquals(Status.SUCCEEDED, s_service.delete("deleted").getStatus());
    // The object is gone after the delete, so the look-up gets a 404 and NOT_FOUND.
    assertEquals(Reason.NOT_FOUND, s_service.exists("deleted").getReason());
  }

  @Test
  void delegateReturnsAndLogsResult() {
    final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    ((Logger) LoggerFactory.getLogger(BlobStorageServiceDelegate.class)).addAppender(appender);

    final BlobStorageResultInfo result =
        new BlobStorageServiceDelegate(s_service).exists("never-logged");

    assertEquals(Reason.NOT_FOUND, result.getReason());
    // One log line per call, holding type, key, status, reason and the same duration in
    // microseconds that the returned result carries.
    assertEquals(1, appender.list.size());
    assertTrue(appender.list.get(0).getFormattedMessage()
        .contains("type=exists key=never-logged status=FAILED reason=NOT_FOUND duration (micro sec)="
            + result.getDuration(TimeUnit.MICROSECONDS)));
  }

  @Test
  void failedTransferGivesException() throws Exception {
    final int closedPort;
    // Binding port 0 and closing the socket at once gives a port with nothing listening, so the
    // connection fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    final IBlobStorageService service = service(closedPort);

    final BlobStorageResultInfo result =
        service.put("unreachable", new ByteArrayInputStream(new byte[] {1}));
    // This service has its own client and thread pool, so it is shut down here rather than in
    // stopS3Proxy.
    service.shutdown();

    assertEquals(Status.FAILED, result.getStatus());
    // No HTTP answer came back, so there is no 404; the failure is EXCEPTION and the cause is
    // kept.
    assertEquals(Reason.EXCEPTION, result.getReason());
    assertNotNull(result.getCause());
  }

}
