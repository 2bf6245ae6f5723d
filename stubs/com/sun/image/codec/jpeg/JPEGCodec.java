/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (Sun's JPEG codec, removed from the JDK):
 * only the encoder factory the project calls, handing on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

}
