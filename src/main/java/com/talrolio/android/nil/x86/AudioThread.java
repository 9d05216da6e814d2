/*
 * Feeds PCM audio from native code to an AudioTrack on its own thread, which the constructor
 * starts. It polls nativeAudioSetup until that returns parameters, builds the track and shares one
 * byte buffer with native code, then loops: lock the buffer, write the filled bytes, unlock.
 * Interrupting the thread stops and releases the track.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioThread extends Thread {

	private Activity mParent;
	private AudioTrack mAudio;
	private byte[] mAudioBuffer;
	private ByteBuffer mAudioBufferNative;


	public AudioThread( Activity parent )
	{
		mParent = parent;
		mAudio = null;
		mAudioBuffer = null;
		start();
	}

	public void run()
	{
		while( !isInterrupted() ) {
			if( mAudio == null ) {
				int[] params = nativeAudioSetup();
				if( params == null ) {
					try{
						sleep( 200 );
					}catch( InterruptedException e ) {
						// sleep clears the interrupt flag when it throws, so the flag is set again
						// to end the loop.
						interrupt();
					}
					continue;
				}
				// params holds the sample rate, a channel flag (1 means mono), an encoding flag (1
				// means 16-bit) and a minimum buffer size in bytes.
				int rate = params[0], channels, encoding, bufSize;
				if (params[1] == 1)
					channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				else
					channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

				if (params[2] == 1)
					encoding = AudioFormat.ENCODING_PCM_16BIT;
				else
					encoding = AudioFormat.ENCODING_PCM_8BIT;
				bufSize = AudioTrack.getMinBufferSize(
					rate,
					channels, encoding );
				// Setting audio buffer samples count to 8 times the minimum buffer size
				bufSize *= 8;
				// For example, a 4096-byte minimum becomes 32768, then is raised to params[3] when
				// that is larger.
				if (params[3] > bufSize)
					bufSize = params[3];
				mAudioBuffer = new byte[bufSize];
				nativeAudioInit(mAudioBuffer);
				Log.v("player", String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d",rate,channels,bufSize));
				mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, encoding, 
						bufSize, AudioTrack.MODE_STREAM);
				mAudio.play();
			}
			else {
				// The lock's return is the byte count to write; zero or a negative value skips the
				// write, but unlock always follows.
				int len = nativeAudioBufferLock();
				if (len > 0) {
					mAudio.write(mAudioBuffer, 0, len);
				}
				nativeAudioBufferUnlock();
			}

		}
		if( mAudio != null )
		{
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}
	}

	private static native int[] nativeAudioSetup();

	private static native int nativeAudioInit(byte[] buff);

	private static native int nativeAudioBufferLock();

	private static native int nativeAudioBufferUnlock();
}
