/*
 * Renders flow definitions through GraphicFlow as a JPEG into an in-memory response, then decodes
 * the image and samples pixels with FlowGraphicTest's helpers. The expected sizes and points are
 * the ones FlowGraphicTest uses, so for these files GraphicFlow has to lay out the same shapes as
 * FlowGraphic.
 */
package com.ralsarex.appframework.flow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.flow.FlowDb;
import com.ralsarex.appframework.flow.FlowGraphicTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GraphicFlowTest
{
	@Test
	public void drawsLogicFlowAsJpeg() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FlowDb.responding sends the response's output stream into out, so the image bytes from
		// graphicFlow end up in that buffer.
		new GraphicFlow(FlowDb.responding(out), "logicflow/logic_mode3.xml").graphicFlow();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// logic_mode3.xml has seven entries at 110 px each below a 50 px margin: 50 + 7 × 110 =
		// 820.
		assertEquals(600, image.getWidth());
		assertEquals(820, image.getHeight());
		// begin oval, check box, route diamond, one below the other
		assertTrue(FlowGraphicTest.yellow(image, 300, 60));
		assertTrue(FlowGraphicTest.yellow(image, 250, 170));
		assertTrue(FlowGraphicTest.yellow(image, 300, 280));
		// (200, 80) lies beside the begin oval, so it has to be background, not fill.
		assertTrue(!FlowGraphicTest.yellow(image, 200, 80));
	}

	@Test
	public void tenBackLinksWidenTheImage() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GraphicFlow(FlowDb.responding(out), "flow/loopflow.xml").graphicFlow();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// ten detours to begin: the fifth pair runs 250 px beside the boxes, 25 px inside each edge
		assertEquals(670, image.getWidth());
		// The two outermost detour lines sit 25 px inside each edge: x 25 and 670 − 25 = 645.
		assertTrue(FlowGraphicTest.drawn(image, 25, 200));
		assertTrue(FlowGraphicTest.drawn(image, 645, 200));
	}
}
