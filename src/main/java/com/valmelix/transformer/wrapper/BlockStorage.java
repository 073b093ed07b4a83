/*
 * Contract for storage addressed in fixed 4096-byte blocks, with block reads and writes by id, a
 * logical length and a file name.
 */
package com.valmelix.transformer.wrapper;

import java.io.IOException;

public interface BlockStorage {
  int BLOCK_SIZE = 4096;

  int read(int dataBlockId, byte[] buffer) throws IOException;

  void write(int dataBlockId, byte[] buffer, int length) throws IOException;

  void setSize(long size) throws IOException;

  long size() throws IOException;

  void setFileName(String fileName) throws IOException;
}
