/*
 * Captures 16-bit mono microphone audio at 44100 Hz into one reused 2048-byte buffer and passes a
 * buffer on only when it is loud enough, so quiet stretches never reach clap analysis.
 * startRecording must come before reads, and stopRecording also releases the recorder.
 */
package com.mivozo.clapphonefinder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioSampler {
	private AudioRecord recorder;
	private int bufferSize = 2048;
	private byte[] buffer;
	
	AudioSampler() {
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		buffer = new byte[bufferSize];
	}
	
	public AudioRecord getRecorder() {
		return recorder;
	}
	
	public void startRecording() {
		try {
			recorder.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopRecording() {
		try {
			recorder.stop();
			recorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns the buffer only if its mean amplitude reaches the loudness threshold
	public byte[] readLoudBuffer() {
		// Reads 2048 bytes, which are 1024 little-endian samples; the same array is overwritten on
		// every call, so a returned buffer holds good data only until the next read.
		recorder.read(buffer, 0, bufferSize);
		
		int sum = 0;
		for (int i = 0; i < bufferSize; i+=2) {
			sum += Math.abs((short) (buffer[i+1] << 8 | (buffer[i] & 0xFF)));
		}
		// The total over 1024 samples is divided by 2048 and then by 2, so the test is sum/4096
		// against 30; e.g. a sum of 122880 gives 30 and passes.
		sum /= bufferSize;
        sum = sum / 2;
		if (sum < 30) return null;
		return buffer;
	}
}
