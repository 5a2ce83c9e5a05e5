/*
 * Stand-in for the video engine's renderer factory: the native video engine is not available. It
 * gives a plain SurfaceView, which is what the engine renders into.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

	public static SurfaceView CreateRenderer(Context context) {
		return new SurfaceView(context);
	}
}
