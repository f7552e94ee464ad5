/*
 * Installs a sine tone as Robolectric's microphone source and starts SymedorMic on the chosen
 * audio source. It then polls read every 20 ms for 50 frames, reading each batch out of the direct
 * transfer buffer to track the peak level and rising zero crossings. Finally it prints the
 * estimated frequency and dropped count, then stops capture.
 */
package com.symedor.mic;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Plays the game's part: starts capture, reads once a frame for about a second, stops. Not a test;
 * run it with mvn -q test -Dtest=GameExample [-Dtone.hz=440] [-Dtone.level=0.5] [-Dmic.source=1].
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	@Test
	public void run() throws InterruptedException
	{
		ShadowAudioRecord.setSource(new ToneMicrophone(
			Double.parseDouble(System.getProperty("tone.hz", "440")),
			Double.parseDouble(System.getProperty("tone.level", "0.5"))));
		int source = Integer.getInteger("mic.source", MediaRecorder.AudioSource.MIC);

		SymedorMic mic = new SymedorMic();
		boolean started = mic.start(source);
		System.out.println("start(" + source + ") = " + started + " state=" + mic.getState() +
			" error=" + mic.getErrorCode() + " float=" + mic.isFloatEncoding());

		if (!started)
		{
			return;
		}
		// A native caller reads the floats straight out of the direct buffer's memory.
		FloatBuffer floats = mic.getTransferBuffer().asFloatBuffer();
		long total = 0;
		int crossings = 0;
		float peak = 0;
		float last = 0;

		for (int frame = 0; frame < 50; frame++)
		{
			Thread.sleep(20);
			// Asking for SAMPLE_RATE samples asks for a whole second, so each call takes whatever
			// the ring holds, up to read's own limit.
			int n = mic.read(SymedorMic.SAMPLE_RATE);

			for (int i = 0; i < n; i++)
			{
				float s = floats.get(i);
				peak = Math.max(peak, Math.abs(s));

				// Only negative-to-nonnegative steps count, one per sine cycle; last starts at 0,
				// so the very first sample never counts.
				if (last < 0 && s >= 0)
				{
					crossings++;
				}
				last = s;
			}
			total += n;
		}
		// Crossings per sample times the rate gives Hz, e.g. 440 crossings over 48000 samples at
		// 48000 Hz give 440; Math.max avoids dividing by zero when nothing was read.
		System.out.println(String.format(Locale.ROOT, "read %d samples peak=%.3f hz=%d dropped=%d",
			total, peak, Math.round(crossings * (double) SymedorMic.SAMPLE_RATE / Math.max(total, 1)),
			mic.getDroppedSamples()));

		mic.stop();
		System.out.println("stop: state=" + mic.getState());
	}
}
