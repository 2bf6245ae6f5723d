package com.ralsarex.appframework.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FlowGraphicTest
{
	/** true when the pixel is the yellow fill of a shape (JPEG is lossy) */
	public static boolean yellow(BufferedImage image, int x, int y)
	{
		int rgb = image.getRGB(x, y);
		// Red and green above 200 and blue below 90. This leaves room for JPEG noise around pure
		// yellow (255, 255, 0).
		return ((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) > 200 && (rgb & 0xff) < 90;
	}

	@Test
	public void drawsFlowAsJpeg() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FlowGraphic graphic = new FlowGraphic(FlowDb.responding(out), "testflow.xml");
		graphic.graphicFlow();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// six steps and the switch diamond, 110 px each below a 50 px margin
		assertEquals(600, image.getWidth());
		assertEquals(820, image.getHeight());
		// begin oval at y 50..110, check box at 160..220, diamond at 270..330, white gap between
		assertTrue(yellow(image, 300, 60));
		assertTrue(yellow(image, 250, 170));
		assertTrue(yellow(image, 300, 280));
		assertTrue(!yellow(image, 200, 80));
	}

	/** true when the pixel is drawn (not the white background) */
	public static boolean drawn(BufferedImage image, int x, int y)
	{
		int rgb = image.getRGB(x, y);
		// Only green is checked. The white background is near 255, so it fails the test, and the
		// yellow fill, whose green is above 200, does not count as drawn either.
		return ((rgb >> 8) & 0xff) < 200;
	}

	@Test
	public void tenBackLinksWidenTheImage() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FlowGraphic(FlowDb.responding(out), "loopflow.xml").graphicFlow();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// ten turn lines to begin: the fifth pair runs 250 px beside the boxes, 25 px inside each edge
		assertEquals(670, image.getWidth());
		// 25 and 645 are each 25 px in from an edge of the 670 px image.
		assertTrue(drawn(image, 25, 200));
		assertTrue(drawn(image, 645, 200));
	}
}
