/*
 * Adapts an EncryptedRandomAccessFile to OutputStream, passing each write straight to it once
 * openCheck finds a file. Constructors taking a name or FPFile open the file in "rw" mode and
 * either seek to its end for append or truncate it to zero. Constructors taking a descriptor wrap
 * it directly. isOpen guards close and flush, so the file is closed once and flushed through
 * almostFlush only while open. PlainFileOutputStream is a FileOutputStream that unwraps FPFile to
 * a java.io.File.
 */
package com.valmelix.transformer.wrapper;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RandomFileOutputStream extends OutputStream{

  /**
   * With append set, writes go after the existing content; otherwise the file is cut to zero length. A
   * null file leaves the stream closed and with no backing file.
   */
  private RandomFileOutputStream(EncryptedRandomAccessFile file, boolean append){
    if(file == null)
      return;
    try{
      fileDescriptor = file.getFD();
      if(append)
        file.seek(file.length());
      else if(file.length() != 0)
        file.setLength(0);
    } catch(IOException e){
      // This private constructor declares no checked exception, so failures from getFD, seek or
      // setLength are rethrown unchecked.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    // raf and isOpen are set only after positioning succeeds.
    raf = file;
    isOpen = true;
  }

  public RandomFileOutputStream(String name) throws FileNotFoundException{
    this(name, false);
  }

  public RandomFileOutputStream(String name, boolean append) throws FileNotFoundException{
    this(new EncryptedRandomAccessFile(name, "rw"), append);
  }

  public RandomFileOutputStream(FPFile file) throws FileNotFoundException{
    this(file, false);
  }

  public RandomFileOutputStream(FPFile file, boolean append) throws FileNotFoundException{
    this(new EncryptedRandomAccessFile(file, "rw"), append);
  }

  public RandomFileOutputStream(FPFileDescriptor fd){
    this(fd.getFile(false), false);
    // Replaces the descriptor taken from the file with the one passed in, so getFD returns the
    // caller's object.
    fileDescriptor = fd;
  }

  public RandomFileOutputStream(FileDescriptor fd){
    this(fd, false);
  }

  public RandomFileOutputStream(FileDescriptor fd, boolean noEncrypt){
    try{
      raf = new EncryptedRandomAccessFile(fd, false, noEncrypt);
    } catch(IOException e){
      throw new RuntimeException(e);
    }
    fileDescriptor = raf.getFD();
    isOpen = true;
  }

  /** A stream whose descriptor could not be opened has no file; writes fail as on a closed stream. */
  private void openCheck() throws IOException{
    if(raf == null)
      throw new IOException("Stream Closed");
  }

  @Override
  public void write(int b) throws IOException{
    openCheck();
    raf.write(b);
  }

  @Override
  public void write(byte[] buf) throws IOException{
    // An empty array returns before openCheck, so writing it never fails, even with no file.
    if(buf.length == 0)
      return;
    openCheck();
    raf.write(buf);
  }

  @Override
  public void write(byte[] buf, int offset, int count) throws IOException{
    if(buf == null)
      throw new NullPointerException();
    if(offset < 0 || count < 0 || offset + count > buf.length)
      throw new IndexOutOfBoundsException();
    // Like the empty-array case, zero bytes succeed without a file, but only after the bounds
    // checks.
    if(count == 0)
      return;
    openCheck();
    raf.write(buf, offset, count);
  }

  @Override
  public void close() throws IOException{
    // isOpen keeps a second close, or close from finalize after an explicit close, from closing
    // raf again.
    if(isOpen){
      raf.close();
      isOpen = false;
    }
  }

  public final FPFileDescriptor getFD(){
    return(fileDescriptor);
  }

  public FPFileChannel getChannel(){
    return(raf.getChannel());
  }

  @Override
  protected void finalize() throws IOException{
    close();
  }

  private FPFileDescriptor fileDescriptor;
  private boolean isOpen;
  private EncryptedRandomAccessFile raf;

  @Override
  public void flush() throws IOException {
    // Does nothing once closed or when no file was opened.
    if (this.isOpen) {
      this.raf.almostFlush();
    }
  }

  public static class PlainFileOutputStream extends FileOutputStream{

    public PlainFileOutputStream(FPFile file) throws FileNotFoundException{
      super(file.getFile());
    }

    public PlainFileOutputStream(FPFile file, boolean append) throws FileNotFoundException{
      super(file.getFile(), append);
    }

    public PlainFileOutputStream(String name) throws FileNotFoundException{
      this(new FPFile(name));
    }

    public PlainFileOutputStream(String name, boolean append) throws FileNotFoundException{
      this(new FPFile(name), append);
    }

    public PlainFileOutputStream(FileDescriptor fd){
      super(fd);
    }
  }

}
