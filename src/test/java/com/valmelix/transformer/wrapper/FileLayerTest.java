/*
 * Robolectric tests that drive the wrapped file layer from its public entry points down to the
 * host files. They cover StaticWrappers streams, EncryptedRandomAccessFile and its FPFileChannel,
 * buffer wrappers and mapped views, socket and datagram wrappers, and the FPFile jail. They also
 * cover parcel descriptors, XML, jar and StatFs adapters, and NativeProcess, and underneath them
 * the EncryptedFile block store and the ChannelRegistry page cache. setUp grants a licence before
 * any file is opened and tearDown resets it. Most checks read data back through a second path: a
 * fresh stream, the raw native read, a positional channel read or the host file itself.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.KeyManager;
import com.valmelix.testing.GrantedLicence;
import com.valmelix.transformer.wrapper.buffer.ByteBufferWrapper;
import com.valmelix.transformer.wrapper.buffer.CharBufferWrapper;
import com.valmelix.transformer.wrapper.buffer.DatagramChannelWrapper;
import com.valmelix.transformer.wrapper.buffer.IntBufferView;
import com.valmelix.transformer.wrapper.buffer.MappedFileBuffer;
import com.valmelix.transformer.wrapper.buffer.NetSocketChannel;
import com.valmelix.transformer.wrapper.buffer.ReadableChannel2;
import com.valmelix.transformer.wrapper.buffer.WritableChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wrapped file layer, as the app's files reach it with the build's flags (USE_VFS). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLayerTest {
    /**
     * Set by setUp from the granted licence; the wrapper calls below receive it as their Context.
     */
    private Application app;
    /**
     * The app's files directory, which is the root of the FPFile jail used in these tests.
     */
    private File files;

    @Before
    public void setUp() {
        // The licence must be granted before any wrapper opens a file, so this runs first in every
        // test.
        app = GrantedLicence.grant();
        files = app.getFilesDir();
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /**
     * Reads until read returns -1 and then closes the stream, so each caller passes in a stream it
     * will not use again.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Fills a deterministic pattern whose values wrap modulo 256 through the byte cast. For
     * example, with seed 1, index 2 gives 2*31+1 = 63.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    @Test
    public void appFileWrittenAndAppendedReadsBack() throws Exception {
        // 10000 bytes span many passes of readAll's 1000-byte buffer.
        byte[] first = bytes(10000, 1);
        OutputStream out = StaticWrappers.openFileOutput(app, "notes.bin", Context.MODE_PRIVATE);
        out.write(first);
        out.close();
        // MODE_APPEND adds 4 bytes after the first 10000, so the file holds 10004 bytes.
        out = StaticWrappers.openFileOutput(app, "notes.bin", Context.MODE_APPEND);
        out.write("tail".getBytes(StandardCharsets.UTF_8));
        out.close();

        byte[] back = readAll(StaticWrappers.openFileInput(app, "notes.bin"));
        assertEquals(10004, back.length);
        assertArrayEquals(first, Arrays.copyOf(back, 10000));
        assertEquals("tail", new String(back, 10000, 4, StandardCharsets.UTF_8));
        // FPFile.length reports the length the app wrote, 10004, and a second reader built on the
        // same FPFile must see identical bytes.
        FPFile f = new FPFile(new File(files, "notes.bin"));
        assertEquals(10004, f.length());
        assertArrayEquals(back, readAll(new FPFileInputStream(f)));
        // Under the VFS the host file holds what the app wrote, as the native layer reads it.
        assertArrayEquals(back, JNIUtils.rawRead(f.getFile().getPath()));

        // Without append the file starts afresh.
        out = new RandomFileOutputStream(f);
        // Without append, the stream truncates the file first, so writing one byte leaves a length
        // of 1.
        out.write(7);
        out.close();
        assertEquals(1, f.length());
    }

    @Test
    public void randomAccessTypedReadsWritesLinesAndLength() throws Exception {
        FPFile f = new FPFile(files.getPath() + "/raf.dat");
        EncryptedRandomAccessFile raf = new EncryptedRandomAccessFile(f, "rw");
        // The expected layout is: writeInt takes 4 bytes and writeDouble takes 8. writeUTF takes a
        // 2-byte length plus 6 bytes, because "é" needs 2 bytes. writeBytes keeps the low byte of
        // each of its 15 chars. That makes end 35.
        raf.writeInt(0x12345678);
        raf.writeDouble(2.5);
        raf.writeUTF("h\u00e9llo");
        raf.writeBytes("one\r\ntwo\rthree\n");
        long end = raf.getFilePointer();
        raf.seek(0);
        assertEquals(0x12345678, raf.readInt());
        assertEquals(2.5, raf.readDouble(), 0);
        assertEquals("h\u00e9llo", raf.readUTF());
        // readLine accepts "\r\n", a lone "\r" and a lone "\n" as terminators, and returns null
        // once the data is used up.
        assertEquals("one", raf.readLine());
        assertEquals("two", raf.readLine());
        assertEquals("three", raf.readLine());
        assertNull(raf.readLine());
        assertEquals(-1, raf.read());

        // skipBytes counts what it skipped and stops at the end.
        raf.seek(end - 3);
        // From 32 only 3 bytes remain, so skipping 10 reports 3 and stops at 35.
        assertEquals(3, raf.skipBytes(10));
        assertEquals(end, raf.getFilePointer());
        raf.seek(2);
        // The long overload moves the pointer from 2 to 7.
        assertEquals(5L, raf.skipBytes(5L));
        assertEquals(7, raf.getFilePointer());

        // Shrinking to 4 also pulls the pointer back from 7 to 4.
        raf.setLength(4);
        assertEquals(4, raf.length());
        assertEquals(4, raf.getFilePointer());
        raf.close();
        assertEquals(4, f.length());
        try {
            // Any read after close must fail with an IOException.
            raf.read();
            fail();
        } catch (IOException expected) {
        }

        // A file opened in mode "r" refuses writes with an IOException.
        try (EncryptedRandomAccessFile ro = new EncryptedRandomAccessFile(f.getPath(), "r")) {
            ro.write(1);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void channelsReadWriteTransferTruncateAndLock() throws Exception {
        FPFile f = new FPFile(new File(files, "chan.dat"));
        EncryptedRandomAccessFile raf = new EncryptedRandomAccessFile(f, "rw");
        FPFileChannel ch = raf.getChannel();
        ch.write(ByteBuffer.wrap("abcdef".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(6, ch.position());
        // Positional writes and reads leave the position alone.
        assertEquals(2, ch.write(ByteBufferWrapper.wrap("XY".getBytes(StandardCharsets.US_ASCII)), 1));
        ByteBufferWrapper one = ByteBufferWrapper.allocate(3);
        assertEquals(3, ch.read(one, 0));
        assertEquals("aXY", new String(one.array(), StandardCharsets.US_ASCII));
        assertEquals(6, ch.position());

        // Gather, then scatter; at the end the scatter read says -1 once, not -1 per buffer.
        ByteBufferWrapper[] src = {ByteBufferWrapper.wrap(new byte[] {'1', '2'}), ByteBufferWrapper.wrap(new byte[] {'3'})};
        // The gather write appends "123" at position 6, giving "aXYdef123" with the position at 9.
        assertEquals(3, ch.write(src));
        ch.position(4);
        ByteBufferWrapper[] dst = {ByteBufferWrapper.allocate(3), ByteBufferWrapper.allocate(10)};
        // Reading from 4 yields "ef123", 5 bytes: the first buffer fills with "ef1" and the second
        // receives "23".
        assertEquals(5, ch.read(dst));
        assertEquals("ef1", new String(dst[0].array(), StandardCharsets.US_ASCII));
        // At position 9, the end of the file, the scatter read returns -1 once for the whole
        // array.
        assertEquals(-1, ch.read(new ByteBufferWrapper[] {ByteBufferWrapper.allocate(2), ByteBufferWrapper.allocate(2)}));

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Starting at 5 with a count of 100, only "f123" remains, so 4 bytes move.
        assertEquals(4, ch.transferTo(5, 100, Channels.newChannel(sink)));
        assertEquals("f123", sink.toString("US-ASCII"));
        // A start of 50 lies past the 9-byte size, so nothing is transferred.
        assertEquals(0, ch.transferTo(50, 10, Channels.newChannel(sink)));
        // This appends "zzz" at 9, giving 12 bytes: "aXYdef123zzz".
        assertEquals(3, ch.transferFrom(Channels.newChannel(new java.io.ByteArrayInputStream("zzz".getBytes())), 9, 3));
        assertEquals(12, ch.size());
        // The position was 9 after the scatter reads. Truncating to 5 keeps "aXYde" and moves the
        // position to 5.
        ch.truncate(5);
        assertEquals(5, ch.size());
        assertEquals(5, ch.position());
        // A size past the end leaves the file; only a position past it moves back.
        ch.position(9);
        ch.truncate(40);
        assertEquals(5, ch.size());
        assertEquals(9, ch.position());
        ch.truncate(7);
        assertEquals(5, ch.size());
        assertEquals(7, ch.position());

        // A descriptor's channel copies only the bytes read into the caller's array.
        try (java.io.FileInputStream in = new java.io.FileInputStream(f.getFile());
             EncryptedRandomAccessFile byFd = new EncryptedRandomAccessFile(in.getFD(), true, false)) {
            byte[] b = "xxxxxxxxxx".getBytes(StandardCharsets.US_ASCII);
            assertEquals(5, byFd.read(b, 0, 10));
            assertEquals("aXYdexxxxx", new String(b, StandardCharsets.US_ASCII));
            // At the end, read returns -1 and leaves the array untouched.
            assertEquals(-1, byFd.read(b, 0, 10));
            assertEquals("aXYdexxxxx", new String(b, StandardCharsets.US_ASCII));
        }

        // lock() takes an exclusive lock over the file; release makes the lock invalid.
        WrapperFileLock lock = ch.lock();
        assertFalse(lock.isShared());
        assertTrue(lock.isValid());
        lock.release();
        assertFalse(lock.isValid());
        ch.close();
        assertFalse(ch.isOpen());
        try {
            // After close, size must throw ClosedChannelException rather than return a stale
            // value.
            ch.size();
            fail();
        } catch (ClosedChannelException expected) {
        }

        // An input stream's channel is read-only. A shared lock is allowed, and its 10-byte range
        // may exceed the 5-byte file, but an exclusive lock or a write throws
        // NonWritableChannelException.
        FPFileChannel ro = new FPFileInputStream(f).getChannel();
        WrapperFileLock shared = ro.tryLock(0, 10, true);
        assertTrue(shared.isShared());
        assertEquals(10, shared.size());
        shared.close();
        try {
            ro.lock();
            fail();
        } catch (NonWritableChannelException expected) {
        }
        try {
            ro.write(ByteBuffer.allocate(1));
            fail();
        } catch (NonWritableChannelException expected) {
        }
        ro.close();
    }

    /** Lets another thread seek ch to 0 once and waits a while for it; a held channel keeps it waiting. */
    private static void seekMeanwhile(FPFileChannel ch, Thread[] other) {
        // Only the first callback in each round starts the seeking thread; the test clears
        // other[0] before the next round.
        if (other[0] != null) {
            return;
        }
        other[0] = new Thread(() -> {
            try {
                ch.position(0);
            } catch (IOException e) {
                // Runnable cannot throw checked exceptions, so the IOException is wrapped.
                throw new RuntimeException(e);
            }
        });
        other[0].start();
        try {
            // The join is bounded to 300 ms. If the transfer holds the channel, the seek blocks,
            // the wait times out, and the transfer carries on. The seek lands only after the
            // transfer releases the channel.
            other[0].join(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // A transfer holds the channel, so a seek from another thread neither moves its bytes
    // nor is undone by it.
    @Test
    public void transfersHoldTheChannelAgainstOtherThreads() throws Exception {
        // 5000 bytes are written, leaving the position at 5000. A final position of 0 therefore
        // shows the other thread's seek took effect.
        byte[] data = bytes(5000, 7);
        FPFileChannel ch = new EncryptedRandomAccessFile(new FPFile(new File(files, "busy.dat")), "rw").getChannel();
        ch.write(ByteBuffer.wrap(data));
        Thread[] other = new Thread[1];

        // The sink fires the seek from inside the transfer's own write, while the transfer is
        // under way.
        ByteArrayOutputStream sink = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                seekMeanwhile(ch, other);
                super.write(b, off, len);
            }
        };
        // Starting at 100 with a count of 5000, only 4900 bytes remain in the 5000-byte file.
        assertEquals(4900, ch.transferTo(100, 5000, Channels.newChannel(sink)));
        // An unbounded join waits for the seek that was held back until the transfer finished.
        other[0].join();
        assertArrayEquals(Arrays.copyOfRange(data, 100, 5000), sink.toByteArray());
        // The position is 0, so the seek ran after the transfer and the transfer did not restore
        // its old position over it.
        assertEquals(0, ch.position());

        other[0] = null;
        ch.position(5000);
        sink.reset();
        // This round repeats the check with the wrapper's own WritableChannel instead of a
        // java.nio channel.
        assertEquals(4900, ch.transferTo(100, 5000, new WritableChannel() {
            @Override
            public int write(ByteBufferWrapper src) {
                seekMeanwhile(ch, other);
                byte[] b = new byte[src.remaining()];
                src.get(b);
                sink.write(b, 0, b.length);
                return b.length;
            }
            @Override public boolean isOpen() { return true; }
            @Override public void close() { }
        }));
        other[0].join();
        assertArrayEquals(Arrays.copyOfRange(data, 100, 5000), sink.toByteArray());
        assertEquals(0, ch.position());

        other[0] = null;
        ch.position(5000);
        // transferFrom gets the same check, writing "XYZ" at offset 10 from a java.nio channel
        // whose read triggers the seek.
        assertEquals(3, ch.transferFrom(Channels.newChannel(new java.io.ByteArrayInputStream("XYZ".getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                seekMeanwhile(ch, other);
                return super.read(b, off, len);
            }
        }), 10, 3));
        other[0].join();
        assertEquals(0, ch.position());

        other[0] = null;
        ch.position(5000);
        // This round uses the wrapper's ReadableChannel2 and writes "UVW" at offset 20.
        assertEquals(3, ch.transferFrom(new ReadableChannel2() {
            @Override
            public int read(ByteBufferWrapper dst) {
                seekMeanwhile(ch, other);
                dst.put("UVW".getBytes());
                return 3;
            }
            @Override public boolean isOpen() { return true; }
            @Override public void close() { }
        }, 20, 3));
        other[0].join();
        assertEquals(0, ch.position());

        ByteBuffer back = ByteBuffer.allocate(23);
        // A positional read of 23 bytes at 0 must show the original first 10 bytes, then "XYZ" at
        // 10 and "UVW" at 20.
        assertEquals(23, ch.read(back, 0));
        assertArrayEquals(Arrays.copyOf(data, 10), Arrays.copyOf(back.array(), 10));
        assertEquals("XYZ", new String(back.array(), 10, 3, StandardCharsets.US_ASCII));
        assertEquals("UVW", new String(back.array(), 20, 3, StandardCharsets.US_ASCII));
        ch.close();
    }

    @Test
    public void mappedViewsHeapBuffersAndSocketChannels() throws Exception {
        FPFile f = new FPFile(new File(files, "map.dat"));
        try (EncryptedRandomAccessFile raf = new EncryptedRandomAccessFile(f, "rw")) {
            raf.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 9});
            // Maps the first 8 of the 9 bytes read-only.
            MappedFileBuffer map = raf.getChannel().map(FPFileChannel.MapMode.READ_ONLY, 0, 8);
            map.order(ByteOrder.BIG_ENDIAN);
            // The relative getInt reads 1 and advances the position to 4. The absolute getInt(4)
            // reads 2 without moving it.
            assertEquals(1, map.getInt());
            assertEquals(2, map.getInt(4));
            map.order(ByteOrder.LITTLE_ENDIAN);
            // Read little-endian, the bytes 00 00 00 01 give 0x01000000.
            assertEquals(0x01000000, map.getInt(0));
            // The rewind undoes the relative getInt above, so the int view starts at 0 and holds
            // 8/4 = 2 ints.
            map.order(ByteOrder.BIG_ENDIAN).rewind();
            IntBufferView ints = map.asIntBuffer();
            assertEquals(2, ints.remaining());
            assertEquals(2, ints.get(1));
            // A mapping past the end reads zeros and still ends.
            MappedFileBuffer past = raf.getChannel().map(FPFileChannel.MapMode.READ_ONLY, 8, 4);
            int sum = 0;
            while (past.hasRemaining()) {
                sum += past.get();
            }
            assertEquals(9, sum);
            try {
                // Read/write mapping is refused with UnsupportedOperationException.
                raf.getChannel().map(FPFileChannel.MapMode.READ_WRITE, 0, 4);
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }

        ByteBufferWrapper heap = ByteBufferWrapper.allocate(8);
        // putInt writes 4 bytes and putShort 2, so after flip 6 bytes remain.
        heap.putInt(7).putShort((short) 3).flip();
        assertEquals(6, heap.remaining());
        assertEquals(7, heap.getInt());

        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system pick a free loopback port.
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            NetSocketChannel client = NetSocketChannel.open(server.getLocalAddress());
            SocketChannel peer = server.accept();
            assertEquals(5, client.write(ByteBufferWrapper.wrap("hello".getBytes())));
            ByteBuffer got = ByteBuffer.allocate(5);
            // A single read may return fewer bytes, so both sides loop until their buffers are
            // full.
            while (got.hasRemaining()) {
                peer.read(got);
            }
            assertEquals("hello", new String(got.array()));
            peer.write(ByteBuffer.wrap("ok".getBytes()));
            ByteBufferWrapper in = ByteBufferWrapper.allocate(2);
            while (in.hasRemaining()) {
                client.read(in);
            }
            assertEquals(2, in.position());
            assertEquals("ok", new String(in.array()));
            client.close();
            assertFalse(client.isOpen());
            peer.close();
        }

        try (DatagramChannel receiver = DatagramChannel.open()) {
            receiver.bind(new InetSocketAddress("127.0.0.1", 0));
            DatagramChannelWrapper sender = DatagramChannelWrapper.open();
            // send reports the 3 bytes of "udp" sent to the receiver's bound address.
            assertEquals(3, sender.send(ByteBufferWrapper.wrap("udp".getBytes()), receiver.getLocalAddress()));
            ByteBuffer got = ByteBuffer.allocate(10);
            assertNotNull(receiver.receive(got));
            assertEquals("udp", new String(got.array(), 0, got.position()));
            sender.close();
        }
    }

    // A mapped view hashes and prints as a heap view of the same bytes, and a file error reaches the caller.
    @Test
    public void mappedViewsMatchHeapViewsAndSurfaceFileErrors() throws Exception {
        // Read big-endian, bytes 0 to 3 are the chars 'a' and 'b', bytes 4 to 7 are the int 3, and
        // bytes 8 to 15 are the long 5. Each typed view therefore has meaningful content to
        // compare.
        byte[] data = {0, 'a', 0, 'b', 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 5};
        EncryptedRandomAccessFile raf = new EncryptedRandomAccessFile(new FPFile(new File(files, "views.dat")), "rw");
        raf.write(data);
        MappedFileBuffer map = raf.getChannel().map(FPFileChannel.MapMode.READ_ONLY, 0, 16);
        map.order(ByteOrder.BIG_ENDIAN);
        ByteBufferWrapper heap = ByteBufferWrapper.wrap(data);
        Object[][] pairs = {{heap, map}, {heap.asCharBuffer(), map.asCharBuffer()}, {heap.asIntBuffer(), map.asIntBuffer()},
                {heap.asLongBuffer(), map.asLongBuffer()}, {heap.asDoubleBuffer(), map.asDoubleBuffer()}};
        // Each mapped view must equal its heap counterpart and have the same hashCode, including
        // views with different element types.
        for (Object[] pair : pairs) {
            assertEquals(pair[0], pair[1]);
            assertEquals(pair[0].hashCode(), pair[1].hashCode());
        }

        CharSequence ab = map.asCharBuffer().subSequence(0, 2);
        assertEquals("ab", ab.toString());
        // The subsequence of the mapped char view is appended into a heap CharBufferWrapper and
        // must come out as "ab".
        assertEquals("ab", new String(CharBufferWrapper.allocate(2).append(ab).array()));

        // Built directly on raf while it is still open, so that closing raf afterwards leaves both
        // buffers pointing at a closed file.
        MappedFileBuffer writable = new MappedFileBuffer(raf, 0, 16, false);
        raf.close();
        // A read on the closed file surfaces as a RuntimeException whose cause is the IOException.
        assertTrue(assertThrows(RuntimeException.class, map::get).getCause() instanceof IOException);
        assertTrue(assertThrows(RuntimeException.class, () -> writable.put((byte) 1)).getCause() instanceof IOException);
        // The failed put must leave the position at 0, not advanced.
        assertEquals(0, writable.position());
    }

    @Test
    public void fpFileJailOperations() throws Exception {
        // The relative path "a/b" resolves under the files directory, inside the jail.
        FPFile dir = new FPFile(new FPFile(files), "a/b");
        assertTrue(dir.mkdirs());
        assertTrue(dir.isDirectory());
        FPFile f = new FPFile(dir, "x.txt");
        assertFalse(f.exists());
        assertTrue(f.createNewFile());
        // A second createNewFile returns false because the file already exists.
        assertFalse(f.createNewFile());
        assertTrue(f.exists());
        assertTrue(f.canWrite());
        try (OutputStream out = new RandomFileOutputStream(f)) {
            out.write("moved".getBytes());
        }
        assertArrayEquals(new String[] {"x.txt"}, dir.list());
        // The cast selects the FPFileFilter overload of listFiles.
        assertEquals(1, dir.listFiles((FPFileFilter) file -> file.getName().endsWith(".txt")).length);

        // The ".." is resolved: the canonical path checked below is files/a/y.txt.
        FPFile dest = new FPFile(dir.getPath() + "/../y.txt");
        assertTrue(f.renameTo(dest));
        assertFalse(f.exists());
        assertEquals("moved", new String(readAll(new FPFileInputStream(dest.getCanonicalPath()))));
        assertEquals(new File(files, "a/y.txt").getPath(), dest.getCanonicalPath());
        assertTrue(dest.delete());
        assertFalse(dest.exists());

        // With a null suffix, the temp file's name ends in ".tmp".
        FPFile temp = FPFile.createTempFile("img", null);
        assertTrue(temp.exists());
        assertTrue(temp.getName().startsWith("img") && temp.getName().endsWith(".tmp"));
        assertEquals(0, temp.length());
        assertTrue(temp.delete());

        // Outside the jail nothing can be seen or changed; the jail's parents can be read, not changed.
        FPFile outside = new FPFile("/etc/hostname");
        // A path outside the jail reports as absent, has no host file and reports a length of 0.
        assertFalse(outside.exists());
        assertNull(outside.getFile());
        assertEquals(0, outside.length());
        assertFalse(new FPFile("/etc").mkdir());
        try {
            // Creating outside the jail is not a false return but an IOException.
            new FPFile("/etc/new").createNewFile();
            fail();
        } catch (IOException expected) {
        }
        try {
            new FPFileInputStream(outside);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The root is a parent of the jail: it reads as a directory and its listing includes the
        // first component of the files path, but it cannot be written.
        FPFile root = new FPFile("/");
        assertTrue(root.isDirectory());
        assertFalse(root.canWrite());
        String[] top = root.list();
        assertTrue(Arrays.asList(top).contains(files.getPath().split("/")[1]));
        // Renaming the jail itself to a path outside is refused.
        assertFalse(new FPFile(files).renameTo(new FPFile("/etc/other")));
    }

    @Test
    public void descriptorsWritersXmlJarsAndStatFs() throws Exception {
        File host = new File(files, "fd.txt");
        FPFile f = new FPFile(host);
        // Opened read/write with create, then wrapped as an FPFileDescriptor.
        ParcelFileDescriptor pfd = StaticWrappers.openParcelFd(f, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        FPFileDescriptor desc = StaticWrappers.wrapParcelFd(pfd);
        // A descriptor opened by PFD mode ("w") reopens the file read/write.
        FPFileDescriptor byName = new FPFileDescriptor(pfd.getFileDescriptor(), host.getPath(), "w");
        // getFile(false) caches the file it opens, so the second call returns the same object, and
        // closing it twice is not an error.
        EncryptedRandomAccessFile w = byName.getFile(false);
        assertNotNull(w);
        assertSame(w, byName.getFile(false));
        w.write("shared".getBytes());
        w.close();
        w.close();
        // A separate input stream from the first descriptor sees the bytes written through the
        // other one.
        assertArrayEquals("shared".getBytes(), readAll(desc.openInputStream(true)));
        pfd.close();

        // A missing file opened read-only is not found, and neither it nor its folder is made.
        FPFile absent = new FPFile(new File(files, "none/r.txt"));
        try {
            StaticWrappers.openParcelFd(absent, ParcelFileDescriptor.MODE_READ_ONLY);
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            StaticWrappers.openParcelFdWithListener(absent, ParcelFileDescriptor.MODE_READ_ONLY,
                new android.os.Handler(android.os.Looper.getMainLooper()), e -> { });
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File(files, "none").exists());
        // A descriptor whose file is gone by its name is not found, not a crash.
        File gone = new File(files, "gone.txt");
        java.nio.file.Files.write(gone.toPath(), "data".getBytes());
        ParcelFileDescriptor goneFd = StaticWrappers.openParcelFd(new FPFile(gone), ParcelFileDescriptor.MODE_READ_ONLY);
        // The host file is deleted after the descriptor was opened, so lookups by its name now
        // fail.
        assertTrue(gone.delete());
        try {
            StaticWrappers.wrapParcelFd(goneFd).openInputStream(true);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The available size of a descriptor whose file is gone is -1.
        assertEquals(-1, StaticWrappers.getAvailableSize(goneFd));
        try {
            new RafSource(StaticWrappers.wrapParcelFd(goneFd)).getSize();
            fail();
        } catch (FileNotFoundException expected) {
        }
        goneFd.close();

        // The writer encodes in UTF-8, so "é" reaches the file as two bytes and must survive the
        // XML round trip.
        FileBackedPrintWriter pw = new FileBackedPrintWriter(new FPFile(files.getPath() + "/doc.xml"), "UTF-8");
        pw.print("<?xml version=\"1.0\"?><root><item>\u00e9</item></root>");
        pw.close();
        FPFile xml = new FPFile(files.getPath() + "/doc.xml");
        FileStreamSource source = new FileStreamSource(xml);
        FPFile outXml = new FPFile(new File(files, "out.xml"));
        FileStreamResult result = new FileStreamResult(outXml);
        // An identity transform copies the parsed document from one FPFile to another.
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        assertTrue(new String(readAll(new FPFileInputStream(outXml)), StandardCharsets.UTF_8).contains("<item>\u00e9</item>"));
        // Closing an unread source of a missing file is not an error.
        FileStreamSource.openStream(new FPFile(new File(files, "missing.xml"))).close();

        // The space in the name is percent-encoded by toURI, so JarFileOpener must map the URL
        // back to the host file.
        File jarFile = new File(files, "plug in.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Built-By", "files");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), mf)) {
            jos.putNextEntry(new JarEntry("a/b.txt"));
            jos.write("entry".getBytes());
        }
        JarArchive jar = new JarArchive(jarFile.getPath());
        assertEquals(jarFile.getPath(), jar.getName());
        assertEquals(1, jar.size());
        assertEquals("entry", new String(readAll(jar.getInputStream(jar.getJarEntry("a/b.txt")))));
        assertEquals("files", jar.getManifest().getMainAttributes().getValue("Built-By"));
        JarURLConnection conn = (JarURLConnection) new URL("jar:" + jarFile.toURI() + "!/a/b.txt").openConnection();
        assertNotNull(JarFileOpener.openJarFile(conn).getJarEntry("a/b.txt"));

        // StatFs reports on the host directory behind the path.
        org.robolectric.shadows.ShadowStatFs.registerStats(files, 100, 50, 25);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getCacheDir(), 10, 5, 2);
        // The trailing slash still resolves to the files directory's stats.
        PathStatFs stat = new PathStatFs(files.getPath() + "/");
        assertEquals(100, stat.getBlockCountLong());
        // restatFile re-points the same object at the cache directory, whose available count is 2.
        PathStatFs.restatFile(stat, app.getCacheDir().getPath());
        assertEquals(2, stat.getAvailableBlocksLong());
        try {
            // A path outside the jail is rejected with IllegalArgumentException.
            new PathStatFs("/etc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nativeProcessStreamsWaitAndDestroy() throws Exception {
        // The script reads one line from stdin, echoes it to stdout, writes "err" to stderr and
        // exits with 3. stdin is closed so that read returns.
        Process p = NativeProcess.start(new ProcessBuilder("sh", "-c", "read x; echo out:$x; echo err >&2; exit 3"));
        p.getOutputStream().write("hi\n".getBytes());
        p.getOutputStream().close();
        assertEquals("out:hi\n", new String(readAll(p.getInputStream())));
        assertEquals("err\n", new String(readAll(p.getErrorStream())));
        assertEquals(3, p.waitFor());
        assertEquals(3, p.exitValue());

        Process sleeper = NativeProcess.start(new ProcessBuilder("sleep", "30"));
        try {
            // The sleeper is still running, so exitValue throws instead of blocking.
            sleeper.exitValue();
            fail();
        } catch (IllegalThreadStateException expected) {
        }
        sleeper.destroy();
        // After destroy, the exit value is 9.
        assertEquals(9, sleeper.exitValue());
        try {
            NativeProcess.start(new ProcessBuilder("/no/such/program"));
            fail();
        } catch (IOException expected) {
        }
    }

    // The encrypted block store itself.
    @Test
    public void encryptedBlockStoreRoundTripsAndRefusesForeignOpens() throws Exception {
        // A host temp file used directly with the store, outside FPFile.
        File host = File.createTempFile("store", ".enc");
        byte[] b0 = bytes(4096, 3);
        byte[] b40 = bytes(4096, 5);
        byte[] last = bytes(4096, 7);
        try (RandomAccessFile raf = new RandomAccessFile(host, "rw")) {
            // The first argument of write and read is a block index of 4096 bytes, and the third
            // is the byte count. The final path argument is false here and true for the read-only
            // opens below.
            EncryptedFile store = new EncryptedFile(raf.getChannel(), "/data/a.bin", false);
            assertEquals(0, store.size());
            store.write(0, b0, 4096);
            store.write(40, b40, 4096);      // single-indirect
            store.write(3900, last, 100);    // double-indirect, partial last block
            // The last write ends 100 bytes into block 3900, so the size is 3900*4096+100 =
            // 15974500.
            assertEquals(3900L * 4096 + 100, store.size());
            // An earlier block never shrinks the length.
            store.write(5, b0, 10);
            assertEquals(3900L * 4096 + 100, store.size());
            // The host file is expected to hold 3934 blocks of 4096 bytes.
            assertEquals(3934L * 4096, raf.length());
        }
        byte[] head = new byte[64];
        try (RandomAccessFile raf = new RandomAccessFile(host, "r")) {
            raf.readFully(head);
        }
        // The store writes the marker "FPENC2" at bytes 32 to 37 of the host file.
        assertEquals("FPENC2", new String(head, 32, 6, StandardCharsets.US_ASCII));

        try (RandomAccessFile raf = new RandomAccessFile(host, "r")) {
            FileChannel ch = raf.getChannel();
            EncryptedFile store = new EncryptedFile(ch, "/data/a.bin", true);
            byte[] buf = new byte[4096];
            assertEquals(4096, store.read(0, buf));
            assertArrayEquals(b0, buf);
            assertEquals(4096, store.read(40, buf));
            assertArrayEquals(b40, buf);
            // Block 41 was never written and reads back as 4096 zero bytes.
            assertEquals(4096, store.read(41, buf));      // a hole
            assertArrayEquals(new byte[4096], buf);
            assertEquals(100, store.read(3900, buf));
            assertArrayEquals(Arrays.copyOf(last, 100), Arrays.copyOf(buf, 100));
            // Block 3901 lies past the size, so read returns -1.
            assertEquals(-1, store.read(3901, buf));
            // A read-only store reports the refused write, not a failure of its own.
            try {
                store.write(1, buf, 1);
                fail();
            } catch (NonWritableChannelException expected) {
            }
            try {
                // Opening the same host file under a different path is refused with
                // FileNotFoundException.
                new EncryptedFile(ch, "/data/other.bin", true);
                fail();
            } catch (FileNotFoundException expected) {
            }
        }

        // Replaces KeyManager's static key with another 32 bytes. The open must then fail with
        // FileNotFoundException, and the finally block restores the saved key for later code.
        Field key = KeyManager.class.getDeclaredField("key");
        key.setAccessible(true);
        Object saved = key.get(null);
        key.set(null, bytes(32, 9));
        try (RandomAccessFile raf = new RandomAccessFile(host, "r")) {
            new EncryptedFile(raf.getChannel(), "/data/a.bin", true);
            fail();
        } catch (FileNotFoundException expected) {
        } finally {
            key.set(null, saved);
        }

        // A tampered data block fails its integrity check.
        try (RandomAccessFile raf = new RandomAccessFile(host, "rw")) {
            // Flips one bit at host offset 4106; reading block 0 then fails its check, so block
            // 0's data lies in the second host block.
            raf.seek(4096 + 10);
            raf.write(raf.read() ^ 1);
            EncryptedFile store = new EncryptedFile(raf.getChannel(), "/data/a.bin", false);
            try {
                store.read(0, new byte[4096]);
                fail();
            } catch (EncryptedFile.IntegrityException expected) {
            }
            // Setting the size to 0 shrinks the host file to a single 4096-byte block.
            store.setSize(0);
            assertEquals(0, store.size());
            assertEquals(4096, raf.length());
        }
        assertTrue(host.delete());
    }

    // The Java encryption path's registry: shared stores, pages, length and renames.
    @Test
    public void registrySharesPagesAndRebindsOnRename() throws Exception {
        String path = File.createTempFile("reg", ".enc").getPath();
        // Opening the same path twice returns one shared CachedChannel, whatever the mode.
        ChannelRegistry.CachedChannel a = ChannelRegistry.openChannel(null, path, "rw", false);
        ChannelRegistry.CachedChannel b = ChannelRegistry.openChannel(null, path, "r", false);
        assertSame(a, b);
        // 5000 is a byte offset that falls into page 1, as 5000/4096 = 1.
        ChannelRegistry.CachedPage page = a.getPage(null, 5000);
        assertEquals(1, page.index);
        page.data[10] = 42;
        page.dirty = true;
        // The store works under the app's own lock on the file.
        java.nio.channels.FileLock held = a.acquireLock(false, false);
        // Truncating to 4096+11 keeps byte 10 of page 1, the 42 written above. The length 4107 is
        // then visible through b, which is the same object.
        a.truncate(null, 4096 + 11);
        a.releasePage(null, page);
        held.release();
        assertEquals(4107, b.getLength());
        b.close(null);
        // Each open is matched by its own close.
        a.close(null);

        // Renamed while open (read-only) and while closed: it reads back under the new name only.
        String moved = path + ".moved";
        ChannelRegistry.CachedChannel open = ChannelRegistry.openChannel(null, path, "r", false);
        // relocateChannel is told about the move before the host file is renamed, so the content
        // reads back under the new name.
        assertTrue(ChannelRegistry.relocateChannel(new File(path), path, moved, true));
        assertTrue(new File(path).renameTo(new File(moved)));
        open.close(null);
        ChannelRegistry.CachedChannel c = ChannelRegistry.openChannel(null, moved, "r", false);
        assertEquals(4107, c.getLength());
        assertEquals(42, c.getPage(null, 4096 + 10).data[10]);
        c.close(null);
        assertTrue(ChannelRegistry.relocateChannel(new File(moved), moved, path, true));
        assertTrue(new File(moved).renameTo(new File(path)));
        ChannelRegistry.openChannel(null, path, "r", false).close(null);
        // Renamed on the host alone, without relocateChannel, the file can no longer be opened
        // under its new name.
        assertTrue(new File(path).renameTo(new File(moved)));
        try {
            ChannelRegistry.openChannel(null, moved, "r", false);
            fail();
        } catch (FileNotFoundException expected) {
        }
        new File(moved).delete();

        // By descriptor: a write-only one is reopened read/write; a written file reopens without
        // its generated name; plain content is served as it is.
        File host = File.createTempFile("desc", ".enc");
        try (FileOutputStream fos = new FileOutputStream(host)) {
            // Opened through a write-only FileOutputStream with the generated name "temp1".
            ChannelRegistry.CachedChannel d = ChannelRegistry.obtainChannel(null, "temp1", fos.getChannel(), fos.getFD(), false);
            page = d.getPage(null, 0);
            page.data[0] = 5;
            page.dirty = true;
            d.truncate(null, 1);
            d.close(null);
        }
        // After one byte is written, the host file is 8192 bytes.
        assertEquals(8192, host.length());
        try (java.io.FileInputStream fis = new java.io.FileInputStream(host)) {
            // A different generated name, "temp2", still reads back the length 1 and the byte 5.
            ChannelRegistry.CachedChannel d = ChannelRegistry.obtainChannel(null, "temp2", fis.getChannel(), fis.getFD(), false);
            assertEquals(1, d.getLength());
            assertEquals(5, d.getPage(null, 0).data[0]);
            d.close(null);
        }
        // Overwrites the host with plain bytes; the registry serves them unchanged, with a length
        // of 5 and a first byte 'p'.
        java.nio.file.Files.write(host.toPath(), "plain".getBytes());
        try (java.io.FileInputStream fis = new java.io.FileInputStream(host)) {
            ChannelRegistry.CachedChannel d = ChannelRegistry.obtainChannel(null, "temp3", fis.getChannel(), fis.getFD(), false);
            assertEquals(5, d.getLength());
            assertEquals('p', d.getPage(null, 0).data[0]);
            d.close(null);
        }
        host.delete();
    }
}
