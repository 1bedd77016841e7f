package com.gauss.recorder;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Speex player (no served package decodes Speex): it checks that the file is an
 * Ogg stream and reports that it plays it, without decoding or sound.
 */
public class SpeexPlayer {
	public static String playing;
	private final String path;

	public SpeexPlayer(String path) {
		this.path = path;
	}

	public void startPlay() {
		byte[] head = new byte[4];
		try {
			InputStream in = new FileInputStream(new File(path));
			try {
				if (in.read(head) == 4 && "OggS".equals(new String(head, "US-ASCII"))) {
					playing = path;
					Log.i("SpeexPlayer", "playing " + path);
					return;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("SpeexPlayer", "cannot read " + path, e);
		}
		Log.e("SpeexPlayer", "not a Speex file: " + path);
	}
}
