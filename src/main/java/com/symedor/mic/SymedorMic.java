package com.symedor.mic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Microphone capture at 48 kHz mono.
 *
 * <h3>Why the ring buffer</h3>
 * A dedicated reader thread keeps the platform record FIFO drained and stores samples into a
 * lock-guarded ring of one second; {@link #read(int)} copies only what is currently available
 * and never waits for new audio.
 *
 * <h3>Audio format</h3>
 * <ul>
 *   <li>48 kHz, mono, float32 preferred; 16-bit PCM fallback</li>
 *   <li>If float @48k is rejected by the platform, retries PCM16 @48k — same sample rate</li>
 * </ul>
 *
 * <h3>State</h3>
 * {@link #getState()} returns 0 when stopped, 1 while capturing and 2 after a read failure.
 */
public final class SymedorMic
{
	private static final String TAG = "SymedorMic";

	public static final int SAMPLE_RATE = 48000;

	/** Max copy per {@link #read} call (= 200 ms @ 48 kHz). */
	private static final int TRANSFER_SAMPLES = 9600;

	/** Samples per AudioRecord read (= 10 ms @ 48 kHz). */
	private static final int CHUNK_SAMPLES = 480;

	/** Ring capacity (= 1 s @ 48 kHz); oldest samples are dropped on overflow. */
	private static final int RING_SAMPLES = SAMPLE_RATE;

	private static final int ERR_INIT = -100;          // AudioRecord failed to initialize
	private static final int ERR_NOT_RECORDING = -101; // startRecording() didn't enter RECORDING state
	private static final int ERR_EXCEPTION = -102;     // Java-side exception in start/loop

	private final Object lock = new Object();
	private final float[] ring = new float[RING_SAMPLES];
	private final ByteBuffer transfer = ByteBuffer
		.allocateDirect(TRANSFER_SAMPLES * 4)
		.order(ByteOrder.nativeOrder());
	private final FloatBuffer transferFloats = transfer.asFloatBuffer();

	private AudioRecord record;
	private Thread readThread;
	private long ringWrite;
	private long ringRead;
	private long droppedSamples;

	private volatile boolean running;
	private volatile int state;
	private volatile int errorCode;
	private volatile boolean floatEncoding = true;
	private int currentSource = -1;

	/**
	 * Opens the requested input source at 48 kHz mono and starts capture.
	 *
	 * Returns true immediately if the same source is already capturing. Returns false on
	 * failure; {@link #getErrorCode()} then describes why.
	 */
	public synchronized boolean start(int source)
	{
		// The thread must be alive too, because a read failure ends the thread without clearing
		// record.
		if (state == 1 && record != null && currentSource == source &&
			readThread != null && readThread.isAlive())
		{
			return true;
		}

		stopInternal();

		return startInternal(source);
	}

	public synchronized void stop()
	{
		if (record == null && readThread == null)
		{
			state = 0;
			return;
		}

		stopInternal();

		Log.i(TAG, "capture stopped");
	}

	/**
	 * Writes up to min(available, maxSamples) float samples (≤ 200 ms per call) into the
	 * direct transfer buffer and returns the count. Never waits for new audio.
	 */
	public int read(int maxSamples)
	{
		synchronized (lock)
		{
			// The int cast holds because the fill level never exceeds RING_SAMPLES.
			int avail = (int)(ringWrite - ringRead);

			if (avail <= 0 || maxSamples <= 0)
			{
				return 0;
			}
			// Capped at TRANSFER_SAMPLES because the direct buffer holds only 9600 floats.
			int count = Math.min(Math.min(avail, maxSamples), TRANSFER_SAMPLES);

			((Buffer) transferFloats).clear();

			// The ring may wrap. Example: ringRead%48000=47900 and count=300 copies 100 samples
			// from the end, then 200 from index 0.
			int start = (int)(ringRead % RING_SAMPLES);
			int first = Math.min(count, RING_SAMPLES - start);
			transferFloats.put(ring, start, first);

			if (count > first)
			{
				transferFloats.put(ring, 0, count - first);
			}
			ringRead += count;

			return count;
		}
	}

	/** Reused direct buffer; filled by {@link #read}. */
	public ByteBuffer getTransferBuffer()
	{
		return transfer;
	}

	public int getState()
	{
		return state;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public long getDroppedSamples()
	{
		synchronized (lock)
		{
			return droppedSamples;
		}
	}

	/** True when the active AudioRecord produces float32; false after PCM16 fallback. */
	public boolean isFloatEncoding()
	{
		return floatEncoding;
	}

	private boolean startInternal(int source)
	{
		try
		{
			floatEncoding = true;

			AudioRecord ar = createRecord(source, AudioFormat.ENCODING_PCM_FLOAT);

			if (ar == null)
			{
				floatEncoding = false;
				ar = createRecord(source, AudioFormat.ENCODING_PCM_16BIT);
			}

			if (ar == null)
			{
				errorCode = ERR_INIT;
				state = 0;

				return false;
			}
			ar.startRecording();

			if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			{
				Log.e(TAG, "startRecording() did not enter RECORDING state (mic busy?)");

				try { ar.stop(); } catch (Throwable ignored) {}
				try { ar.release(); } catch (Throwable ignored) {}

				errorCode = ERR_NOT_RECORDING;
				state = 0;

				return false;
			}
			record = ar;
			currentSource = source;

			synchronized (lock)
			{
				// Counters are reset under the lock so read() never sees a mix of the old and new
				// session.
				ringWrite = 0;
				ringRead = 0;
				droppedSamples = 0;
			}
			errorCode = 0;
			running = true;
			state = 1;

			readThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					readLoop();
				}
			}, "SymedorMicRead");
			readThread.setDaemon(true);
			readThread.start();

			Log.i(TAG, "capture started source=" + source +
				" encoding=" + (floatEncoding ? "float" : "pcm16"));

			return true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "start failed", e);
			errorCode = ERR_EXCEPTION;
			state = 0;

			return false;
		}
	}

	/**
	 * Creates an initialized AudioRecord, or returns null. The buffer is the larger of
	 * 4× the platform minimum and one full transfer block for this encoding.
	 */
	private AudioRecord createRecord(int source, int encoding)
	{
		try
		{
			int min = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, encoding);

			if (min <= 0)
			{
				Log.w(TAG, "getMinBufferSize=" + min + " enc=" + encoding);

				return null;
			}

			int bytesPerFrame = (encoding == AudioFormat.ENCODING_PCM_FLOAT) ? 4 : 2;
			// Example for float: min=3840 bytes gives max(15360, 38400)=38400 bytes.
			int desired = Math.max(min * 4, bytesPerFrame * TRANSFER_SAMPLES);

			AudioRecord ar = new AudioRecord(
				source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				encoding, desired);

			if (ar.getState() == AudioRecord.STATE_INITIALIZED)
			{
				Log.i(TAG, "AudioRecord ok enc=" + encoding + " minBuf=" + min +
					" buf=" + desired);

				return ar;
			}
			Log.w(TAG, "AudioRecord failed to initialize (enc=" + encoding + ")");

			try { ar.release(); } catch (Throwable ignored) {}
		}
		catch (Throwable e)
		{
			Log.w(TAG, "createRecord failed enc=" + encoding + ": " + e);
		}

		return null;
	}

	private void readLoop()
	{
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch (Throwable ignored)
		{
		}
		// Record and encoding are captured once, so a later start() replacing the fields does not
		// change what this thread reads.
		final AudioRecord ar = record;
		final boolean floatPcm = floatEncoding;
		final float[] chunkF = new float[CHUNK_SAMPLES];
		final short[] chunkS = floatPcm ? null : new short[CHUNK_SAMPLES];

		if (ar == null)
		{
			return;
		}

		while (running)
		{
			int n;

			try
			{
				if (floatPcm)
				{
					n = ar.read(chunkF, 0, CHUNK_SAMPLES, AudioRecord.READ_BLOCKING);
				}
				else
				{
					// PCM16 fallback: normalize to float32 [-1,1]
					n = ar.read(chunkS, 0, CHUNK_SAMPLES);

					// Scales by 1/32768: -32768 maps to -1.0 and 32767 to about 0.99997.
					final float inv = 1.0f / 32768.0f;

					if (n > 0)
					{
						for (int i = 0; i < n; i++)
						{
							chunkF[i] = chunkS[i] * inv;
						}
					}
				}
			}
			catch (Throwable e)
			{
				// A failure while running is reported as a read failure. A failure after stop() is
				// a normal exit.
				if (running)
				{
					Log.e(TAG, "read threw", e);
					errorCode = ERR_EXCEPTION;
					state = 2;
				}

				return;
			}

			if (n > 0)
			{
				writeRing(chunkF, n);
			}
			else if (n < 0)
			{
				if (running)
				{
					Log.e(TAG, "read error " + n);
					errorCode = n;
					state = 2;
				}

				return;
			}
		}
	}

	private void writeRing(float[] src, int n)
	{
		synchronized (lock)
		{
			// Indices are monotonic counters, so their difference is the fill level
			// (0..RING_SAMPLES) and free is never negative.
			long free = RING_SAMPLES - (ringWrite - ringRead);

			// On overflow the oldest samples are skipped by advancing the reader. Example:
			// free=200, n=480 moves ringRead forward by 280 and adds 280 to droppedSamples. n is
			// at most CHUNK_SAMPLES, so one pass always fits.
			if (n > free)
			{
				long overwrite = n - free;
				ringRead += overwrite;
				droppedSamples += overwrite;
			}
			int start = (int)(ringWrite % RING_SAMPLES);
			int first = Math.min(n, RING_SAMPLES - start);
			System.arraycopy(src, 0, ring, start, first);

			if (n > first)
			{
				System.arraycopy(src, first, ring, 0, n - first);
			}
			ringWrite += n;
		}
	}

	private void stopInternal()
	{
		// Clearing the flag first makes the read thread treat the failure or early return caused
		// by stopping as a normal exit, so state is not set to 2.
		running = false;

		AudioRecord ar = record;

		if (ar != null)
		{
			// Stopping the record before the join lets a blocking read return, so the join is not
			// spent waiting on audio.
			try { ar.stop(); } catch (Throwable ignored) {}
		}
		Thread t = readThread;

		if (t != null)
		{
			// The wait is capped at 500 ms. Release follows the join so the read thread is
			// normally no longer reading from the record when it is released.
			try { t.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		readThread = null;

		if (ar != null)
		{
			try { ar.release(); } catch (Throwable ignored) {}
		}
		record = null;
		currentSource = -1;
		state = 0;
	}
}
