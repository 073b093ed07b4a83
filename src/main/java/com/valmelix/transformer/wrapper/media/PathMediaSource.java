/*
 * Opens the encrypted file at a given path, read-only, for LazyFileMediaSource.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.FileNotFoundException;

class PathMediaSource extends LazyFileMediaSource
{
	private final String path;

	PathMediaSource(String path)
	{
		// A "file://" prefix is dropped, as FileMediaSource does.
		this.path = path.startsWith("file://") ? path.substring("file://".length()) : path;
	}

	@Override
	protected EncryptedRandomAccessFile openFile() throws FileNotFoundException
	{
		// Called by getFile only while no file is open.
		return new EncryptedRandomAccessFile(path, "r");
	}
}
