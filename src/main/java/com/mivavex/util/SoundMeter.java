/*
 * Records the microphone as AMR narrowband to a file at the root of external storage and reports
 * the current volume. start and stop share one MediaRecorder field, which is null whenever nothing
 * is recording.
 */
package com.mivavex.util;

import android.media.MediaRecorder;
import android.os.Environment;

/**
 * 录音（AMR，存在存储卡根目录）并读取音量
 */
public class SoundMeter {
	private MediaRecorder recorder;

	/** 开始录音到存储卡根目录下的name */
	public void start(String name) {
		// A second start while recording is ignored.
		if (recorder != null) {
			return;
		}
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" + name);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed start the recorder is released and the field cleared, so start can be
			// called again.
			stop();
		}
	}

	/** 结束录音 */
	public void stop() {
		if (recorder != null) {
			try {
				// stop can throw, for example when nothing has been recorded yet, but release
				// still runs after it.
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/** 当前音量，约0到14 */
	public double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		try {
			// The peak amplitude is divided by 2700; a peak of 5400 gives 2.0.
			return recorder.getMaxAmplitude() / 2700.0;
		} catch (Exception e) {
			return 0;
		}
	}
}
