/*
 * Pairs a byte array with the count of valid bytes in it. The array is stored as given, not
 * copied.
 */
package com.garralin.vtile.commons.pipeline;

public final class MiGzBuffer
{
	private final byte[] _data;

	private final int _length;

	public byte[] getData()
	{
		return _data;
	}

	public int getLength()
	{
		return _length;
	}

	public MiGzBuffer(byte[] data, int length)
	{
		this._data = data;
		this._length = length;
	}
}
