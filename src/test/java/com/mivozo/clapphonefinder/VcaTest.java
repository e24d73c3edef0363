/*
 * Feeds Robolectric's AudioRecord shadow with Microphone buffers. Each Microphone makes itself the
 * global source when it is built, so a later one replaces an earlier one mid-test, and
 * clearMicrophone drops the source after every test. Detection runs off the test thread, so the
 * tests poll with 10 ms sleeps in loops bounded at about 5 s.
 */
package com.mivozo.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Clap detection: the service, its detector and sampler, and the launcher that starts it. */
@RunWith(RobolectricTestRunner.class)
public class VcaTest {

	/**
	 * QUIET gives an all-zero buffer, the same as a read from an emptied queue.
	 */
	static final int CLAP = 8000, QUIET = 0;

	/**
	 * Microphone input, one 1024-sample buffer a read, then silence: white noise of the given
	 * amplitude, each value held over two samples; at CLAP that is a clap to musicg's ClapApi.
	 */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * One amplitude is polled per read. spent turns true on the first read that finds none. It
		 * is volatile because the recording side sets it while the test thread polls it.
		 */
		final Deque<Integer> reads;
		volatile boolean spent;

		Microphone(Integer... amplitudes) {
			reads = new ArrayDeque<>(Arrays.asList(amplitudes));
			ShadowAudioRecord.setSource(this);
		}

		@Override
		public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			Integer amplitude = reads.poll();
			spent = amplitude == null;
			// A fresh Random(1) on every read makes all buffers of the same amplitude identical.
			Random random = new Random(1);
			// Each 4-byte step writes one little-endian 16-bit sample twice. So a 2048-byte read
			// holds 1024 samples from 512 random values, each in the range -8000 to 8000 at CLAP.
			for (int i = offset; i + 3 < offset + size; i += 4) {
				short sample = (short) (amplitude == null ? 0 : (random.nextDouble() * 2 - 1) * amplitude);
				data[i] = data[i + 2] = (byte) sample;
				data[i + 1] = data[i + 3] = (byte) (sample >> 8);
			}
			return size;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	/** Counts how often the detector fires once its input is spent. */
	private int detections(Microphone microphone) throws InterruptedException {
		AudioSampler sampler = new AudioSampler();
		sampler.startRecording();
		ClapDetector detector = new ClapDetector(sampler);
		int[] fired = {0};
		detector.setListener(() -> fired[0]++);
		detector.start();
		// Waits up to 5 s for the microphone to run out, then 50 ms more so that the last buffers
		// are handled before detection stops.
		for (int i = 0; i < 500 && !microphone.spent; i++) Thread.sleep(10);
		Thread.sleep(50);
		detector.stopDetecting();
		sampler.stopRecording();
		return fired[0];
	}

	@Test
	public void firstClapOpensTheAlarmAndStopsTheService() throws Exception {
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("running", true).apply();
		// Silence while the service starts, so nothing can be detected before the claps are
		// queued.
		new Microphone();
		ServiceController<Vca> controller = Robolectric.buildService(Vca.class, new Intent(app, Vca.class).putExtra("action", "start"));
		Vca service = controller.create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		new Microphone(CLAP, QUIET, CLAP);

		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clapWithoutRunningOnlyStopsTheService() throws Exception {
		Microphone microphone = new Microphone(CLAP, CLAP);
		Vca service = Robolectric.buildService(Vca.class).create().startCommand(0, 1).get();
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Both claps are read even with "running" never set, so the service listened and then
		// started no alarm.
		assertTrue(microphone.reads.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void detectorFiresOnTwoClapsWithinThreeReads() throws Exception {
		// One quiet read between the claps still fires. Two quiet reads put the second clap
		// outside the three-read window.
		assertEquals(1, detections(new Microphone(CLAP, QUIET, CLAP)));
		assertEquals(0, detections(new Microphone(CLAP)));
		assertEquals(0, detections(new Microphone(CLAP, QUIET, QUIET, CLAP)));
		// Loud noise passes the loudness gate but is no clap to ClapApi.
		assertEquals(0, detections(new Microphone(30000, 30000, 30000)));
	}

	@Test
	public void samplerPassesOnlyLoudBuffers() {
		new Microphone(QUIET, 100, CLAP);
		AudioSampler sampler = new AudioSampler();
		sampler.startRecording();
		assertNull(sampler.readLoudBuffer());
		assertNull(sampler.readLoudBuffer());
		assertNotNull(sampler.readLoudBuffer());
		sampler.stopRecording();
	}

	@Test
	public void launcherDefersAStopUntilTheServiceReleases() {
		ServiceLauncher launcher = new ServiceLauncher(Vca.class);
		launcher.start(app);
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		launcher.stop(app);
		// The stop is held back: no stopService is recorded while no service has released the
		// launcher.
		assertNull(shadowOf(app).getNextStoppedService());

		Vca service = Robolectric.buildService(Vca.class).get();
		// release makes the service stop itself, applying the earlier stop. From then on, a stop
		// goes straight to stopService.
		launcher.release(service);
		assertTrue(shadowOf(service).isStoppedBySelf());

		launcher.stop(app);
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Queues three reads and requires that none of them is taken within 200 ms, meaning nothing is
	 * still recording.
	 */
	private void assertMicrophoneIdle() throws InterruptedException {
		Microphone claps = new Microphone(CLAP, QUIET, CLAP);
		Thread.sleep(200);
		assertEquals(3, claps.reads.size());
	}

	@Test
	public void stopActionOrStoppingTheServiceEndsDetection() throws Exception {
		new Microphone();
		Vca service = Robolectric.buildService(Vca.class).create().startCommand(0, 1).get();
		// A "stop" action must stop the service and leave the foreground. Destroying the service
		// without that action must also end detection.
		service.onStartCommand(new Intent(app, Vca.class).putExtra("action", "stop"), 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertMicrophoneIdle();

		new Microphone();
		Robolectric.buildService(Vca.class).create().startCommand(0, 1).destroy();
		assertMicrophoneIdle();
	}
}
