/*
 * Wraps an Android MediaCodec H.264 decoder that takes one compressed chunk per decode call and
 * hands decoded frames to native code. Each decode call first drains, without waiting, any output
 * that is ready. It copies each frame into a reused array and passes it, with the current width,
 * height, format and handle, to DataDecoded. It then adopts new dimensions on an output format
 * change, and finally blocks for a free input buffer and queues the new data. Output for a chunk
 * therefore appears during later calls. close stops and releases the codec.
 */
package com.fenmeria.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.fenmeria.ciceroutilslib.LogCat;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264Decoder {
	/**
	 * Stays null if creation throws IOException; decode's later calls then throw inside its
	 * catch-all and it still returns 0.
	 */
	private MediaCodec mediaCodec;
	/**
	 * Opaque handle passed unchanged to every DataDecoded call.
	 */
	long codecObject;
	/**
	 * Width and height start at 240x320 and are replaced from the output format on
	 * INFO_OUTPUT_FORMAT_CHANGED; each frame is reported with the values current when it is
	 * dequeued.
	 */
	int width;
	int height;
	/**
	 * Passed as is to DataDecoded; nothing in this class changes it after construction.
	 */
	int format;
	int frameSize;
	/**
	 * Reused across frames and only ever grown; len tells DataDecoded how many leading bytes are
	 * valid.
	 */
	byte[] outputData;
		
	//
	// Decoder
	//
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public H264Decoder(long codecObject_in)
	{
		codecObject = 0;
		width = 240;
		height = 320;
		format = 0;
		// one 240x320 YUV420 frame
		frameSize = 240*320*3/2;

		outputData = new byte[frameSize];
		
		codecObject = codecObject_in;
		
		try
		{
			mediaCodec = MediaCodec.createDecoderByType("video/avc");

			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", /* width */ 240,  /* height */ 320);

			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

			mediaCodec.configure(mediaFormat, /* surface */ null, /* crypto */ null, /* flags */ 0);
			mediaCodec.start();
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void close()
	{
		try
		{
			mediaCodec.stop();
			mediaCodec.release();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int decode(byte[] o, int len)
	{
		LogCat.d("H264Decoder", "decode", 0);
		
		// Input over 240*320*3/2 = 115200 bytes is rejected with -1 before the codec is touched.
		if (len > frameSize)
		{
			LogCat.d("H264Decoder", "decode input too long: " + len, 0);
			
			return -1;
		}
		
		try
		{
			ByteBuffer[] inputBuffers  = mediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

			//
			// get output
			//
			
			LogCat.d("H264Decoder", "check output", 0);
			
			MediaCodec.BufferInfo info        = new MediaCodec.BufferInfo();
			// A timeout of 0 polls: a ready buffer gives an index of 0 or more, otherwise a
			// negative status code ends the loop.
			int                   outputIndex = mediaCodec.dequeueOutputBuffer(info, /* timeoutUs */ 0);
			
			while(outputIndex >= 0)
			{
				if (info.size > 0)
				{
					ByteBuffer output = outputBuffers[outputIndex];
					
					LogCat.d("H264Decoder", "decoder output len: " + info.size, 0);
					LogCat.d("H264Decoder", "decoder output presentationTimeUs: " + info.presentationTimeUs, 0);
					LogCat.d("H264Decoder", "decoder output offset: " + info.offset, 0);
					
					// Copies the info.size bytes of the frame; a larger frame, after a format
					// change, gets a larger outputData array.
					if (info.size > outputData.length)
						outputData = new byte[info.size];
					// Positioning at info.offset makes the bulk get start at the frame's first
					// byte.
					output.position(info.offset);
					output.get(outputData, 0, info.size);

					DataDecoded(outputData, info.size, width, height, format, codecObject);
				}
				
				// Each dequeued buffer, empty or not, goes back to the codec; without this the
				// codec runs out of output buffers.
				mediaCodec.releaseOutputBuffer(outputIndex, false);
				outputIndex = mediaCodec.dequeueOutputBuffer(info, /* timeoutUs */ 0);
			}
			
			if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				outputBuffers = mediaCodec.getOutputBuffers();
			}
			
			else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				MediaFormat f = mediaCodec.getOutputFormat();
				
				LogCat.d("H264Decoder", "new MediaFormat: " + f.toString(), 0);
				
				// Frames dequeued after this use the new size.
				width  = f.getInteger(MediaFormat.KEY_WIDTH);
				height = f.getInteger(MediaFormat.KEY_HEIGHT);
			}

			//
			// fill input
			//
			
			LogCat.d("H264Decoder", "fill inputLen: " + len, 0);
			
			// A timeout of -1 waits until an input buffer is free.
			int inputIndex = mediaCodec.dequeueInputBuffer(/* timeoutUs */ -1);
			
			if (inputIndex >= 0)
			{
				ByteBuffer input = inputBuffers[inputIndex];
				
				input.clear();
				input.put(o);
				
				LogCat.d("H264Decoder", "filling input buffer: " + len, 0);
				
				// Only len bytes from offset 0 are queued, always with timestamp 0 and no flags.
				mediaCodec.queueInputBuffer(inputIndex, /* offset */ 0, /* size */ len, /* timeUs */ 0, /* flags */ 0);
			}
		}
		
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		// Also returned when the codec threw, since the catch only prints.
		return 0;
	}
	
	native int DataDecoded(byte[] o, int len, int width, int height, int format, long codecObject);
}
