package com.valmelix.transformer.wrapper.media;

/** The single byte range of a "Range: bytes=start-[end]" header. */
final class RangeRequest
{
	boolean partial;
	long start;
	Long end;

	void parseHeader(String line)
	{
		int at = line.indexOf("bytes=");
		if (at < 0)
			return;
		String spec = line.substring(at + "bytes=".length()).trim();
		int dash = spec.indexOf('-');
		// A suffix range ("bytes=-500") or a malformed one leaves the request a full one.
		if (dash <= 0)
			return;
		try
			{
				long first = Long.parseLong(spec.substring(0, dash).trim());
				String last = spec.substring(dash + 1).trim();
				end = last.isEmpty() ? null : Long.valueOf(last);
				start = first;
				partial = true;
			}
		catch (NumberFormatException e)
			{
				end = null;
			}
	}
}
