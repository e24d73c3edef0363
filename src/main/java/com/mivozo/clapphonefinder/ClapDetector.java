/*
 * Runs clap detection on its own worker thread. Each loop pulls a loud buffer from the shared
 * AudioSampler, asks the musicg ClapApi whether it holds a clap, and slides the answer into a
 * three-slot window; quiet buffers push false. When two slots are true, the window is cleared and
 * the listener is called on the worker thread. start creates the worker and stopDetecting clears
 * it, which ends the loop after the current read.
 */
package com.mivozo.clapphonefinder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

public class ClapDetector extends Thread {
	public interface ClapListener {
		void onClap();
	}
	
	private AudioSampler sampler;
	private LinkedList<Boolean> recentWindow;
	private int hitCount;
	private int detections = 0;
	private ClapApi api;
	private int windowSize = 3;
	private int threshold = 2;
	private volatile Thread worker;
	private ClapListener listener;
	
	/**
	 * Builds the WaveHeader that ClapApi needs from the recorder's own encoding, channel setting
	 * and sample rate, so the analysis matches the captured bytes.
	 */
	ClapDetector(AudioSampler sampler) {
		recentWindow = new LinkedList<Boolean>();
		
		this.sampler = sampler;
		
		AudioRecord rec = sampler.getRecorder();
		
		int sampleSizeInBits = 0;
		if( rec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ) {
		    sampleSizeInBits =  16;
		} else if( rec.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ) {
		    sampleSizeInBits =  8;
		}
        int numberOfChannels = (rec.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) ? 1 : 0;
        
		WaveHeader header = new WaveHeader();
		header.setChannels(numberOfChannels);
		header.setBitsPerSample(sampleSizeInBits);
		header.setSampleRate(rec.getSampleRate());
        api = new ClapApi(header);
	}
	
	private void resetWindow() {
		hitCount = 0;
		recentWindow.clear();
		for (int i = 0; i < windowSize; i++) {
			recentWindow.add(false);
		}
	}
	
	public void stopDetecting() {
		worker = null;
	}
	
	public void setListener(ClapListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		boolean isClap;

						
		try{
			resetWindow();
			Thread myThread = Thread.currentThread();

			while (worker == myThread) {
				byte[] b = sampler.readLoudBuffer();

				if (b != null) {
					// If isClap throws, the buffer is dropped and the window is left unchanged.
					try{
						isClap = api.isClap(b);
						// hitCount stays equal to the number of true slots; e.g. [F,F,T] plus a
						// clap gives [F,T,T] with count 2, which fires.
						if (recentWindow.getFirst() == true) hitCount--; 
						recentWindow.removeFirst();
						recentWindow.add(isClap);
						if (isClap) hitCount++;
						if (hitCount >= threshold) {
							resetWindow();
							detections++;
							if (listener != null) listener.onClap();
						}
					}catch(Exception e){

					}

				} else {
					if (recentWindow.getFirst() == true) hitCount--;
					recentWindow.removeFirst();
					recentWindow.add(false);
				}
			}
		}catch(Exception e){

		}
	}
	
	@Override
	public void start() {
		// run loops only while worker is the current thread, so detection runs on the thread
		// created here; calling run directly would exit at once.
		worker = new Thread(this);
		worker.start();
	}
}
