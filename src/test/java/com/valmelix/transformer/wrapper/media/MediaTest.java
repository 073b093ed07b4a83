package com.valmelix.transformer.wrapper.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import com.valmelix.locksmith.tunnel.TunnelFixture;
import com.valmelix.locksmith.tunnel.TunnelManager;
import com.valmelix.sentry.SentryGateway;
import com.valmelix.testing.GrantedLicence;
import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;
import com.valmelix.transformer.wrapper.FPFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Application app;
    private File file;
    /**
     * Byte i holds (i * 7) truncated to a byte, for example i = 100 gives 700 - 512 = 188, so a
     * range read from the wrong offset yields different bytes and fails the array comparison.
     */
    private final byte[] content = new byte[10000];

    @Before
    public void setUp() throws IOException {
        // The Application returned by GrantedLicence.grant() supplies the files and cache
        // directories every test uses.
        app = GrantedLicence.grant();
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        file = new File(app.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), content);
        // Gives the shadow player an empty MediaInfo for any source, so whatever source the
        // wrappers set is accepted without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // The static field outlives a test, so the samsung value set by the first test is put back
        // here.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        GrantedLicence.reset();
    }

    /**
     * Only builds the connection; the request is sent when the caller asks for the response code
     * or the input stream, and range is sent unchanged as the Range header.
     */
    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    /**
     * Reads the private dataSource field of the shadow's DataSource; the tests expect
     * "MediaDataSource" for a MediaDataSource source and the URL string for a URL source.
     */
    private static String source(MediaPlayer player) {
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /**
     * Reads the whole body and closes the stream; a refused or dropped connection surfaces here as
     * IOException.
     */
    private static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void playerGetsTheSourceOrTheLoopbackUrlServingTheFile() throws Exception {
        MediaPlayer player = new MediaPlayer();
        // Given a plain path with the default manufacturer, the wrapper hands the player a
        // MediaDataSource rather than a URL.
        MediaWrappers.setPlayerSource(player, file.getPath());
        assertEquals("MediaDataSource", source(player));
        MediaWrappers.releasePlayer(player);

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        player = new MediaPlayer();
        MediaWrappers.setPlayerSource(player, "file://" + file.getPath());
        String url = source(player);
        assertTrue(url, url.startsWith("http://localhost:"));
        assertArrayEquals(content, body(get(url, null)));
        MediaWrappers.releasePlayer(player);
    }

    @Test
    public void rangeServerAnswersFullAndPartialRequestsAndRestartsCleanly() throws Exception {
        Object consumer = new Object();
        // The bridge is a single shared instance; register ties the path to the consumer object
        // and returns an entry with the URL that serves it.
        DataSourceHttpBridge bridge = DataSourceHttpBridge.getInstance();
        String url = bridge.register(file.getPath(), consumer).getUri();

        HttpURLConnection c = get(url, null);
        // Without a Range header the server answers 200 with all 10000 bytes.
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(content, body(c));

        // Range bounds are inclusive: 100-199 is 100 bytes, matching copyOfRange(100, 200), whose
        // end is exclusive.
        c = get(url, "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/10000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), body(c));

        // An open-ended range runs to the last byte, so 9990- yields bytes 9990 to 9999, ten
        // bytes, against a total of 10000.
        c = get(url, "bytes=9990-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 9990-9999/10000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 9990, 10000), body(c));

        // Replaces the 32-hex-digit token path segment with zeros; the server closes such a
        // connection without a status line, which HttpURLConnection reports as IOException.
        String unknown = url.replaceAll("/[0-9a-f]{32}/", "/00000000000000000000000000000000/");
        try {
            get(unknown, null).getResponseCode();
            fail("an unknown token is answered");
        } catch (IOException expected) {
            // the connection is closed without an answer
        }

        // Three cycles: unregistering the only consumer stops the server, and registering again
        // starts a new one whose fresh URL serves the file.
        for (int i = 0; i < 3; i++) {
            bridge.unregister(consumer);
            try {
                get(url, null).getResponseCode();
                fail("the server outlives its last consumer");
            } catch (IOException expected) {
                // shut down
            }
            url = bridge.register(file.getPath(), consumer).getUri();
            assertArrayEquals(content, body(get(url, null)));
        }
        // a register right after the release: the earlier run's accept thread still ends
        for (int i = 0; i < 20; i++) {
            bridge.unregister(consumer);
            bridge.register(file.getPath(), consumer);
        }
        bridge.unregister(consumer);
        // The pause gives ended accept threads time to exit before every live thread's stack is
        // searched for HttpServer frames.
        Thread.sleep(300);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                assertFalse("an accept thread outlived its run", e.getClassName().startsWith(HttpServer.class.getName()));
            }
        }
    }

    @Test
    public void descriptorWrappedDescriptorAndUriSourcesReachTheConsumers() throws Exception {
        MediaPlayer player = new MediaPlayer();
        try (FileInputStream in = new FileInputStream(file)) {
            // The stream is closed when the try block ends, right after the wrapper has taken the
            // descriptor.
            MediaWrappers.setPlayerFileDescriptor(player, in.getFD());
        }
        assertEquals("MediaDataSource", source(player));
        MediaWrappers.releasePlayer(player);

        // EncryptedRandomAccessFile opens the plain test file read-only here, and its
        // FPFileDescriptor is served through the bridge.
        EncryptedRandomAccessFile raf = new EncryptedRandomAccessFile(file.getPath(), "r");
        FPFileDescriptor fd = raf.getFD();
        MediaExtractor extractor = new MediaExtractor();
        Object[] seen = new Object[1];
        // The one-element array only serves as a consumer key; unregistering it below releases
        // this entry before the extractor uses the descriptor.
        DataSourceHttpBridge.BridgeEntry entry = DataSourceHttpBridge.getInstance().register(fd, seen);
        assertArrayEquals(content, body(get(entry.getUri(), null)));
        DataSourceHttpBridge.getInstance().unregister(seen);
        // No assertion follows; the extractor calls pass as long as they do not throw.
        MediaWrappers.setExtractorSource(extractor, fd);
        MediaWrappers.releaseExtractor(extractor);

        Uri uri = Uri.fromFile(file);
        // The Uri form of register also takes a Context, and its URL serves the same bytes.
        entry = DataSourceHttpBridge.getInstance().register(app, uri, seen);
        assertArrayEquals(content, body(get(entry.getUri(), null)));
        DataSourceHttpBridge.getInstance().unregister(seen);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaWrappers.setRetrieverUri(retriever, app, uri);
        MediaWrappers.releaseRetriever(retriever);
    }

    @Test
    public void tunnelledUrlIsServedThroughTheBridge() throws Exception {
        SentryGateway gateway = TunnelFixture.gateway();
        // The fixture gateway and a policy with its server certificate, loaded by refreshConfig,
        // make the local origin URL count as tunnelled.
        TunnelFixture.policy(gateway, gateway.serverCert);
        TunnelManager.refreshConfig();
        String page = "http://localhost:" + TunnelFixture.originPort() + "/movie";
        assertTrue(TunnelManager.isTunneledUrl(page));
        Object consumer = new Object();
        // A tunnelled URL is registered with null as its second argument, and the bridge URL
        // returns the origin's body for the /movie path.
        String url = DataSourceHttpBridge.getInstance().register(page, null, consumer).getUri();
        try {
            assertEquals("page /movie", new String(body(get(url, null)), StandardCharsets.UTF_8));
            DataSourceHttpBridge.getInstance().unregister(consumer);
            // For a path the origin does not serve, the failed read makes the bridge close the
            // connection, so the player sees IOException and no status.
            url = DataSourceHttpBridge.getInstance().register(page.replace("movie", "missing"), null, consumer).getUri();
            try {
                get(url, null).getResponseCode();
                fail("an origin's error status reaches the player as an answer");
            } catch (IOException expected) {
                // the read fails and the connection is closed without an answer
            }
        } finally {
            DataSourceHttpBridge.getInstance().unregister(consumer);
            // Clears the tunnel configuration so later tests do not see the tunnelling policy.
            ReflectionHelpers.setStaticField(TunnelManager.class, "config", null);
        }
    }

    /** Records through the wrappers; the shadow recorder writes nothing, so the test plays it. */
    private void record(MediaRecorder recorder) throws IOException {
        // The wrappers have already pointed the recorder at a temporary file under the cache
        // directory instead of its destination.
        String temporary = shadowOf(recorder).getOutputPath();
        assertTrue(temporary.startsWith(app.getCacheDir().getPath()));
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.prepare();
        MediaWrappers.startRecorder(recorder);
        // The shadow recorder writes nothing, so the test writes the content into the temporary
        // file between start and stop.
        Files.write(new File(temporary).toPath(), content);
        MediaWrappers.stopRecorder(recorder);
        MediaWrappers.releaseRecorder(recorder);
        // Stop and release must have moved the temporary file away.
        assertFalse(new File(temporary).exists());
    }

    /**
     * Audio source, then output format, follows the order Android's MediaRecorder requires before
     * an output file or encoder is set.
     */
    private static MediaRecorder recorder() {
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        return recorder;
    }

    @Test
    public void recordingIsMovedIntoTheProtectedDestinationOnStop() throws Exception {
        File dest = new File(app.getFilesDir(), "voice.m4a");
        MediaRecorder recorder = recorder();
        // The destination is an encrypted file opened read-write; reading it back through
        // EncryptedRandomAccessFile must return the recorded bytes.
        MediaWrappers.setRecorderWrapped(recorder, new EncryptedRandomAccessFile(dest.getPath(), "rw").getFD());
        record(recorder);
        EncryptedRandomAccessFile in = new EncryptedRandomAccessFile(dest.getPath(), "r");
        byte[] read = new byte[content.length];
        in.readFully(read);
        assertArrayEquals(content, read);
        in.close();

        File byPath = new File(app.getFilesDir(), "voice2.m4a");
        recorder = recorder();
        // A plain path destination ends up holding the raw recorded bytes.
        MediaWrappers.setRecorderOutput(recorder, byPath.getPath());
        record(recorder);
        assertArrayEquals(content, Files.readAllBytes(byPath.toPath()));

        // a write-only descriptor, still the caller's after the recorder's release
        File byFd = new File(app.getFilesDir(), "voice3.m4a");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(byFd)) {
            recorder = recorder();
            MediaWrappers.setRecorderFileDescriptor(recorder, out.getFD());
            record(recorder);
            assertTrue(out.getFD().valid());
        }
        // The descriptor's file is read only after the stream closes, and must hold the recording.
        assertArrayEquals(content, Files.readAllBytes(byFd.toPath()));
    }
}
