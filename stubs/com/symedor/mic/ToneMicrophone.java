/*
 * Always fills every requested sample; a non-blocking read returns the full size at once, while a
 * real AudioRecord returns only what has been recorded so far.
 */
package com.symedor.mic;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device microphone, which is not rebuilt here: installed with
 * ShadowAudioRecord.setSource, it feeds Robolectric's AudioRecord a sine of the given frequency
 * and level, at the pace a real microphone records.
 */
public final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource
{
	private final double step;
	private final double level;
	private double phase;

	public ToneMicrophone(double hz, double level)
	{
		step = 2 * Math.PI * hz / SymedorMic.SAMPLE_RATE;
		this.level = level;
	}

	@Override
	public int readInFloatArray(float[] data, int offset, int size, boolean blocking)
	{
		for (int i = 0; i < size; i++)
		{
			data[offset + i] = (float) next();
		}
		return pace(size, blocking);
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean blocking)
	{
		for (int i = 0; i < size; i++)
		{
			data[offset + i] = (short) Math.round(next() * Short.MAX_VALUE);
		}
		return pace(size, blocking);
	}

	/** The phase carries over from one read to the next, so the tone has no seams. */
	private synchronized double next()
	{
		double sample = level * Math.sin(phase);
		phase = (phase + step) % (2 * Math.PI);

		return sample;
	}

	/** A blocking read returns no sooner than the microphone could have recorded the samples. */
	private static int pace(int size, boolean blocking)
	{
		if (blocking)
		{
			try
			{
				Thread.sleep(size * 1000L / SymedorMic.SAMPLE_RATE);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}
}
