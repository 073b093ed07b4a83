/*
 * Stores a file as encrypted 4096-byte blocks on one FileChannel, with block 0 as an authenticated
 * header. Each data block is AES-GCM encrypted, and its IV and tag sit in a 32-byte entry of a
 * parent block: the header for the first 30 blocks, then pointer and double-pointer blocks. The
 * HMAC of each parent's contents is stored one level up, ending at the header's own HMAC. locate
 * maps a block id to that chain, which BlockPath loads top-down, verifying as it goes, and reseals
 * bottom-up after a change. Reads and changes hold a whole-file lock.
 */
package com.valmelix.transformer.wrapper;

import android.util.Log;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.elrero.opensslwrapper.CryptoProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;

public final class EncryptedFile implements BlockStorage {
  private static final String TAG = "SecureFileIO";
  /**
   * Header entry 1 holds one of these; each encodes to exactly 32 bytes, the only size setEntry
   * accepts, and magicFor picks version 1 for 16-byte keys.
   */
  private static final String VERSION1_MAGIC = "FPENC1\0x\rx\nx\r\nxx________________";
  private static final String VERSION2_MAGIC = "FPENC2\0x\rx\nx\r\nxx________________";
  private static final String HMAC_KEY_LABEL = "FILE_HMAC_KEY";
  private static final String AES_KEY_LABEL = "FILE_AES_KEY";
  /**
   * Every header and pointer entry is 32 bytes, so a 4096-byte block holds 128 entries, matching
   * POINTERS_PER_BLOCK.
   */
  private static final int HMAC_SIZE = 32;
  /**
   * Header entries 0 to 3 are the fixed slots below, so direct block n uses entry n + 4; 30 direct
   * plus 30 single-indirect entries end before entry 64, where double-indirect entries start.
   */
  private static final int DIRECT_OFFSET = 4;
  private static final int DIRECT_BLOCKS = 30;
  private static final int SINGLE_INDIRECT_BLOCKS = 30;
  private static final int DOUBLE_INDIRECT_OFFSET = 64;
  private static final int SLOT_HMAC = 0;
  private static final int SLOT_MAGIC = 1;
  private static final int SLOT_FILENAME = 2;
  private static final int SLOT_LENGTH = 3;
  private static final int HALF_BLOCK = 16;
  private static final int IV_SIZE = 16;
  private static final int POINTERS_PER_BLOCK = 128;

  /**
   * Logical byte length; readLength refreshes it from the header before each use, and writeLength
   * stores it back.
   */
  private long length;
  private CryptoProvider.IV_LENGTH_VERSION ivVersion;
  private byte[] hmacKey;
  private byte[] aesKey;
  private FileChannel channel;
  private String fileName;
  /**
   * Null when no name was given: header loads then skip the name check, and building a new header
   * throws in writeFileNameHmac.
   */
  private byte[] fileNameHmac;

  public EncryptedFile(FileChannel ch, String fileName, boolean readOnly) throws IOException {
    // Both working keys are derived from the cached master key, so every HMAC and ciphertext
    // depends on it.
    byte[] key = LockSmithWrapper.getCachedKey();
    if (key == null) {
      throw new RuntimeException("No key available!");
    } else {
      this.ivVersion = defaultIvVersion();
      this.hmacKey = this.deriveKey(key, HMAC_KEY_LABEL);
      this.aesKey = this.deriveKey(key, AES_KEY_LABEL);
      this.channel = ch;
      if (fileName != null) {
        this.fileName = fileName;
        this.fileNameHmac = this.computeFileNameHmac(fileName);
      }

      EncryptedFile.HeaderBlock header = new EncryptedFile.HeaderBlock(0);
      // readOnly selects a shared lock; the finally block releases it whichever branch returns or
      // throws.
      FileLock lock = this.lockChannel(readOnly);

      try {
        // A header that passes the magic, name and HMAC checks is kept as is; only an
        // IntegrityException falls through, other I/O errors propagate.
        if (this.channel.size() != 0L) {
          try {
            header.loadFrom(null);
            return;
          } catch (EncryptedFile.IntegrityException e) {
            Log.d(TAG, "Truncating and/or throwing due to failed integrity: " + fileName);
          }
        }

        // Reached for an empty file or a failed header: a non-empty file shorter than 64 bytes, or
        // whose bytes 32 to 63 match neither magic, is reported missing rather than truncated
        // below.
        if (isProbableDatabase(ch, true)) {
          throw new FileNotFoundException("Trying to read a (probable) database: " + fileName);
        }

        // A writable channel discards whatever failed the checks, even a file in this format whose
        // HMACs do not match, and writes a fresh header with length 0.
        if (!readOnly) {
          this.channel.truncate(0L);
          header.initialize();

          try {
            header.writeBuffer();
            return;
          } catch (IOException e) {
            throw new FileNotFoundException(fileName + ": " + e.getMessage());
          }
        }

        throw new FileNotFoundException("File not found: " + fileName);
      } finally {
        if (lock != null) {
          this.unlockChannel(lock);
        }

      }
    }
  }

  /**
   * A 16-byte cached key selects the default IV length and any other length the variable one,
   * which also changes the expected magic.
   */
  public static CryptoProvider.IV_LENGTH_VERSION defaultIvVersion() {
    return LockSmithWrapper.getCachedKey().length == 16 ? CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH : CryptoProvider.IV_LENGTH_VERSION.VARIABLE_IV_LENGTH;
  }

  /**
   * exclude false skips the check. Otherwise it reads the 32 bytes at offset 32, header entry 1,
   * moving the channel position; block I/O sets its own position before each use.
   */
  public static boolean isProbableDatabase(FileChannel channel, boolean exclude) throws IOException {
    if (!exclude) {
      return false;
    } else {
      long size = channel.size();
      if (size <= 0L) {
        return false;
      } else if (size < 64L) {
        return true;
      } else {
        byte[] magic = new byte[32];
        ByteBuffer buffer = ByteBuffer.wrap(magic);
        channel.position(32L);
        channel.read(buffer);
        return !Arrays.equals(magic, toUtf8(VERSION1_MAGIC)) && !Arrays.equals(magic, toUtf8(VERSION2_MAGIC));
      }
    }
  }

  private synchronized String getFileName() {
    return this.fileName;
  }

  /**
   * Locks the whole file, shared for readers and exclusive for writers; the result goes to
   * unlockChannel, which accepts null.
   */
  private FileLock lockChannel(boolean shared) throws IOException {
      try {
        return this.channel.lock(0L, Long.MAX_VALUE, shared);
      } catch (NonWritableChannelException e) {
        Log.d(TAG, "unable to get lock " + shared + " " + this.fileName);
        e.printStackTrace();
        return null;
      } catch (OverlappingFileLockException e) {
        // The app holds its own lock on the file (FPFileChannel.lock), which already keeps other
        // processes out.
        return null;
      }
  }

  private void unlockChannel(FileLock lock) throws IOException {
    // lockChannel returns null on a read-only channel; the operation's own error then shows.
    if (lock != null) lock.release();
  }

  /**
   * The working key is hmacRaw of the label under the master key, cut to the master key's length:
   * a 16-byte master key keeps the first 16 of the 32 HMAC bytes. The label's char count serves as
   * its byte count, which matches for these ASCII labels.
   */
  private byte[] deriveKey(byte[] masterKey, String label) {
    try {
      byte[] hmac = new byte[HMAC_SIZE];
      if (!CryptoProvider.hmacRaw(masterKey, label.getBytes("UTF-8"), 0, label.length(), hmac)) {
        throw new RuntimeException("OpenSSL : Unable to generate key, hmac failed");
      } else {
        byte[] result = new byte[masterKey.length];
        System.arraycopy(hmac, 0, result, 0, masterKey.length);
        return result;
      }
    } catch (UnsupportedEncodingException e) {
      Logger.printStackTrace(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Callers must pass a full 4096-byte buffer and a length of 1 to 4096; read passes 1, so only
   * its buffer is checked.
   */
  private void validateArgs(int dataBlockId, byte[] buffer, int length) {
    if (dataBlockId < 0) {
      throw new RuntimeException("Inalid dataBlockId: " + dataBlockId);
    } else if (buffer != null && buffer.length == BLOCK_SIZE) {
      if (length <= 0 || length > BLOCK_SIZE) {
        throw new RuntimeException("Invalid length: " + length);
      }
    } else {
      throw new RuntimeException("Invalid buffer");
    }
  }

  /**
   * Verifies the whole path before decrypting, so a changed pointer or header fails with
   * IntegrityException. Returns the block's bytes within the logical length, or -1 at or past the
   * end: with length 5000, block 1 gives 904 and block 2 gives -1.
   */
  @Override
  public synchronized int read(int dataBlockId, byte[] buffer) throws IOException {
      this.validateArgs(dataBlockId, buffer, 1);
      EncryptedFile.BlockLocation location = this.locate(dataBlockId);
      EncryptedFile.BlockPath path = location.path;
      EncryptedFile.DataBlock dataBlock = location.dataBlock;
      FileLock lock = this.lockChannel(true);

      int bytesRead;
      try {
        path.loadAll();
        path.header.readLength();
        long offset = (long)dataBlockId * BLOCK_SIZE;
        if (this.length > offset) {
          byte[] result = dataBlock.readBlock(path);
          int length = (int)Math.min(BLOCK_SIZE, this.length - offset);
          System.arraycopy(result, 0, buffer, 0, length);
          return length;
        }

        bytesRead = -1;
      } finally {
        if (lock != null) {
          this.unlockChannel(lock);
        }

      }

      return bytesRead;
  }

  /**
   * A short length is zero-padded to a full block, so the block's tail is always encrypted as
   * zeros.
   */
  @Override
  public synchronized void write(int dataBlockId, byte[] buffer, int length) throws IOException {
      this.validateArgs(dataBlockId, buffer, length);
      byte[] blockBuffer = buffer;
      if (length != BLOCK_SIZE) {
        blockBuffer = new byte[BLOCK_SIZE];
        System.arraycopy(buffer, 0, blockBuffer, 0, length);
      }

      EncryptedFile.BlockLocation location = this.locate(dataBlockId);
      EncryptedFile.BlockPath path = location.path;
      EncryptedFile.DataBlock dataBlock = location.dataBlock;
      FileLock lock = this.lockChannel(false);

      try {
        // The path must be loaded first, because linkAll recomputes parent HMACs over whole
        // buffers and an unloaded parent would seal zeros over its other entries.
        path.loadAll();
        path.header.readLength();
        dataBlock.writeBlock(path, blockBuffer);
        long oldLength = this.length;
        long newLength = (long)dataBlockId * BLOCK_SIZE + length;
        // The length changes only when the write ends past oldLength rounded down to a block
        // boundary: from 0 any write sets it; from 5000, 100 bytes into block 1 give 4196, while a
        // full block 0 leaves 5000.
        if (newLength != oldLength && oldLength / BLOCK_SIZE * BLOCK_SIZE + 1L <= newLength) {
          this.length = newLength;
          path.header.writeLength();
        }

        // linkAll seals the new GCM entry under fresh parent HMACs bottom-up; then the data block
        // is written and writeAll writes the path blocks, header last.
        path.linkAll();
        dataBlock.writeBuffer();
        path.writeAll();
      } finally {
        this.unlockChannel(lock);
      }
  }

  /**
   * Sets the logical length and drops every block after the one holding the last byte: size 5000
   * locates block 1 at file block 2, clears header entries 6 onward and truncates to 3 blocks,
   * 12288 bytes.
   */
  @Override
  public synchronized void setSize(long size) throws IOException {
    if (size < 0L) {
      throw new IllegalArgumentException("Negative length: " + size);
    } else {
      FileLock lock = this.lockChannel(false);

      try {
        EncryptedFile.BlockLocation location = this.locateForSize(size);
        location.path.loadAll();
        location.path.header.readLength();
        if (this.length != size) {
          this.length = size;
          location.path.header.writeLength();
          // keepBlocks is the file block index of the last kept data block plus one, the number of
          // 4096-byte blocks that stay.
          int keepBlocks = location.dataBlock != null ? 1 + location.dataBlock.blockIndex : 1;
          // clearAll zeroes every entry after each path block's own entry, so later pointer and
          // data blocks read as absent; linkAll then reseals the changed blocks.
          location.path.clearAll();
          location.path.linkAll();
          location.path.writeAll();
          long truncateTo = (long)keepBlocks * BLOCK_SIZE;
          // FileChannel.truncate leaves the file unchanged when asked for a larger size, so
          // growing only updates the header.
          if (this.channel.size() != truncateTo) {
            this.channel.truncate(truncateTo);
          }
        }
      } finally {
        this.unlockChannel(lock);
      }

    }
  }

  public synchronized void close() throws IOException {
    this.channel.close();
  }

  private EncryptedFile.BlockLocation locateForSize(long size) {
    // blockId is the block holding the last byte: size 4096 gives 0, size 4097 gives 1.
    int blockId = (int)((size - 1L) / BLOCK_SIZE);
    // Size 0 keeps only the header; (0 - 1) / 4096 is 0 in Java, so the size itself is tested.
    return size == 0L ? new EncryptedFile.BlockLocation(new EncryptedFile.BlockPath(new EncryptedFile.HeaderBlock(SLOT_LENGTH), null, null), null) : this.locate(blockId);
  }

  /**
   * Re-reads and verifies the header from the channel on every call, refreshing the cached length
   * as a side effect.
   */
  @Override
  public synchronized long size() throws IOException {
    FileLock lock = this.lockChannel(true);

    long currentLength;
    try {
      EncryptedFile.HeaderBlock header = new EncryptedFile.HeaderBlock(0);
      header.loadFrom(null);
      header.readLength();
      currentLength = this.length;
    } finally {
      if (lock != null) {
        this.unlockChannel(lock);
      }

    }

    return currentLength;
  }

  /**
   * Verifies the header against the current name, then rewrites the name HMAC and the header HMAC;
   * a null name is rejected before locking.
   */
  @Override
  public synchronized void setFileName(String newFilename) throws IOException {
    if (newFilename == null) {
      throw new NullPointerException();
    } else {
      FileLock lock = this.lockChannel(false);

      try {
        EncryptedFile.HeaderBlock header = new EncryptedFile.HeaderBlock(0);
        // Must load before the fields change, since loadFrom checks the stored name HMAC against
        // the current fileNameHmac.
        header.loadFrom(null);
        this.fileName = newFilename;
        this.fileNameHmac = this.computeFileNameHmac(newFilename);
        header.writeFileNameHmac();
        header.saveTo(null);
        header.writeBuffer();
      } finally {
        this.unlockChannel(lock);
      }

    }
  }

  // Maps a data block id to its header entry, the optional pointer blocks and the data block:
  // 30 direct blocks first, then single-indirect, then double-indirect ones.
  private EncryptedFile.BlockLocation locate(int dataBlockId) {
    EncryptedFile.HeaderBlock header;
    EncryptedFile.DoublePointerBlock doublePointer;
    EncryptedFile.PointerBlock pointer;
    EncryptedFile.DataBlock data;
    // Direct block n uses header entry n + 4 and file block n + 1, so block 5 is entry 9 in file
    // block 6.
    if (dataBlockId < DIRECT_BLOCKS) {
      header = new EncryptedFile.HeaderBlock(dataBlockId + DIRECT_OFFSET);
      doublePointer = null;
      pointer = null;
      data = new EncryptedFile.DataBlock(dataBlockId + 1);
    } else {
      int blockIdMinusDirectBlocks = dataBlockId - DIRECT_BLOCKS;
      int pointerBlockGroup = blockIdMinusDirectBlocks / POINTERS_PER_BLOCK;
      int offsetInPointerBlock = blockIdMinusDirectBlocks - pointerBlockGroup * POINTERS_PER_BLOCK;
      // 3840 is 30 pointer blocks of 128 entries. Group g uses header entry g + 34 and a pointer
      // block at 31 + 129g followed by its 128 data blocks; block 30 is entry 34, pointer block
      // 31, file block 32.
      if (blockIdMinusDirectBlocks < 3840) {
        header = new EncryptedFile.HeaderBlock(pointerBlockGroup + 34);
        doublePointer = null;
        pointer = new EncryptedFile.PointerBlock(pointerBlockGroup * 129 + 31, offsetInPointerBlock);
        data = new EncryptedFile.DataBlock(pointer.blockIndex + 1 + offsetInPointerBlock);
      } else {
        // Each double pointer block heads 1 + 128 × 129 = 16513 file blocks, the first at 31 + 30
        // × 129 = 3901; block 3870 gives header entry 64, double pointer 3901, pointer 3902, file
        // block 3903.
        int dpBlockIndex = pointerBlockGroup - SINGLE_INDIRECT_BLOCKS;
        int dpBlockSubIndex = dpBlockIndex / POINTERS_PER_BLOCK;
        int offsetInDoublePointerBlock = dpBlockIndex - dpBlockSubIndex * POINTERS_PER_BLOCK;
        header = new EncryptedFile.HeaderBlock(dpBlockSubIndex + DOUBLE_INDIRECT_OFFSET);
        doublePointer = new EncryptedFile.DoublePointerBlock(dpBlockSubIndex * 16513 + 3901, offsetInDoublePointerBlock);
        pointer = new EncryptedFile.PointerBlock(doublePointer.blockIndex + 1 + offsetInDoublePointerBlock * 129, offsetInPointerBlock);
        data = new EncryptedFile.DataBlock(pointer.blockIndex + 1 + offsetInPointerBlock);
      }
    }

    return new EncryptedFile.BlockLocation(new EncryptedFile.BlockPath(header, doublePointer, pointer), data);
  }

  /**
   * An all-zero entry marks a block never written or cleared, which loads as empty; null is
   * treated as not zero.
   */
  private static boolean isZeroBlock(byte[] block) {
    if (block == null) {
      return false;
    } else {
      for(int i = 0; i < block.length; ++i) {
        if (block[i] != 0) {
          return false;
        }
      }

      return true;
    }
  }

  private static String magicFor(CryptoProvider.IV_LENGTH_VERSION version) {
    return version == CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? VERSION1_MAGIC : VERSION2_MAGIC;
  }

  private static byte[] toUtf8(String str) throws EncryptedFile.IntegrityException {
    try {
      return str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new EncryptedFile.IntegrityException("Can't find UTF-8?! " + str);
    }
  }

  /**
   * Binds the header to a name through the keyed HMAC of its UTF-8 bytes.
   */
  private byte[] computeFileNameHmac(String filename) throws EncryptedFile.IntegrityException {
    byte[] filenameUtf8 = toUtf8(filename);
    return this.hmac(filenameUtf8, 0, filenameUtf8.length);
  }

  /**
   * A provider failure is a RuntimeException here, not an IntegrityException.
   */
  private byte[] hmac(byte[] buffer, int offset, int length) {
    byte[] result = new byte[HMAC_SIZE];
    if (!CryptoProvider.hmacRaw(this.hmacKey, buffer, offset, length, result)) {
      throw new RuntimeException("OpenSSL hmac failed :(");
    } else {
      return result;
    }
  }

  private static final class BlockLocation {
    public final EncryptedFile.BlockPath path;
    public final EncryptedFile.DataBlock dataBlock;

    public BlockLocation(EncryptedFile.BlockPath path, EncryptedFile.DataBlock dataBlock) {
      this.path = path;
      this.dataBlock = dataBlock;
    }
  }

  /**
   * The entry blocks above one data block; header is never null, and the pointer levels are null
   * when the block id does not need them.
   */
  private static final class BlockPath {
    public final EncryptedFile.HeaderBlock header;
    public final EncryptedFile.DoublePointerBlock doubleIndirect;
    public final EncryptedFile.PointerBlock indirect;
    private final EncryptedFile.EntryBlock[] blocks;

    public BlockPath(EncryptedFile.HeaderBlock header, EncryptedFile.DoublePointerBlock doubleIndirect, EncryptedFile.PointerBlock indirect) {
      if (header == null) {
        throw new RuntimeException("Null header block!");
      } else {
        this.header = header;
        this.doubleIndirect = doubleIndirect;
        this.indirect = indirect;
        // Ordered bottom-up, so linkAll seals each child before its parent's HMAC is taken, and
        // writeAll writes the header last.
        this.blocks = new EncryptedFile.EntryBlock[]{indirect, doubleIndirect, header};
      }
    }

    public void writeAll() throws IOException {
      for(EncryptedFile.EntryBlock block : this.blocks) {
        if (block != null) {
          block.writeBuffer();
        }
      }

    }

    public void clearAll() {
      for(EncryptedFile.EntryBlock block : this.blocks) {
        if (block != null) {
          block.clearAfterEntry();
        }
      }

    }

    public void loadAll() throws IOException {
      // Top-down, because each child's expected HMAC comes from its parent's entry, which must
      // already be loaded and verified.
      this.header.loadFrom(this);
      if (this.doubleIndirect != null) {
        this.doubleIndirect.loadFrom(this);
      }

      if (this.indirect != null) {
        this.indirect.loadFrom(this);
      }

    }

    public void linkAll() {
      for(EncryptedFile.EntryBlock block : this.blocks) {
        if (block != null) {
          block.saveTo(this);
        }
      }

    }
  }

  /**
   * A block of 128 entries; index is this block's entry pointing down the current path, used by
   * the own-entry methods and clearAfterEntry.
   */
  private abstract class EntryBlock extends EncryptedFile.BaseBlock {
    public final int index;

    private EntryBlock(int blockIndex, int index) {
      super(blockIndex);
      this.index = index;
    }

    public void setEntry(int idx, byte[] updated) {
      if (updated != null && updated.length == HMAC_SIZE) {
        this.ensureBuffer();
        System.arraycopy(updated, 0, this.buffer, idx * HMAC_SIZE, HMAC_SIZE);
      } else {
        throw new RuntimeException("invalid modifyEntry data.");
      }
    }

    public void setOwnEntry(byte[] updated) {
      this.setEntry(this.index, updated);
    }

    public byte[] getEntry(int idx) {
      this.ensureBuffer();
      byte[] result = new byte[HMAC_SIZE];
      System.arraycopy(this.buffer, idx * HMAC_SIZE, result, 0, HMAC_SIZE);
      return result;
    }

    public byte[] getOwnEntry() {
      return this.getEntry(this.index);
    }

    /**
     * Zeroes entries index + 1 to 127, dropping references to later blocks while keeping entry
     * index itself.
     */
    public void clearAfterEntry() {
      this.ensureBuffer();
      Arrays.fill(this.buffer, (this.index + 1) * HMAC_SIZE, BLOCK_SIZE, (byte)0);
    }

    /**
     * HMAC over the buffer from startPosition to the end: the header starts at 32 to leave out its
     * own HMAC slot, and pointer blocks start at 0.
     */
    protected byte[] getTail(int startPosition) {
      this.ensureBuffer();
      return EncryptedFile.this.hmac(this.buffer, startPosition, BLOCK_SIZE - startPosition);
    }

    protected void verifyEntry(byte[] hmac, byte[] expectedHmac) throws EncryptedFile.IntegrityException {
      if (hmac != null && hmac.length == HMAC_SIZE) {
        if (!Arrays.equals(hmac, expectedHmac)) {
          throw new EncryptedFile.IntegrityException(EncryptedFile.this.getFileName());
        }
      } else {
        throw new EncryptedFile.IntegrityException(EncryptedFile.this.getFileName());
      }
    }

    public abstract void saveTo(EncryptedFile.BlockPath path);

    public abstract void loadFrom(EncryptedFile.BlockPath path) throws IOException;
  }

  // Block 0: entry 0 holds the header HMAC, 1 the format magic, 2 the file name HMAC, 3 the encrypted length.
  private final class HeaderBlock extends EncryptedFile.EntryBlock {
    /**
     * Always file block 0; index selects the header entry of a direct data block or pointer block.
     */
    private HeaderBlock(int index) {
      super(0, index);
    }

    public void writeFileNameHmac() {
      if (EncryptedFile.this.fileNameHmac == null) {
        throw new RuntimeException("Tried to create new SecureFileIO with null filenameHmac!");
      } else {
        this.setEntry(SLOT_FILENAME, EncryptedFile.this.fileNameHmac);
      }
    }

    /**
     * Puts the length as 8 big-endian bytes plus 8 zero bytes into one AES-CBC block under a fresh
     * random IV, stored as IV then ciphertext; only the header HMAC covers it, and saveTo and
     * writeBuffer must follow.
     */
    public void writeLength() {
      synchronized(EncryptedFile.this) {
        byte[] nonce = new byte[HALF_BLOCK];
        byte[] iv = new byte[IV_SIZE];
        CryptoProvider.generateRandomNumber(iv);
        ByteBuffer.wrap(nonce).asLongBuffer().put(EncryptedFile.this.length);
        byte[] encryptedLength = new byte[HALF_BLOCK];
        if (!CryptoProvider.encryptCBCNoPadding(EncryptedFile.this.aesKey, iv, nonce, encryptedLength)) {
          throw new RuntimeException("Error while encryption");
        }

        byte[] entry = new byte[HMAC_SIZE];
        System.arraycopy(iv, 0, entry, 0, IV_SIZE);
        System.arraycopy(encryptedLength, 0, entry, HALF_BLOCK, HALF_BLOCK);
        this.setEntry(EncryptedFile.SLOT_LENGTH, entry);
      }
    }

    /**
     * Decrypts entry 3 of the in-memory buffer into the shared length field, so it has to follow
     * loadFrom.
     */
    public void readLength() {
      synchronized(EncryptedFile.this) {
        byte[] entry = this.getEntry(EncryptedFile.SLOT_LENGTH);
        byte[] iv = new byte[IV_SIZE];
        byte[] encryptedLength = new byte[HALF_BLOCK];
        System.arraycopy(entry, 0, iv, 0, IV_SIZE);
        System.arraycopy(entry, HALF_BLOCK, encryptedLength, 0, HALF_BLOCK);
        byte[] decryptedLength = new byte[HALF_BLOCK];
        if (!CryptoProvider.decryptCBCNoPadding(EncryptedFile.this.aesKey, iv, encryptedLength, decryptedLength)) {
          throw new RuntimeException("Error while decryption");
        }

        EncryptedFile.this.length = ByteBuffer.wrap(decryptedLength).asLongBuffer().get(0);
      }
    }

    /**
     * Builds a header in memory with length 0; it throws without a name HMAC, and the caller still
     * writes the buffer.
     */
    private void initialize() throws EncryptedFile.IntegrityException {
      synchronized(EncryptedFile.this) {
        this.ensureBuffer();
        Arrays.fill(this.buffer, (byte)0);
        EncryptedFile.this.length = 0L;
        this.setEntry(SLOT_MAGIC, EncryptedFile.toUtf8(EncryptedFile.magicFor(EncryptedFile.this.ivVersion)));
        this.writeFileNameHmac();
        this.writeLength();
        this.saveTo(null);
      }
    }

    /**
     * The HMAC covers bytes 32 to 4095, every entry except entry 0 itself.
     */
    @Override
    public void saveTo(EncryptedFile.BlockPath path) {
      this.setEntry(SLOT_HMAC, this.getTail(HMAC_SIZE));
    }

    /**
     * Checks the magic first, so a file written with the other IV version fails there; the name
     * HMAC is checked only when a name is known, and the header HMAC last; path is ignored.
     */
    @Override
    public void loadFrom(EncryptedFile.BlockPath path) throws IOException {
      this.readBuffer();
      this.verifyEntry(this.getEntry(SLOT_MAGIC), EncryptedFile.toUtf8(EncryptedFile.magicFor(EncryptedFile.this.ivVersion)));
      if (EncryptedFile.this.fileNameHmac != null) {
        this.verifyEntry(this.getEntry(SLOT_FILENAME), EncryptedFile.this.fileNameHmac);
      }

      this.verifyEntry(this.getEntry(SLOT_HMAC), this.getTail(HMAC_SIZE));
    }
  }

  private final class DoublePointerBlock extends EncryptedFile.EntryBlock {
    private DoublePointerBlock(int blockIndex, int index) {
      super(blockIndex, index);
    }

    @Override
    public void saveTo(EncryptedFile.BlockPath path) {
      path.header.setOwnEntry(this.getTail(0));
    }

    /**
     * A zero header entry means the block was never written, so it starts as a zeroed buffer
     * without reading the file.
     */
    @Override
    public void loadFrom(EncryptedFile.BlockPath path) throws IOException {
      byte[] hmacs = path.header.getOwnEntry();
      if (EncryptedFile.isZeroBlock(hmacs)) {
        this.resetBuffer();
      } else {
        this.readBuffer();
        this.verifyEntry(hmacs, this.getTail(0));
      }

    }
  }

  private final class PointerBlock extends EncryptedFile.EntryBlock {
    private PointerBlock(int blockIndex, int index) {
      super(blockIndex, index);
    }

    @Override
    public void saveTo(EncryptedFile.BlockPath path) {
      byte[] hmacs = this.getTail(0);
      if (path.doubleIndirect != null) {
        path.doubleIndirect.setOwnEntry(hmacs);
      } else {
        path.header.setOwnEntry(hmacs);
      }

    }

    /**
     * The parent entry is in the double pointer block when there is one, otherwise in the header.
     */
    @Override
    public void loadFrom(EncryptedFile.BlockPath path) throws IOException {
      byte[] hmacs;
      if (path.doubleIndirect != null) {
        hmacs = path.doubleIndirect.getOwnEntry();
      } else {
        hmacs = path.header.getOwnEntry();
      }

      if (EncryptedFile.isZeroBlock(hmacs)) {
        this.resetBuffer();
      } else {
        this.readBuffer();
        this.verifyEntry(hmacs, this.getTail(0));
      }

    }
  }

  private final class DataBlock extends EncryptedFile.BaseBlock {
    private DataBlock(int blockIndex) {
      super(blockIndex);
    }

    /**
     * Encrypts straight into buffer under a random IV and stores IV and tag in the parent's entry;
     * nothing reaches disk until linkAll and the writes that follow.
     */
    public void writeBlock(EncryptedFile.BlockPath blockPath, byte[] data) {
      byte[] iv = new byte[IV_SIZE];
      CryptoProvider.generateRandomNumber(iv);
      byte[] tag = new byte[HALF_BLOCK];
      this.ensureBuffer();
      if (!CryptoProvider.encryptGCM(EncryptedFile.this.ivVersion, EncryptedFile.this.aesKey, iv, data, tag, this.buffer)) {
        throw new RuntimeException("Encrypt failed");
      } else {
        byte[] entry = new byte[HMAC_SIZE];
        System.arraycopy(iv, 0, entry, 0, IV_SIZE);
        System.arraycopy(tag, 0, entry, HALF_BLOCK, HALF_BLOCK);
        if (blockPath.indirect != null) {
          blockPath.indirect.setOwnEntry(entry);
        } else {
          blockPath.header.setOwnEntry(entry);
        }

      }
    }

    public byte[] readBlock(EncryptedFile.BlockPath blockPath) throws IOException {
      byte[] entry;
      if (blockPath.indirect != null) {
        entry = blockPath.indirect.getOwnEntry();
      } else {
        entry = blockPath.header.getOwnEntry();
      }

      // A zero entry yields 4096 zeros without reading; otherwise a GCM failure, such as a changed
      // ciphertext or tag, becomes an IntegrityException.
      if (EncryptedFile.isZeroBlock(entry)) {
        return new byte[BLOCK_SIZE];
      } else {
        this.readBuffer();
        byte[] iv = new byte[IV_SIZE];
        byte[] tag = new byte[HALF_BLOCK];
        byte[] result = new byte[BLOCK_SIZE];
        System.arraycopy(entry, 0, iv, 0, IV_SIZE);
        System.arraycopy(entry, HALF_BLOCK, tag, 0, HALF_BLOCK);
        if (!CryptoProvider.decryptGCM(EncryptedFile.this.ivVersion, EncryptedFile.this.aesKey, iv, this.buffer, tag, result)) {
          throw new EncryptedFile.IntegrityException(EncryptedFile.this.getFileName());
        } else {
          return result;
        }
      }
    }
  }

  /**
   * A block at file offset blockIndex × 4096, with a buffer allocated lazily and shared by all
   * entry accessors.
   */
  private abstract class BaseBlock {
    public final int blockIndex;
    public byte[] buffer;

    private BaseBlock(int blockIndex) {
      this.blockIndex = blockIndex;
    }

    public void readBuffer() throws IOException {
      this.ensureBuffer();
      // Position and read are separate calls on the shared channel, so they rely on the caller
      // holding the EncryptedFile monitor; a read past the end leaves the rest of the buffer
      // unchanged.
      EncryptedFile.this.channel.position((long)this.blockIndex * BLOCK_SIZE);
      EncryptedFile.this.channel.read(ByteBuffer.wrap(this.buffer));
    }

    public void writeBuffer() throws IOException {
      this.ensureBuffer();
      EncryptedFile.this.channel.position((long)this.blockIndex * BLOCK_SIZE);
      EncryptedFile.this.channel.write(ByteBuffer.wrap(this.buffer));
    }

    protected void ensureBuffer() {
      if (this.buffer == null) {
        this.buffer = new byte[BLOCK_SIZE];
      }

    }

    protected void resetBuffer() {
      this.buffer = new byte[BLOCK_SIZE];
    }
  }

  /**
   * An IOException subtype, so the constructor can catch it alone and rebuild a failing file while
   * other I/O errors pass through.
   */
  public static final class IntegrityException extends IOException {
    private IntegrityException(String fileName) {
      super("Failed integrity for: " + fileName);
    }
  }
}
