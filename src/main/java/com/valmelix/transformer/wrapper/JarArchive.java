/*
 * Reads a whole JAR from an FPFile into memory when constructed, then serves entries, bytes and
 * the manifest from memory using JarFile-style method names. Each entry is kept in insertion order
 * in a list and by name in a map, and its bytes sit in a ByteArrayOutputStream under the same
 * name. The manifest comes from the JarInputStream, or later from a META-INF/MANIFEST.MF entry.
 */
package com.valmelix.transformer.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarArchive{

  /**
   * Accepts only OPEN_READ, OPEN_DELETE or both; any other mode, 0 included, throws
   * IllegalArgumentException before the file is read.
   */
  public JarArchive(FPFile file, boolean verify, int mode) throws IOException{
    if((mode == OPEN_READ) || (mode == OPEN_DELETE) || (mode == (OPEN_READ | OPEN_DELETE))){
      // The full path, as JarFile.getName gives.
      name = file.getPath();
      JarInputStream jis = new JarInputStream(new FPFileInputStream(file), verify);
      try{
        // Each entry's bytes are drained right after getNextJarEntry, because the stream yields
        // only the current entry. A repeated name keeps both JarEntry objects in the list, but the
        // maps keep only the last one.
        for(JarEntry je = jis.getNextJarEntry(); je != null; je = jis.getNextJarEntry()){
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          byte[] buf = new byte[1024];
          for(int n = jis.read(buf); (n != -1); n = jis.read(buf))
            os.write(buf, 0, n);
          entries.add(je);
          mapEntry.put(je.getName(), je);
          mapData.put(je.getName(), os);
        }
        // JarInputStream reads META-INF/MANIFEST.MF itself, so it never comes as an entry.
        manifest = jis.getManifest();
      } finally{
        jis.close();
      }
      // Deletion comes only after the stream is closed and all data is held in memory.
      if((mode & OPEN_DELETE) != 0)
        file.delete();          
    } else{
      throw new IllegalArgumentException();
    }
  }
  
  public JarArchive(FPFile file) throws IOException{
    this(file, OPEN_READ);
  }

  public JarArchive(FPFile file, boolean verify) throws IOException{
    this(file, verify, OPEN_READ);
  }

  public JarArchive(String name, boolean verify) throws IOException{
    this(new FPFile(name), verify, OPEN_READ);
  }

  public JarArchive(String name, int mode) throws IOException{
    this(new FPFile(name), mode);
  }

  public JarArchive(FPFile file, int mode) throws IOException{
    this(file, false, mode);
  }

  public JarArchive(String name) throws IOException{
    this(new FPFile(name));
  }

  public static final int OPEN_DELETE;
  public static final int OPEN_READ;

  public Enumeration<? extends JarEntry> entries(){
    return(Collections.enumeration(entries));
  }

  public ZipEntry getEntry(String name){
    return(mapEntry.get(name));
  }

  public JarEntry getJarEntry(String name){
    return(mapEntry.get(name));
  }

  public Manifest getManifest() throws IOException{
    if(manifest != null)
      return(manifest);
    // With no such entry, getEntry gives null and getInputStream throws NullPointerException. That
    // exception is swallowed, so null is returned.
    ZipEntry ent = getEntry(MANIFEST_NAME);
    try{
      InputStream in = getInputStream(ent);
      try{
        manifest = new Manifest(in);
      } finally{
        in.close();
      }
    } catch(NullPointerException e){}
    return(manifest);
  }

  public InputStream getInputStream(ZipEntry ent){
    // toByteArray copies the bytes, so each call gets its own stream. An unknown entry name throws
    // NullPointerException.
    return(new ByteArrayInputStream(mapData.get(ent.getName()).toByteArray()));
  }

  public String getName(){
    return(name);
  }

  public int size(){
    return(entries.size());
  }

  /**
   * Nothing to release, since the constructor read and closed the file.
   */
  public void close(){
  }

  public static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";

  private List<JarEntry> entries;
  private Manifest manifest;
  {
    entries = new ArrayList<JarEntry>();
    mapEntry = new HashMap<String, JarEntry>();
    mapData = new HashMap<String, ByteArrayOutputStream>();
  }
  private Map<String, JarEntry> mapEntry;
  private Map<String, ByteArrayOutputStream> mapData;

  private String name;

  static{
    OPEN_DELETE = ZipFile.OPEN_DELETE;
    OPEN_READ = ZipFile.OPEN_READ;
  }

}
