/*
 * Drives SymedorMic under Robolectric by installing fake sources in ShadowAudioRecord and checking
 * state and error codes, reads into the transfer buffer, ring capacity and drop counting, failure
 * recovery and the PCM16 fallback. The reader thread fills the ring asynchronously, so tests poll
 * with waitFor until a source has drained or a state is reached before asserting. tearDown stops
 * the mic and clears the source so no reader thread or source carries into the next test.
 */
package com.symedor.mic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SymedorMicTest
{
	private static final int MIC = MediaRecorder.AudioSource.MIC;

	private final SymedorMic mic = new SymedorMic();

	/** Hands out the values 0, 1, 2, ... up to a limit, then records silence of no length. */
	private static class Ramp implements ShadowAudioRecord.AudioRecordSource
	{
		final int limit;
		volatile int next;
		volatile boolean drained;
		volatile int result; // a negative count to hand out once, or 0

		Ramp(int limit)
		{
			this.limit = limit;
		}

		@Override
		public int readInFloatArray(float[] data, int offset, int size, boolean blocking)
		{
			// A pending error is returned before any data and then cleared, so the reader's next
			// attempt records normally.
			if (result != 0)
			{
				int r = result;
				result = 0;
				return r;
			}
			int n = Math.min(size, limit - next);

			for (int i = 0; i < n; i++)
			{
				data[offset + i] = next++;
			}
			// Called again means the last chunk has reached the ring.
			drained = n == 0;
			// Once exhausted, the 5 ms pause keeps the reader thread from spinning on empty reads.
			sleep(n == 0 ? 5 : 0);

			return n;
		}
	}

	/** Float is rejected by the platform, and the PCM16 record hands out full-scale negative samples. */
	@Implements(AudioRecord.class)
	public static class ShadowFloatRejected
	{
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format)
		{
			// Failing the float buffer size query makes float setup fail, which pushes SymedorMic
			// onto PCM16.
			return format == AudioFormat.ENCODING_PCM_FLOAT ? AudioRecord.ERROR_BAD_VALUE : 3840;
		}

		@Implementation
		protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking)
		{
			// Short.MIN_VALUE is -32768, which divided by 32768 gives exactly -1.0.
			Arrays.fill(data, offset, offset + size, Short.MIN_VALUE);
			sleep(10);

			return size;
		}
	}

	@After
	public void tearDown()
	{
		mic.stop();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startCapturesAndSecondStartKeepsSession()
	{
		Ramp ramp = install(new Ramp(480));

		assertTrue(mic.start(MIC));
		assertEquals(1, mic.getState());
		assertEquals(0, mic.getErrorCode());
		assertTrue(mic.isFloatEncoding());
		waitFor(() -> ramp.drained);

		// A restart would have emptied the ring.
		assertTrue(mic.start(MIC));
		// All 480 ramp values are still buffered, starting with 0.
		assertEquals(480, mic.read(9600));
		assertEquals(0f, floats().get(0), 0f);
	}

	@Test
	public void readCopiesToneIntoTransferBuffer()
	{
		install(new ToneMicrophone(1000, 0.5));
		mic.start(MIC);
		// The ring fills a chunk at a time, so the first read that succeeds starts at sample 0.
		waitFor(() -> mic.read(48) == 48);

		FloatBuffer f = floats();
		for (int i = 0; i < 48; i++)
		{
			// Sample i of a 1000 Hz tone at 48000 Hz with level 0.5, matching ToneMicrophone's
			// phase, which starts at 0.
			assertEquals(0.5 * Math.sin(2 * Math.PI * 1000 * i / 48000.0), f.get(i), 1e-6);
		}
	}

	@Test
	public void stopEndsCaptureAndIsHarmlessWhenIdle()
	{
		mic.stop();
		assertEquals(0, mic.getState());

		install(new ToneMicrophone(440, 0.5));
		mic.start(MIC);
		mic.stop();

		assertEquals(0, mic.getState());
		assertFalse(readerAlive());
		mic.stop();
		assertEquals(0, mic.getState());
	}

	@Test
	public void readIsCappedAndNeverWaits()
	{
		Ramp ramp = install(new Ramp(20000));
		// Before start there is nothing to read, so the result is 0.
		assertEquals(0, mic.read(100));

		mic.start(MIC);
		waitFor(() -> ramp.drained);

		assertEquals(0, mic.read(0));
		assertEquals(100, mic.read(100));
		// Each read is capped at 9600: after 0..99 come 100..9699, then 9700..19299, then the last
		// 700, 19300..19999, so index 699 holds 19999.
		assertEquals(9600, mic.read(48000));
		assertEquals(100f, floats().get(0), 0f);
		assertEquals(9600, mic.read(48000));
		assertEquals(700, mic.read(48000));
		assertEquals(19999f, floats().get(699), 0f);

		long t = System.nanoTime();
		// An empty ring gives 0 at once; the 100 ms bound shows read does not wait for data.
		assertEquals(0, mic.read(48000));
		assertTrue(System.nanoTime() - t < 100_000_000L);
	}

	@Test
	public void overflowDropsOldestAndKeepsNewestInOrderAcrossWrap()
	{
		Ramp ramp = install(new Ramp(49000));
		mic.start(MIC);
		waitFor(() -> ramp.drained);

		// 49000 samples were written and 1000 dropped, so the ring keeps the newest 48000, values
		// 1000 to 48999, read back in order.
		assertEquals(1000, mic.getDroppedSamples());
		int expected = 1000;
		for (int n; (n = mic.read(9600)) > 0; )
		{
			FloatBuffer f = floats();
			for (int i = 0; i < n; i++)
			{
				assertEquals(expected++, f.get(i), 0f);
			}
		}
		assertEquals(49000, expected);
	}

	@Test
	public void readFailureSetsStateTwoAndStartRecovers()
	{
		Ramp ramp = install(new Ramp(480));
		// The first read returns this error, so the reader stops and sets state 2 with that code.
		ramp.result = AudioRecord.ERROR_INVALID_OPERATION;
		mic.start(MIC);
		waitFor(() -> mic.getState() == 2);
		assertEquals(AudioRecord.ERROR_INVALID_OPERATION, mic.getErrorCode());
		// The thread sets state 2 just before it returns, so its end may come a moment later.
		waitFor(() -> !readerAlive());

		assertTrue(mic.start(MIC));
		assertEquals(1, mic.getState());
		assertEquals(0, mic.getErrorCode());
		waitFor(() -> ramp.drained);
		assertEquals(480, mic.read(9600));

		// A throwing read is a failure too.
		mic.stop();
		install(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInFloatArray(float[] data, int offset, int size, boolean blocking)
			{
				throw new IllegalStateException("device gone");
			}
		});
		mic.start(MIC);
		waitFor(() -> mic.getState() == 2);
		// The expected code when the source's read throws instead of returning.
		assertEquals(-102, mic.getErrorCode());
	}

	@Test
	public void invalidSourceFailsWithInitError()
	{
		// -5 is not a valid audio source, so start fails without leaving state 0.
		assertFalse(mic.start(-5));
		assertEquals(0, mic.getState());
		assertEquals(-100, mic.getErrorCode());
	}

	@Test
	@Config(shadows = ShadowFloatRejected.class)
	public void rejectedFloatFallsBackToPcm16ScaledBy32768()
	{
		assertTrue(mic.start(MIC));
		assertFalse(mic.isFloatEncoding());
		waitFor(() -> mic.read(1) == 1);

		assertEquals(-1.0f, floats().get(0), 0f);
	}

	private static <T extends ShadowAudioRecord.AudioRecordSource> T install(T source)
	{
		ShadowAudioRecord.setSource(source);
		return source;
	}

	private FloatBuffer floats()
	{
		return mic.getTransferBuffer().asFloatBuffer();
	}

	private static boolean readerAlive()
	{
		// The reader thread is found by its name, SymedorMicRead.
		return Thread.getAllStackTraces().keySet().stream()
			.anyMatch(t -> t.getName().equals("SymedorMicRead") && t.isAlive());
	}

	private static void waitFor(BooleanSupplier condition)
	{
		// Polls for up to 5 seconds; the assertion fails the test on timeout.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(2);
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the interruption is not lost.
			Thread.currentThread().interrupt();
		}
	}
}
