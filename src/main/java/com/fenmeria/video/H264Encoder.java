/*
 * Wraps an Android MediaCodec H.264 encoder that takes raw 240x320 YUV420 frames and hands the
 * encoded stream to native code in packets of at most 700 bytes. Each encode call first polls
 * ready output, logs the start codes it finds, copies the data into a shared array and passes its
 * length to encodedFrame. It then blocks for input buffers and queues the raw frame, spread over
 * several buffers when it exceeds one buffer's capacity. encodedFrame splits the data and forwards
 * it through DataEncoded, marking the last packet of each frame. close sets a flag that makes
 * later encode and encodedFrame calls return -1.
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

public class H264Encoder {
	private MediaCodec mediaCodec;
	
	long codecObject;
	
	/**
	 * Set by close before the codec is stopped; checked on entry to encode and before every
	 * DataEncoded call so no packet is forwarded after close.
	 */
	boolean closed;
	
	int frameSize;
	/**
	 * Written by encode with the latest encoder output and read by encodedFrame, so encodedFrame
	 * is only meaningful right after that copy.
	 */
	byte[] outputData;
	
	//
	// Encoder
	//

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public H264Encoder(long in_context)
	{
		codecObject = 0;
		
		closed = false;
		
		// one 240x320 YUV420 frame
		frameSize = 240*320*3/2;
		outputData = new byte[frameSize];
		
		LogCat.d("XXXXXXXXXXXX", "Encoder Encoder in_context: " + in_context, 0);
		
		codecObject = in_context;
		
		{
			// Samsung devices get the semi-planar color format
			boolean samsung = false;
			// A case-insensitive match on the manufacturer, or any of the listed model substrings,
			// selects the semi-planar format; every other device gets planar.
			if (Build.MANUFACTURER.compareToIgnoreCase("SAMSUNG") == 0 || 
					Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-") || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-"))
				samsung = true;
			
			try
			{
				mediaCodec = MediaCodec.createEncoderByType("video/avc");

				MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", /* width */ 240,  /* height */ 320);
				
				// 400000 bits per second at 15 frames per second, with a key frame every 5 seconds
				// as set below.
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 400000);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
				
				if (samsung)
				{
					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
				}
				else
				{
					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				}
				
				mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 320);
				mediaFormat.setInteger(MediaFormat.KEY_WIDTH, 240);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

				// CONFIGURE_FLAG_ENCODE is what makes this codec an encoder rather than a decoder.
				mediaCodec.configure(mediaFormat, /* surface */ null, /* crypto */ null, /* flags */ MediaCodec.CONFIGURE_FLAG_ENCODE);
				mediaCodec.start();
			}
	
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void close()
	{
		LogCat.d("XXXXXXXXXXXX", "Encoder close", 0);
		
		try
		{
			closed = true;
			
			mediaCodec.stop();
			mediaCodec.release();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the first len bytes of outputData. For example, len 1500 goes out as chunks of 700,
	 * 700 and 100: only the first carries timestamp delta 3600, and only the last is marked. A len
	 * of 0 or less sends nothing and returns 0.
	 */
	public int encodedFrame(int len)
	{
		if (closed) return -1;
		
		if (len > 0)
		{
			// frames larger than 700 bytes are handed on in 700 byte chunks, the last one marked
			if (len > 700)
			{
				// Reused for every chunk; only its first curlen bytes are valid per call.
				byte[] temp = new byte[700];
				
				int bytesprocessed = 0;
				boolean markerPacket = false;
				int timestampDelta = 3600;
				while (bytesprocessed < len)
				{
					int curlen = len - bytesprocessed;
					if (curlen > 700) curlen = 700;
					
					LogCat.d("XXXXXXXXXXXX", "encoder output bytesprocessed: " + bytesprocessed, 0);
					LogCat.d("XXXXXXXXXXXX", "from " + len, 0);
					LogCat.d("XXXXXXXXXXXX", "encoded chunk size: " + curlen, 0);
					
					System.arraycopy(outputData, bytesprocessed, temp, 0, curlen);

					bytesprocessed += curlen;
					
					if (bytesprocessed == len) markerPacket = true;
					
					// Rechecked on each chunk, so a close made during the loop stops the remaining
					// packets.
					if (closed) return -1;
					DataEncoded(temp, curlen, codecObject, markerPacket, timestampDelta);
					timestampDelta = 0;
				}
			}
			else
			{
				LogCat.d("H264Encoder", "encoded frame size: " + len, 0);
				
				if (closed) return -1;
				// A frame of up to 700 bytes goes out as one marked packet with delta 3600,
				// straight from outputData.
				DataEncoded(outputData, len, codecObject, true, 3600);
			}
		}
		
		return 0;
	}

	public int encode(byte[] o, int len)
	{
		LogCat.d("H264Encoder", "encode", 0);

		if (closed) return -1;
		
		try
		{
			ByteBuffer[] inputBuffers  = mediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

			//
			// get output
			//
			
			LogCat.d("H264Encoder", "check output", 0);
			
			MediaCodec.BufferInfo info        = new MediaCodec.BufferInfo();
			int                   outputIndex = mediaCodec.dequeueOutputBuffer(info, /* timeoutUs */ 0);
			
			while(outputIndex >= 0)
			{
				if (info.size > 0)
				{
					ByteBuffer output = outputBuffers[outputIndex];
					
					LogCat.d("H264Encoder", "encoder output len: " + info.size, 0);
					LogCat.d("H264Encoder", "encoder output presentationTimeUs: " + info.presentationTimeUs, 0);
					LogCat.d("H264Encoder", "encoder output offset: " + info.offset, 0);
					
					// Scans absolute indexes 0 to size-3 for 00 00 01; a zero just before it marks
					// a four-byte start code. The scan only logs and leaves the data unchanged.
					for (int i = 0; i < info.size - 2; i++)
					{
						if (output.get(i) == 0 && output.get(i+1) == 0 && output.get(i+2) == 1)
						{
							if (i > 0 && output.get(i-1) == 0)
								LogCat.d("DATA:", "4x start NAL", 0);
							else
								LogCat.d("DATA:", "3x start NAL", 0);
						}
					}
					
					// A relative bulk get, reading from the buffer's current position.
					output.get(outputData, 0, info.size);
					
					// Forwarded before the buffer is released and before the next output
					// overwrites outputData.
					encodedFrame(info.size);
				}
				
				mediaCodec.releaseOutputBuffer(outputIndex, false);
				outputIndex = mediaCodec.dequeueOutputBuffer(info, /* timeoutUs */ 0);
			}
			
			//
			// fill input
			//
			
			LogCat.d("H264Encoder", "fill input len: " + len, 0);
			
			int inputIndex = mediaCodec.dequeueInputBuffer(/* timeoutUs */ -1);
			
			if (inputIndex >= 0)
			{
				ByteBuffer input = inputBuffers[inputIndex];
				
				input.clear();
				
				LogCat.d("H264Encoder", "encode inputBuff capacity: " + input.capacity(), 0);
				
				// input larger than one buffer is spread over several input buffers
				if (len > input.capacity())
				{
					int bytesprocessed = 0;
					while (bytesprocessed < len)
					{
						LogCat.d("H264Encoder", "filling input chunk: " + input.capacity(), 0);
						LogCat.d("H264Encoder", "bytesprocessed: " + bytesprocessed + input.capacity(), 0);
						LogCat.d("H264Encoder", "from: " + len, 0);
						
						int chunk = Math.min(input.capacity(), len - bytesprocessed);
						
						input.put(o, bytesprocessed, chunk);
						
						mediaCodec.queueInputBuffer(inputIndex, 0, chunk, 0, 0);
						
						bytesprocessed += chunk;
						
						// Stops after the last chunk so that no spare input buffer is dequeued.
						if (bytesprocessed >= len) break;
						
						inputIndex = mediaCodec.dequeueInputBuffer(/* timeoutUs */ -1);
						
						if (inputIndex >= 0)
						{
							input = inputBuffers[inputIndex];
							input.clear();
						}
						else
						{
							LogCat.d("H264Encoder", "ERROR not enough input buffers! " + bytesprocessed, 0);
							break;
						}
					}
				}
				else
				{
					LogCat.d("H264Encoder", "filling input buffer: " + len, 0);
					
					input.put(o, 0, len);
					mediaCodec.queueInputBuffer(inputIndex, /* offset */ 0, /* size */ len, 0, 0);
				}
			}
		}
		
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		// Also returned after a caught exception; -1 comes only from the closed flag.
		return 0;
	}
	
	native int DataEncoded(byte[] o, int len, long codecObject, boolean marker, int timestampdelta);
}
