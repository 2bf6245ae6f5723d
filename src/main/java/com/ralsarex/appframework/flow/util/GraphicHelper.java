/*
 * Draws flow-chart elements onto a caller-supplied AWT Graphics: filled rectangles, ovals and
 * diamonds with a border and a centered label, plus straight lines and polylines that end in an
 * arrowhead. Each shape method sets the fill color, fills, sets the border color, draws the
 * outline, then calls graphicString on the same box, so the label is drawn last and sits on top.
 * graphicTurnLine draws its segments, reuses graphicArraw on the final segment and labels the
 * middle segment. Methods change the Graphics color and do not restore it.
 */
package com.ralsarex.appframework.flow.util;

import com.ralsarex.appframework.common.Common;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 流程设计编辑器
 */
public class GraphicHelper{
	public static final int arrawWidth = 5;//箭头宽
	public static final int arrawHeight = 5;//箭头高
	public static final int fontSize = 12;//字符长
	public static final int border = 1;//边框宽
	
	public static final  Color backColor  = Color.WHITE;
	public static final Color fillColor = Color.YELLOW;
	public static final Color borderColor = new Color(224,82,87);
	public static final Color fontColor  = Color.BLACK;
	
	/**
	 * All drawing goes to this object, held as given; nothing here disposes it.
	 */
	public Graphics graphics;

	/**
	 * init
	 * @throws Exception
	 */
	public GraphicHelper(Graphics graphics) throws Exception{
		this.graphics = graphics;
	}
	
	/**
	 * 输出类容
	 * @throws Exception
	 */
	public void graphicString(int x,int y,int width,int height,String desc) throws Exception{
		if(desc != null){
			graphics.setColor(fontColor);
			char[] chars = desc.toCharArray();
			// The starting x centers an estimated text width, which is the length reported by
			// Common times half a font size: with width 100 and a reported length of 4 the text is
			// 24 wide, so charX = x + 38.
			int charX = x + (width - Common.getInstance().getCharLength(desc)*fontSize/2)/2;
			for(int i=0;i<chars.length;i++){
				// Each character is drawn on its own at a baseline of y + (height+12)/2, for
				// example y + 26 for height 40.
				graphics.drawString(String.valueOf(chars[i]), charX, y + (height+fontSize)/2);	
				// Characters above 128 advance a full font size and others half, so wide
				// characters get twice the space of narrow ones.
				charX = charX + (chars[i] > 128?fontSize:fontSize/2);
			}
		}
	}
	
	/**
	 * 输出箭头
	 * @throws Exception
	 */
	public void graphicArraw(int x1,int y1,int x2,int y2) throws Exception{
		graphics.setColor(borderColor);
		int arrawAddWidth = 0,arrawAddHeight = 0;
		
		//上下指向
		if(x1==x2){
			arrawAddWidth = y1 < y2 ? arrawWidth : -arrawWidth;
			arrawAddHeight = y1 < y2 ? arrawHeight : -arrawHeight;
			graphics.drawLine(x2 - arrawAddWidth,y2 - arrawAddHeight, x2, y2);
			graphics.drawLine(x2 + arrawAddWidth,y2 - arrawAddHeight, x2, y2);
			graphics.drawLine(x2 - arrawAddWidth,y2 - arrawAddHeight, x2 + arrawAddWidth, y2 - arrawAddHeight);
		}
		
		//左右指向
		if(y1==y2){
			arrawAddWidth = x1 < x2 ? arrawWidth : -arrawWidth;
			arrawAddHeight = x1 < x2 ? arrawHeight : -arrawHeight;
			graphics.drawLine(x2 - arrawAddWidth,y2 - arrawAddHeight, x2, y2);
			graphics.drawLine(x2 - arrawAddWidth,y2 + arrawAddHeight, x2, y2);
			graphics.drawLine(x2 - arrawAddWidth,y2 - arrawAddHeight,x2 - arrawAddWidth, y2 + arrawAddHeight);
		}
	}
	
	/**
	 * 输出长方形
	 * @throws Exception
	 */
	public void graphicRect(int x,int y,int width,int height,String desc) throws Exception{
		graphics.setColor(fillColor);
		graphics.fillRect(x,y,width,height);
		graphics.setColor(borderColor);
		// drawRect covers width+1 by height+1 pixels, so subtracting the border keeps the outline
		// on the filled area.
		graphics.drawRect(x,y,width-border,height-border);
		this.graphicString(x,y,width,height,desc);
	}
	

	/**
	 * 输出椭圆
	 * @throws Exception
	 */
	public void graphicOval(int x,int y,int width,int height,String desc) throws Exception{
		graphics.setColor(fillColor);
		graphics.fillOval(x,y,width,height);
		graphics.setColor(borderColor);
		graphics.drawOval(x,y,width-border,height-border);
		this.graphicString(x,y,width,height,desc);
	}
	
	/**
	 * 输出判断
	 * @throws Exception
	 */
	public void graphicDiam(int x,int y,int width,int height,String desc) throws Exception{
		//填充
		int[] xFillPoints = {x,x+width/2,x+width,x+width/2};
		int[] yFillPoints = {y+height/2,y+height,y+height/2,y};
		graphics.setColor(fillColor);
		graphics.fillPolygon(xFillPoints, yFillPoints,xFillPoints.length);
		//边框
		int[] xDrawPoints = {x-border,x+width/2-border,x+width-border,x+width/2-border};
		int[] yDrawPoints = {y+height/2-border,y+height-border,y+height/2-border,y-border};
		graphics.setColor(borderColor);
		graphics.drawPolygon(xDrawPoints, yDrawPoints,xDrawPoints.length);
		this.graphicString(x,y,width,height,desc);
	}
	
	/**
	 * 转向线
	 * @throws Exception
	 */
	public void graphicTurnLine(int[] xs,int[] ys,String desc) throws Exception{
		// An empty or single-point array draws nothing; ys needs at least as many entries as xs.
		if(xs.length < 2){//最少需要两点
			return;
		}
		graphics.setColor(borderColor);
		//输出转线
		for(int i=0;i<xs.length-1;i++){
			graphics.drawLine(xs[i], ys[i],xs[i+1],ys[i+1]);
		}
		//输出箭头
		this.graphicArraw(xs[xs.length-2], ys[xs.length-2],xs[xs.length-1],ys[ys.length-1]);
		//输出名称
		int strIdx = xs.length/2;
		int strBeginX = xs[strIdx-1];
		int strBeginY = ys[strIdx-1];
		int strEndX = xs[strIdx];
		int strEndY = ys[strIdx];
		int strWidth = 0;
		int strHeight = 0;
		// The box is zero wide for a vertical segment and zero tall for a horizontal one, so
		// graphicString centers the label on the segment; a negative size, when the segment runs
		// up or left, still gives the segment's midpoint, and a diagonal segment keeps both at 0
		// and centers on its start point.
		if(strBeginX == strEndX){
			strWidth = 0;
			strHeight = strEndY - strBeginY;
		}
		if(strBeginY == strEndY){
			strWidth = strEndX - strBeginX;
			strHeight = 0;
		}
		this.graphicString(strBeginX,strBeginY,strWidth,strHeight,desc);
	}
}
