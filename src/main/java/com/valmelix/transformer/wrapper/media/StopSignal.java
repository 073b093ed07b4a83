package com.valmelix.transformer.wrapper.media;

/** Tells a recording copy that the recorder stopped, or that the copy must end. */
abstract class StopSignal
{
	abstract void stop();

	abstract void interrupt();

	void dispose()
	{
	}
}
