/*
 * Draws a flow definition as a vertical flow chart and writes it to the page response as a JPEG
 * image. The constructor loads a FlowConfig and, in init, takes the step names in file order;
 * getGraphHeight then lays out one shape per step and fills graphcfs, which getGraphWidth reads to
 * count detour lines, so the two must run in that order. graphicFlow calls graphic to paint shapes
 * and connectors into a new image, then response to encode it, which needs the image graphic
 * created. All shapes sit centred on one column, and connectors between non-adjacent steps detour
 * to alternating sides.
 */
package com.ralsarex.appframework.flow.util;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraphicFlow
{

	/*chart init width*/
	protected static final int chartInitWidth = 600;

	/*chart init height*/
	protected final static int chartInitHeight = 400;

	/*geograph margin 0*/
	protected final static int marginX = 50;

	/*geograph margin 1*/
	protected final static int marginY = 50;

	/*oval geograph width*/
	protected final static int ovalWidth = 60;

	/*oval geograph height*/
	protected final static int ovalHeight = 60;

	/*rectangle geograph width*/
	protected final static int rectWidth = 120;

	/*rectangle geograph height*/
	protected final static int rectHeight = 60;

	/*diamond geograph width*/
	protected final static int diamWidth = 120;

	/*diamond geograph height*/
	protected final static int diamHeight = 60;

	/*oval type*/
	protected static final String GRAPH_TYPE_OVAL = "1";

	/*rectangle type*/
	protected static final String GRAPH_TYPE_RECT = "2";

	/*diamond type*/
	protected static final String GRAPH_TYPE_DIAM = "3";

	/**
	 * Page data whose response receives the encoded image.
	 */
	protected BaseData bd;

	/**
	 * Created by graphic and read by response, so response must follow graphic.
	 */
	protected BufferedImage image;

	protected Graphics graphics;

	protected GraphicHelper graphicHelper;

	protected FlowConfig config;

	/**
	 * Step names in ascending index order, i.e. the order of the XML file.
	 */
	protected List stepNames = new ArrayList();

	/**
	 * Layout per step name (name, desc, nextstep, index, type, position), filled by
	 * getGraphHeight.
	 */
	protected IData graphcfs = new DataMap();

	private int chartWidth;

	private int chartHeight;

	/**
	 * Counts detour lines drawn so far and picks each one's side and distance; it is never reset,
	 * so a second call to graphic continues the alternation.
	 */
	private int turnLineIndex = 0;

	/**
	 * 构造函数
	 * @param bd
	 * @param confFile
	 * @throws Exception
	 */
	public GraphicFlow(BaseData bd, String confFile) throws Exception
	{
		this.bd = bd;
		init(confFile);
	}

	/**
	 * 获取图形界面宽度
	 * @return
	 */
	public int getChartWidth()
	{
		return chartWidth;
	}

	/**
	 * 设置图形界面宽度
	 * @param chartWidth
	 */
	public void setChartWidth(int chartWidth)
	{
		this.chartWidth = chartWidth;
	}

	/**
	 * 获取图形界面高度
	 * @return
	 */
	public int getChartHeight()
	{
		return chartHeight;
	}

	/**
	 * 设置图形界面高度
	 * @param chartHeight
	 */
	public void setChartHeight(int chartHeight)
	{
		this.chartHeight = chartHeight;
	}

	/**
	 * 绘制流程线
	 * @param currGraphConf
	 * @param nextGraphConf
	 * @param graphCenter
	 * @param desc
	 * @throws Exception
	 */
	protected void graphicsFlowLine(IData currGraphConf, IData nextGraphConf, int graphCenter,
			String desc) throws Exception
	{
		/*position(x offset from center, y, width, height), index*/
		int[] currPosition = (int[]) currGraphConf.get("position");
		int[] nextPosition = (int[]) nextGraphConf.get("position");
		int currStepIndex = currGraphConf.getInt("index");
		int nextStepIndex = nextGraphConf.getInt("index");
		// Subtracting the half-width stored in position[0] from the centre gives the shape's left
		// edge, which centres every shape on graphCenter.
		int currPositionX = graphCenter - currPosition[0];
		int nextPositionX = graphCenter - nextPosition[0];

		// Adjacent steps get a straight connector: going down it runs from the bottom centre of
		// the current shape to the top centre of the next, going up from the current shape's top
		// to the next shape's bottom.
		if (currStepIndex + 1 == nextStepIndex)
		{
			/*step index +1，线段方向向下*/
			graphicHelper.graphicTurnLine(new int[]
			{ currPositionX + currPosition[2] / 2, nextPositionX + nextPosition[2] / 2 }, new int[]
			{ currPosition[1] + currPosition[3], nextPosition[1] }, desc);
		}
		else if (currStepIndex - 1 == nextStepIndex)
		{
			/*step index -1，线段方向向上*/
			graphicHelper.graphicTurnLine(new int[]
			{ currPositionX + currPosition[2] / 2, nextPositionX + nextPosition[2] / 2 }, new int[]
			{ currPosition[1], nextPosition[1] + nextPosition[3] }, desc);
		}
		else
		{
			/*graph转向线*/
			turnLineIndex++;
			// Odd detour counts attach to the left edges of both shapes, even counts to their
			// right edges.
			currPositionX = turnLineIndex % 2 == 1 ? graphCenter - currPosition[0] : graphCenter +
					currPosition[0];
			nextPositionX = turnLineIndex % 2 == 1 ? graphCenter - nextPosition[0] : graphCenter +
					nextPosition[0];
			// The detour column moves out by marginX per pair: count 1 gives -50, 2 gives +50, 3
			// gives -100, 4 gives +100, so successive lines on one side do not share a column.
			int marginPositionX = turnLineIndex % 2 == 1 ? -marginX * (turnLineIndex / 2 + 1)
					: marginX * (turnLineIndex / 2);
			// Four points: out from the current shape's side at mid-height, across to the detour
			// column, along it to the next shape's mid-height, and back in to its side.
			graphicHelper.graphicTurnLine(new int[]
			{ currPositionX, currPositionX + marginPositionX, currPositionX + marginPositionX,
					nextPositionX }, new int[]
			{ currPosition[1] + currPosition[3] / 2, currPosition[1] + currPosition[3] / 2,
					nextPosition[1] + nextPosition[3] / 2, nextPosition[1] + nextPosition[3] / 2 },
					desc);
		}
	}

	/**
	 * True for any jump other than one step up or down, including a step pointing to itself; e.g.
	 * 2 to 5 or 4 to 4 is a detour, 3 to 2 is not.
	 */
	protected boolean isTurnLine(int currStepIndex, int nextStepIndex) throws Exception
	{
		if (currStepIndex + 1 != nextStepIndex && currStepIndex - 1 != nextStepIndex)
		{
			return true;
		}
		return false;
	}

	protected int getGraphWidth() throws Exception
	{
		// Counts connectors with the same choice graphic makes: a step's nextstep, or for a switch
		// without nextstep each case's nextstep. With 3 detours the width is 50 + 120 + 200 = 370,
		// raised to 600.
		int turnIndex = 0;
		for (int i = 0; i < stepNames.size(); i++)
		{
			String stepName = (String) stepNames.get(i);
			IData graphcf = (IData) graphcfs.get(stepName);
			String name = (String) graphcf.get("name");
			String type = (String) graphcf.get("type");
			String nextStep = (String) graphcf.get("nextstep");

			if (nextStep != null)
			{
				IData ngraphcf = (IData) graphcfs.get(nextStep);
				if (isTurnLine(graphcf.getInt("index"), ngraphcf.getInt("index")))
				{
					turnIndex++;
				}
			}
			else if (GRAPH_TYPE_DIAM.equals(type))
			{
				IData casecfs = config.getCases(name);
				String[] caseValues = casecfs.getNames();
				// Sorted as in graphic; only the count is used here, so the order does not change
				// the result.
				Arrays.sort(caseValues);

				for (int j = 0; j < caseValues.length; j++)
				{
					String caseNextStep = config.getCaseAttribute(name, caseValues[j], "nextstep");
					if (caseNextStep != null)
					{
						IData ngraphcf = (IData) graphcfs.get(caseNextStep);
						if (isTurnLine(graphcf.getInt("index"), ngraphcf.getInt("index")))
						{
							turnIndex++;
						}
					}
				}
			}
		}
		// Each pair of detours moves out marginX on both sides, so the turn count is rounded up to
		// even and taken times marginX; under 600 the chart falls back to chartInitWidth.
		int graphWidth = marginX + rectWidth + marginX * (turnIndex % 2 == 0 ? turnIndex
				: turnIndex + 1);
		return graphWidth < chartInitWidth ? chartInitWidth : graphWidth;
	}

	protected int getGraphHeight() throws Exception
	{
		// Shapes are stacked from marginY down, each at the running height, which then grows by
		// that shape's height plus marginY; e.g. begin, one step and end sit at y 50, 160 and 270,
		// ending at 380, which is raised to 400.
		int graphHeight = marginY;
		int graphIndex = 0;
		for (int i = 0; i < stepNames.size(); i++)
		{
			String stepName = (String) stepNames.get(i);
			String stepDesc = config.getStepAttribute(stepName, "desc");
			// Read through getAttribute, so a nextstep naming an unknown step is reported here.
			String nextStep = config.getStepAttribute(stepName, "nextstep");
			String tagName = config.getStepAttribute(stepName, "tagname");
			IData graphcf = new DataMap();
			graphcf.put("name", stepName);
			graphcf.put("desc", stepDesc);
			graphcf.put("nextstep", nextStep);
			// Position in stepNames, which matches the file order restored by getStepSet;
			// isTurnLine compares these values.
			graphcf.put("index", String.valueOf(graphIndex));

			/*斜方*/
			if ("switch".equals(tagName))
			{
				graphcf.put("type", GRAPH_TYPE_DIAM);
				// position[0] holds half the width, the offset graphic subtracts from the chart
				// centre.
				int diamX = diamWidth / 2;
				int diamY = graphHeight;
				graphcf.put("position", new int[]
				{ diamX, diamY, diamWidth, diamHeight });
				graphHeight = diamY + diamHeight + marginY;
			}
			else if ("step".equals(tagName))
			{
				/*椭圆*/
				if ("begin".equals(stepName) || "end".equals(stepName))
				{
					// Only steps named begin or end become ovals; every other step tag is drawn as
					// a rectangle.
					graphcf.put("type", GRAPH_TYPE_OVAL);
					int ovalX = ovalWidth / 2;
					int ovalY = graphHeight;
					graphcf.put("position", new int[]
					{ ovalX, ovalY, ovalWidth, ovalHeight });
					graphHeight = ovalY + ovalHeight + marginY;
				}
				else
				{
					/*矩形*/
					graphcf.put("type", GRAPH_TYPE_RECT);
					int rectX = rectWidth / 2;
					int rectY = graphHeight;
					graphcf.put("position", new int[]
					{ rectX, rectY, rectWidth, rectHeight });
					graphHeight = rectY + rectHeight + marginY;
				}
			}
			graphcfs.put(stepName, graphcf);
			graphIndex++;
		}
		return graphHeight < chartInitHeight ? chartInitHeight : graphHeight;
	}

	protected void init(String confFile) throws Exception
	{
		config = new FlowConfig(confFile);
		IDataset steps = config.getStepSet();
		for (int i = 0; i < steps.size(); i++)
		{
			// Steps arrive sorted by index, so the layout follows the XML order.
			stepNames.add(steps.get(i, "name"));
		}
		int graphHeight = getGraphHeight();
		int graphWidth = getGraphWidth();
		setChartWidth(graphWidth);
		setChartHeight(graphHeight);
	}

	protected void graphic() throws Exception
	{
		int graphWidth = getChartWidth();
		int graphHeight = getChartHeight();
		// Half the chart width is the column every shape is centred on.
		int graphCenter = graphWidth / 2;
		image = new BufferedImage(graphWidth, graphHeight, BufferedImage.TYPE_INT_RGB);
		graphics = image.getGraphics();
		graphicHelper = new GraphicHelper(graphics);
		Font font = new Font("宋体", Font.PLAIN, GraphicHelper.fontSize);
		graphics.setFont(font);
		graphics.setColor(GraphicHelper.backColor);
		// Fills the whole image with the background colour before any shape is drawn.
		graphics.fillRect(0, 0, graphWidth, graphHeight);

		/*graph*/
		Iterator it = graphcfs.entrySet().iterator();
		// graphcfs is walked in map order, so detour numbering, and with it the side each detour
		// takes, follows that order rather than the file order.
		while (it.hasNext())
		{
			IData graphcf = (IData) ((Map.Entry) it.next()).getValue();
			String name = (String) graphcf.get("name");
			String desc = (String) graphcf.get("desc");
			String type = (String) graphcf.get("type");
			String nextstep = (String) graphcf.get("nextstep");
			/*position(x offset from center, y, width, height), index*/
			int[] position = (int[]) graphcf.get("position");
			int positionX = graphCenter - position[0];

			if (GRAPH_TYPE_OVAL.equals(type))
			{
				graphicHelper.graphicOval(positionX, position[1], position[2], position[3], desc);
			}
			else if (GRAPH_TYPE_RECT.equals(type))
			{
				graphicHelper.graphicRect(positionX, position[1], position[2], position[3], desc);
			}
			else if (GRAPH_TYPE_DIAM.equals(type))
			{
				graphicHelper.graphicDiam(positionX, position[1], position[2], position[3], desc);
			}

			/*连接线*/
			if (nextstep != null)
			{
				IData nextgraphcf = (IData) graphcfs.get(nextstep);
				// A plain nextstep gets one unlabelled connector.
				graphicsFlowLine(graphcf, nextgraphcf, graphCenter, null);
			}
			else if (GRAPH_TYPE_DIAM.equals(type))
			{
				// A switch without nextstep draws one connector per case, labelled with the case
				// desc; cases with no nextstep draw nothing.
				IData casecfs = config.getCases(name);
				String[] caseValues = casecfs.getNames();
				Arrays.sort(caseValues);
				for (int j = 0; j < caseValues.length; j++)
				{
					String caseDesc = config.getCaseAttribute(name, caseValues[j], "desc");
					String caseNextStep = config.getCaseAttribute(name, caseValues[j], "nextstep");
					if (caseNextStep != null)
					{
						IData ngraphcf = (IData) graphcfs.get(caseNextStep);
						graphicsFlowLine(graphcf, ngraphcf, graphCenter, caseDesc);
					}
				}
			}
		}
		// Releases the Graphics; the finished picture stays in the image field for response.
		graphics.dispose();
	}

	protected void response() throws Exception
	{
		// The stream comes from FileMan for the response with content type image/jpeg, and the
		// finally block closes it even if encoding fails.
		OutputStream out = FileMan.getOutputStreamByShow(bd.getResponse(), "image/jpeg");
		try
		{
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			// image is null until graphic has run.
			encoder.encode(image);
		}
		finally
		{
			out.close();
		}
	}

	public void graphicFlow() throws Exception
	{
		graphic();
		response();
	}
}
