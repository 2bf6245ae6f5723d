/*
 * Renders a flow configuration as a vertical flowchart JPEG and writes it to the web response held
 * by bd. The constructor runs init, which loads the step map for confFile, sorts the steps by
 * index and stacks them top to bottom in getGraphHeight, filling graphcfs (name to node) and
 * graphConfs (nodes in descending index). getGraphWidth then widens the canvas for every link
 * between non-adjacent nodes. graphicFlow must call graphic, which draws every node and its
 * outgoing lines into image, before response encodes that image.
 */
package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 流程图处理类
 */
public class FlowGraphic {

  /**
   * Minimum canvas size; getGraphWidth and getGraphHeight never return less than these.
   */
  protected final static int chartInitWidth = 600;
  protected final static int chartInitHeight = 800;

  /**
   * marginX is both the base width padding and the step by which successive turn lines move
   * outward; marginY is the vertical gap placed above every node and after the last one.
   */
  protected final static int marginX = 50;
  protected final static int marginY = 50;

  /**
   * Size of the begin and end nodes.
   */
  protected final static int ovalWidth = 60;
  protected final static int ovalHeight = 60;

  /**
   * Size of ordinary step nodes; rectWidth also sets the base canvas width.
   */
  protected final static int rectWidth = 120;
  protected final static int rectHeight = 60;

  /**
   * Size of the decision node inserted for a step's switch.
   */
  protected final static int diamWidth = 120;
  protected final static int diamHeight = 60;

  /**
   * Half-width and depth in pixels of each arrow head.
   */
  protected final static int arrawWidth = 5;
  protected final static int arrawHeight = 5;

  /**
   * Also the per-character advance in graphicString: fontSize for wide characters, half of it for
   * narrow ones.
   */
  protected final static int fontSize = 12;
  /**
   * Subtracted from outline sizes so the one-pixel border stays inside the filled area.
   */
  protected final static int border = 1;

  protected final static Color backColor = Color.WHITE;
  protected final static Color fillColor = Color.YELLOW;
  protected final static Color borderColor = new Color(224, 82, 87);
  protected final static Color fontColor = Color.BLACK;

  /**
   * Node type codes stored under "type"; graphic picks the shape to draw from them.
   */
  protected final static String GRAPH_TYPE_OVAL = "1";
  protected final static String GRAPH_TYPE_RECT = "2";
  protected final static String GRAPH_TYPE_DIAM = "3";

  /**
   * Supplies the HTTP response that response() writes the JPEG to.
   */
  protected BaseData bd;

  protected String confFile;

  protected BufferedImage image;

  protected Graphics graphics;

  /**
   * Node name to node config; used to resolve "nextstep" and case targets to their nodes.
   */
  protected IData graphcfs = new DataMap();

  /**
   * The same node configs as a list, sorted by descending index at the end of getGraphHeight;
   * graphic draws in this order.
   */
  protected IDataset graphConfs = new DatasetList();

  /**
   * Set by init; used as the image size.
   */
  private int chartWidth;

  private int chartHeight;

  // 转折线索引
  private int turnLineIndex = 0;

  /**
   * 构造方法
   * 
   * @param bd
   * @param confFile
   * @throws Exception
   */
  public FlowGraphic(BaseData bd, String confFile) throws Exception {
    this.bd = bd;
    this.confFile = confFile;
    // Must run here, because graphic relies on the node maps and chart size that init fills.
    init();
  }

  public int getChartWidth() {
    return chartWidth;
  }

  public void setChartWidth(int chartWidth) {
    this.chartWidth = chartWidth;
  }

  public int getChartHeight() {
    return chartHeight;
  }

  public void setChartHeight(int chartHeight) {
    this.chartHeight = chartHeight;
  }

  /**
   * 画字符串
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   * @param desc
   * @throws Exception
   */
  protected void graphicString(int x, int y, int width, int height, String desc) throws Exception {
    if (desc != null) {
      graphics.setColor(fontColor);
      char[] chars = desc.toCharArray();
      // Centers the text by taking getCharLength(desc) times 6 pixels as its width and splitting
      // the leftover box width evenly on both sides.
      int charX = x + (width - Common.getInstance().getCharLength(desc) * (fontSize / 2)) / 2;
      for (int i = 0; i < chars.length; i++) {
        // Baseline sits at half of (height + fontSize) below y, e.g. y + 36 for a 60-pixel node,
        // so 12-pixel text is roughly vertically centered.
        graphics.drawString(String.valueOf(chars[i]), charX, y + (height + fontSize) / 2);
        // Characters above code 128 advance 12 pixels, others 6.
        charX += chars[i] > 128 ? fontSize : fontSize / 2;
      }
    }
  }

  /**
   * 画箭头
   * 
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @throws Exception
   */
  protected void graphicArraw(int x1, int y1, int x2, int y2) throws Exception {
    graphics.setColor(borderColor);
    int arrawAddWidth = 0;
    int arrawAddHeight = 0;
    // Vertical final segment: when going down the two back corners are (x2-5, y2-5) and (x2+5,
    // y2-5) with the tip at (x2, y2), so the head points along the travel direction; going up
    // flips the signs.
    if (x1 == x2) {
      arrawAddWidth = y1 < y2 ? arrawWidth : -arrawWidth;
      arrawAddHeight = y1 < y2 ? arrawHeight : -arrawHeight;
      graphics.drawLine(x2 - arrawAddWidth, y2 - arrawAddHeight, x2, y2);
      graphics.drawLine(x2 + arrawAddWidth, y2 - arrawAddHeight, x2, y2);
      graphics.drawLine(x2 - arrawAddWidth, y2 - arrawAddHeight, x2 + arrawAddWidth, y2
          - arrawAddHeight);
    }
    // Horizontal final segment, handled the same way with the axes swapped.
    if (y1 == y2) {
      arrawAddWidth = x1 < x2 ? arrawWidth : -arrawWidth;
      arrawAddHeight = x1 < x2 ? arrawHeight : -arrawHeight;
      graphics.drawLine(x2 - arrawAddWidth, y2 - arrawAddHeight, x2, y2);
      graphics.drawLine(x2 - arrawAddWidth, y2 + arrawAddHeight, x2, y2);
      graphics.drawLine(x2 - arrawAddWidth, y2 - arrawAddHeight, x2 - arrawAddWidth, y2
          + arrawAddHeight);
    }
  }

  /**
   * 画矩形
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   * @param desc
   * @throws Exception
   */
  protected void graphicRect(int x, int y, int width, int height, String desc) throws Exception {

    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);

    graphics.setColor(borderColor);
    // drawRect covers width + 1 pixels, so subtracting border keeps the outline on the filled
    // area.
    graphics.drawRect(x, y, width - border, height - border);
    graphicString(x, y, width, height, desc);
  }

  /**
   * 画椭圆形
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   * @param desc
   * @throws Exception
   */
  protected void graphicOval(int x, int y, int width, int height, String desc) throws Exception {

    graphics.setColor(fillColor);
    graphics.fillOval(x, y, width, height);

    graphics.setColor(borderColor);
    graphics.drawOval(x, y, width - border, height - border);
    graphicString(x, y, width, height, desc);
  }

  /**
   * 画菱形
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   * @param desc
   * @throws Exception
   */
  protected void graphicDiam(int x, int y, int width, int height, String desc) throws Exception {

    // Corners in order left, bottom, right, top, forming a diamond inscribed in the box.
    int xFillPoints[] = new int[] { x, x + width / 2, x + width, x + width / 2 };
    int yFillPoints[] = new int[] { y + height / 2, y + height, y + height / 2, y };
    graphics.setColor(fillColor);
    graphics.fillPolygon(xFillPoints, yFillPoints, 4);

    // The outline uses the same corners shifted one pixel up and left.
    int xDrawPoints[] = new int[] { x - 1, x + width / 2 - 1, x + width - 1, x + width / 2 - 1 };
    int yDrawPoints[] = new int[] { y + height / 2 - 1, y + height - 1, y + height / 2 - 1, y - 1 };
    graphics.setColor(borderColor);
    graphics.drawPolygon(xDrawPoints, yDrawPoints, 4);
    graphicString(x, y, width, height, desc);
  }

  /**
   * 画转折线
   * 
   * @param xs
   * @param ys
   * @throws Exception
   */
  protected void graphicTurnLine(int[] xs, int[] ys, String desc) throws Exception {

    // Fewer than two points form no segment, so nothing, not even the label, is drawn.
    if (xs.length < 2) {
      return;
    }

    graphics.setColor(borderColor);

    for (int i = 0; i < xs.length - 1; i++) {
      graphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
    }

    // The arrow goes on the last segment and only appears when that segment is vertical or
    // horizontal.
    graphicArraw(xs[xs.length - 2], ys[xs.length - 2], xs[xs.length - 1], ys[ys.length - 1]);

    // The label goes on the middle segment: with 2 points that is the only segment, with 4 points
    // it is the outer vertical segment between points 1 and 2.
    int strIdx = xs.length / 2;
    int strBeginX = xs[strIdx - 1];
    int strBeginY = ys[strIdx - 1];
    int strEndX = xs[strIdx];
    int strEndY = ys[strIdx];
    int strWidth = 0;
    int strHeight = 0;
    // A vertical segment gets width 0, so the text is centered on the line's x; height is negative
    // when the line runs upward, which still centers it between the ends.
    if (strBeginX == strEndX) {
      strWidth = 0;
      strHeight = strEndY - strBeginY;
    }
    if (strBeginY == strEndY) {
      strWidth = strEndX - strBeginX;
      strHeight = 0;
    }
    graphicString(strBeginX, strBeginY, strWidth, strHeight, desc);
  }

  /**
   * 画流程线
   * 
   * @param currGraphConf
   * @param nextGraphConf
   * @param graphCenter
   * @param desc
   * @throws Exception
   */
  protected void graphicsFlowLine(IData currGraphConf, IData nextGraphConf, int graphCenter,
      String desc) throws Exception {

    // Position arrays hold {offset, y, width, height}; the left edge is graphCenter minus offset,
    // and offset is half the width for every node type.
    int[] currPosition = (int[]) currGraphConf.get("position");
    int[] nextPosition = (int[]) nextGraphConf.get("position");

    int currStepIndex = currGraphConf.getInt("index");
    int nextStepIndex = nextGraphConf.getInt("index");

    int currPositionX = graphCenter - currPosition[0];
    int nextPositionX = graphCenter - nextPosition[0];

    // Next node directly below: a straight line from the bottom center of this node to the top
    // center of the next.
    if (currStepIndex + 1 == nextStepIndex) {
      graphicTurnLine(new int[] { currPositionX + currPosition[2] / 2,
          nextPositionX + nextPosition[2] / 2 }, new int[] { currPosition[1] + currPosition[3],
          nextPosition[1] }, desc);
    }
    else if (currStepIndex - 1 == nextStepIndex) {
      // Next node directly above: a straight line from the top center of this node up to the
      // bottom center of the next.
      graphicTurnLine(new int[] { currPositionX + currPosition[2] / 2,
          nextPositionX + nextPosition[2] / 2 }, new int[] { currPosition[1],
          nextPosition[1] + nextPosition[3] }, desc);
    }
    else {
      // The counter lives on the instance and graphic never resets it, so each turn line's side
      // and offset depend on how many were drawn before it.
      turnLineIndex++;
      // Odd counts leave from the left edges, even counts from the right edges, since center plus
      // the half-width offset is the right edge.
      currPositionX = turnLineIndex % 2 == 1 ? graphCenter - currPosition[0] : graphCenter
          + currPosition[0]; // 当前节点流程线X坐标
      nextPositionX = turnLineIndex % 2 == 1 ? graphCenter - nextPosition[0] : graphCenter
          + nextPosition[0]; // 下一节点流程线X坐标
      // Offsets for counts 1, 2, 3, 4 are -50, +50, -100, +100, so pairs of turn lines nest
      // further out on alternating sides.
      int marginPositionX = turnLineIndex % 2 == 1 ? -marginX * (turnLineIndex / 2 + 1) : marginX
          * (turnLineIndex / 2); // 偏移X坐标
      // Four points: out sideways at the current node's mid-height, vertically to the next node's
      // mid-height, then back in, so the arrow points into the next node's side.
      graphicTurnLine(new int[] { currPositionX, currPositionX + marginPositionX,
          currPositionX + marginPositionX, nextPositionX }, new int[] {
          currPosition[1] + currPosition[3] / 2, currPosition[1] + currPosition[3] / 2,
          nextPosition[1] + nextPosition[3] / 2, nextPosition[1] + nextPosition[3] / 2 }, desc);
    }
  }

  /**
   * 判断是否转折线
   * 
   * @param currStepIndex
   * @param nextStepIndex
   * @return
   * @throws Exception
   */
  protected boolean isTurnLine(int currStepIndex, int nextStepIndex) throws Exception {

    // Equal indexes also count as a turn; this matches the else branch of graphicsFlowLine, so the
    // width reserved equals the turn lines graphic draws.
    if (currStepIndex + 1 != nextStepIndex && currStepIndex - 1 != nextStepIndex) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * 获取图片宽度
   * 
   * @param graphcfs
   * @param graphConfs
   * @return
   * @throws Exception
   */
  protected int getGraphWidth(IData graphcfs, IDataset graphConfs) throws Exception {

    int turnIndex = 0;

    for (int i = 0; i < graphConfs.size(); i++) {

      IData graphConf = (IData) graphConfs.get(i);

      String name = (String) graphConf.get("name");
      String type = (String) graphConf.get("type");

      IData stepConf = (IData) graphcfs.get(name);
      // Here stepConf is the node config itself; any node with a nextstep never has its cases
      // checked, and decision nodes get no nextstep in getGraphHeight, so only their cases are
      // counted.
      String nextStep = (String) stepConf.get("nextstep", "");
      if (!"".equals(nextStep)) {
        IData nextGraphConf = (IData) graphcfs.get(nextStep);
        if (isTurnLine(graphConf.getInt("index"), nextGraphConf.getInt("index"))) {
          turnIndex++;
        }
      }
      else if (GRAPH_TYPE_DIAM.equals(type)) {
        IData caseConfs = (IData) stepConf.get("case");
        if (caseConfs != null) {
          String[] caseNames = caseConfs.getNames();
          Arrays.sort(caseNames);
          for (int j = 0; j < caseNames.length; j++) {
            IData caseConf = (IData) caseConfs.get(caseNames[j]);
            String caseNextStep = (String) caseConf.get("nextstep", "");
            if (!"".equals(caseNextStep)) {
              IData nextGraphConf = (IData) graphcfs.get(caseNextStep);
              if (isTurnLine(graphConf.getInt("index"), nextGraphConf.getInt("index"))) {
                turnIndex++;
              }
            }
          }
        }
      }
    }

    // Each pair of turn lines moves out marginX on both sides, so the count is rounded up to even
    // and taken times marginX, e.g. 3 turns give 120 + 50 + 50 * 4 = 370. The result never goes
    // below 600.
    int graphWidth = rectWidth + marginX
        + marginX * (turnIndex % 2 == 0 ? turnIndex : turnIndex + 1);

    return (graphWidth < chartInitWidth ? chartInitWidth : graphWidth);
  }

  /**
   * 获取图片高度
   * 
   * @param graphcfs
   * @param graphConfs
   * @param stepConfs
   * @return
   * @throws Exception
   */
  protected int getGraphHeight(IData graphcfs, IDataset graphConfs, IDataset stepConfs)
      throws Exception {

    // Running y cursor; each node is placed at it and then moves it past the node plus marginY.
    int graphHeight = marginY;
    int graphIndex = 0;
    for (int i = 0; i < stepConfs.size(); i++) {
      IData stepConf = (IData) stepConfs.get(i);
      String stepName = (String) stepConf.get("name");
      IData graphConf = new DataMap();
      graphConf.put("name", stepName);
      graphConf.put("desc", stepConf.get("desc"));
      graphConf.put("nextstep", stepConf.get("nextstep"));
      // Indexes are consecutive over all nodes, inserted decision nodes included, which is what
      // the adjacency tests rely on.
      graphConf.put("index", String.valueOf(graphIndex));
      // Only the steps named begin and end become ovals; every other step is a rectangle.
      if ("begin".equals(stepName) || "end".equals(stepName)) {
        graphConf.put("type", GRAPH_TYPE_OVAL);
        // (120 - 60) / 2 = 30, so a 60-wide oval sits centered under the 120-wide rectangles.
        int ovalX = (rectWidth - ovalWidth) / 2;
        int ovalY = graphHeight;
        graphConf.put("position", new int[] { ovalX, ovalY, ovalWidth, ovalHeight });
        // E.g. begin at y 50 with height 60 moves the cursor to 160 for the next node.
        graphHeight = ovalY + ovalHeight + marginY;
      }
      else {
        graphConf.put("type", GRAPH_TYPE_RECT);
        int rectX = rectWidth / 2;
        int rectY = graphHeight;
        graphConf.put("position", new int[] { rectX, rectY, rectWidth, rectHeight });
        graphHeight = rectY + rectHeight + marginY;
      }
      graphConfs.add(graphConf);
      graphcfs.put(stepName, graphConf);
      graphIndex++;
      // A step with a switch gets a decision node placed right below it.
      IData switConf = (IData) stepConf.get("switch");
      if (switConf != null) {

        String name = new StringBuffer().append(stepName).append("|").append(switConf.get("name"))
            .toString();
        // The step now points at its decision node, so that link is adjacent and drawn straight;
        // the diamond's cases carry the onward links.
        graphConf.put("nextstep", name);

        graphConf = new DataMap();
        graphConf.put("name", name);
        graphConf.put("desc", switConf.get("desc"));
        graphConf.put("index", String.valueOf(graphIndex));
        graphConf.put("type", GRAPH_TYPE_DIAM);
        graphConf.put("case", switConf.get("case"));
        int diamX = diamWidth / 2;
        int diamY = graphHeight;
        graphConf.put("position", new int[] { diamX, diamY, diamWidth, diamHeight });
        graphHeight = diamY + diamHeight + marginY;
        graphConfs.add(graphConf);
        graphcfs.put(name, graphConf);
        graphIndex++;
      }
    }

    // Descending order makes graphic draw from the bottom node up.
    graphConfs.sort("index", IDataset.TYPE_INTEGER_DESC);

    return (graphHeight < chartInitHeight ? chartInitHeight : graphHeight);
  }

  /**
   * 初始化
   * 
   * @throws Exception
   */
  protected void init() throws Exception {

    IData flowcf = FlowFactory.getFlowConfig(confFile);

    // 步骤配置
    IData stepcfs = (IData) flowcf.get("step");

    IDataset stepConfs = new DatasetList();

    String[] stepNames = stepcfs.getNames();
    for (int i = 0; i < stepNames.length; i++) {
      stepConfs.add(stepcfs.get(stepNames[i]));
    }

    // Top-to-bottom order comes from this sort on each step's "index", not from the map's name
    // order.
    stepConfs.sort("index", IDataset.TYPE_INTEGER_ASC);

    // Must run before getGraphWidth, which reads the node maps this call builds.
    int graphHeight = getGraphHeight(graphcfs, graphConfs, stepConfs);

    int graphWidth = getGraphWidth(graphcfs, graphConfs);

    setChartWidth(graphWidth);
    setChartHeight(graphHeight);
  }

  /**
   * 画图
   * 
   * @throws Exception
   */
  protected void graphic() throws Exception {

    int graphWidth = getChartWidth();
    int graphHeight = getChartHeight();
    // Every node is centered on this x.
    int graphCenter = graphWidth / 2;

    // RGB without alpha; the background fill below covers the whole image before any shape is
    // drawn.
    image = new BufferedImage(graphWidth, graphHeight, BufferedImage.TYPE_INT_RGB);

    graphics = image.getGraphics();
    Font font = new Font("宋体", Font.PLAIN, fontSize);
    graphics.setFont(font);

    graphics.setColor(backColor);
    graphics.fillRect(0, 0, graphWidth, graphHeight);

    for (int i = 0; i < graphConfs.size(); i++) {

      IData graphConf = (IData) graphConfs.get(i);

      String name = (String) graphConf.get("name");
      String desc = (String) graphConf.get("desc");
      String type = (String) graphConf.get("type");
      int[] position = (int[]) graphConf.get("position");
      int positionX = graphCenter - position[0];

      if (GRAPH_TYPE_OVAL.equals(type)) {
        graphicOval(positionX, position[1], position[2], position[3], desc);
      }
      else if (GRAPH_TYPE_RECT.equals(type)) {
        graphicRect(positionX, position[1], position[2], position[3], desc);
      }
      else if (GRAPH_TYPE_DIAM.equals(type)) {
        graphicDiam(positionX, position[1], position[2], position[3], desc);
      }

      // graphcfs returns the same node config as graphConf, so nextstep and case are read from the
      // node itself.
      IData stepConf = (IData) graphcfs.get(name);
      String nextStep = (String) stepConf.get("nextstep", "");
      if (!"".equals(nextStep)) {
        IData nextGraphConf = (IData) graphcfs.get(nextStep);
        graphicsFlowLine(graphConf, nextGraphConf, graphCenter, null);
      }
      else if (GRAPH_TYPE_DIAM.equals(type)) {

        IData caseConfs = (IData) stepConf.get("case");

        if (caseConfs != null) {
          String[] caseNames = caseConfs.getNames();
          // Sorting case names fixes the order in which turn lines take their counter values, so
          // sides and offsets do not vary between runs.
          Arrays.sort(caseNames);
          for (int j = 0; j < caseNames.length; j++) {
            IData caseConf = (IData) caseConfs.get(caseNames[j]);
            String caseDesc = (String) caseConf.get("desc");
            String caseNextStep = (String) caseConf.get("nextstep", "");
            if (!"".equals(caseNextStep)) {
              IData nextGraphConf = (IData) graphcfs.get(caseNextStep);
              graphicsFlowLine(graphConf, nextGraphConf, graphCenter, caseDesc);
            }
          }
        }
      }
    }

    // Releases the drawing context; image stays intact for response.
    graphics.dispose();
  }

  /**
   * 输出流程图
   * 
   * @throws Exception
   */
  protected void response() throws Exception {
    // The stream is closed in finally even when encoding throws.
    OutputStream out = FileMan.getOutputStreamByShow(bd.getResponse(), "image/jpeg");
    try {
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
      encoder.encode(image);
    }
    finally {
      out.close();
    }
  }

  /**
   * 执行绘制处理顺序请不要变动
   * 
   * @throws Exception
   */
  public void graphicFlow() throws Exception {
    // graphic must come first because it creates image, which response encodes.
    graphic();
    response();
  }
}
