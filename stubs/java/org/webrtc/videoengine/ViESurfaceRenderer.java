/*
 * Stand-in for the video engine's surface renderer: the native video engine is not available. It
 * only holds the surfaces the call screen marks as having no video (remote when sending only, local
 * when receiving only), on which the real renderer draws a cover.
 */
package org.webrtc.videoengine;

import android.view.SurfaceHolder;

public class ViESurfaceRenderer {

	public static SurfaceHolder remoteCoverView = null;
	public static SurfaceHolder localCoverView = null;
}
