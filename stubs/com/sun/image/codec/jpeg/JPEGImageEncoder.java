/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (Sun's JPEG codec, removed from the JDK):
 * encode(BufferedImage) writes the image as JPEG through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	public void encode(BufferedImage image) throws IOException {
		if (!ImageIO.write(image, "jpeg", out))
			throw new IOException("no JPEG writer");
	}

}
