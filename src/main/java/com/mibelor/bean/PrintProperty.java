/*
 * A mutable holder of print settings for bitmap, text, barcode and two-dimensional barcode output,
 * each kept as a String with a getter and a setter. Sizes, angle and spans are stored as text, so
 * whatever reads them must parse them. The setters do no checking and accept null or any text. A
 * new instance starts from the field defaults: left alignment for bitmap and text, a 1 by 1 size,
 * angle 0, and a barcode aligned "middle" that is 15 high and 20 wide.
 */
package com.mibelor.bean;

public class PrintProperty {

	private String bitmapPath = "";//位图图片存储路径
	private String bitmapContent = "";//位图图片显示的内容
	private String bitmapAlignment = "left";//位图对齐方式
	/**
	 * Defaults to the text "1"; nothing in this class reads or changes it except its own getter
	 * and setter.
	 */
	private String binmapPercent = "1";
	private String strContent = "";//文字内容
	private String strTypeface = "";//打印机的字体
	private String strXsize = "1";//字体宽度
	private String strYsize = "1";//字体高度
	/**
	 * Bold, underline and incline all default to the empty string rather than a yes or no value,
	 * so a reader must treat "" as a case of its own.
	 */
	private String strBold = "";//字体是否加粗
	private String strUnderline = "";//是否加下划线
	private String strIncline = "";//字体是否倾斜
	private String strAlignment = "left";//字体对齐方式
	private String strAngle = "0";//字体旋转角度
	private String strTab = "";//水平制表符
	/**
	 * Row and column spans default to "1" and are held as text like the other sizes.
	 */
	private String strRowSpan = "1";
	private String strColumnSpan = "1";
	private String bCodeContent = "";//条形码显示信息
	private String bCodeAlignment = "middle";//条形码对齐方式
	private String bCodeHeight = "15";//条形码高度
	private String bCodeLength = "20";//条形码宽度
	/**
	 * Unlike the other content fields, this one starts non-empty, so an instance that no one has
	 * changed still carries a value for the two-dimensional code.
	 */
	private String twobCodeContent = "http://www.baidu.com";//二维条形码显示的信息
	private String twobCodeLength = "20";//二维条形码长度
	private String twobCodeLeft = "10";//二维条形码显示位置
	
	
	public String getBitmapPath() {
		return bitmapPath;
	}
	public void setBitmapPath(String bitmapPath) {
		this.bitmapPath = bitmapPath;
	}
	public String getBitmapContent() {
		return bitmapContent;
	}
	public void setBitmapContent(String bitmapContent) {
		this.bitmapContent = bitmapContent;
	}
	public String getBitmapAlignment() {
		return bitmapAlignment;
	}
	public void setBitmapAlignment(String bitmapAlignment) {
		this.bitmapAlignment = bitmapAlignment;
	}
	public String getBinmapPercent() {
		return binmapPercent;
	}
	public void setBinmapPercent(String binmapPercent) {
		this.binmapPercent = binmapPercent;
	}
	public String getStrContent() {
		return strContent;
	}
	public void setStrContent(String strContent) {
		this.strContent = strContent;
	}
	public String getStrTypeface() {
		return strTypeface;
	}
	public void setStrTypeface(String strTypeface) {
		this.strTypeface = strTypeface;
	}
	/**
	 * The value comes back as text, so a caller that needs a number must parse it; a setter may
	 * have stored null or a value that is not a number.
	 */
	public String getStrXsize() {
		return strXsize;
	}
	public void setStrXsize(String strXsize) {
		this.strXsize = strXsize;
	}
	public String getStrYsize() {
		return strYsize;
	}
	public void setStrYsize(String strYsize) {
		this.strYsize = strYsize;
	}
	public String getStrBold() {
		return strBold;
	}
	public void setStrBold(String strBold) {
		this.strBold = strBold;
	}
	public String getStrUnderline() {
		return strUnderline;
	}
	public void setStrUnderline(String strUnderline) {
		this.strUnderline = strUnderline;
	}
	public String getStrIncline() {
		return strIncline;
	}
	public void setStrIncline(String strIncline) {
		this.strIncline = strIncline;
	}
	public String getStrAlignment() {
		return strAlignment;
	}
	public void setStrAlignment(String strAlignment) {
		this.strAlignment = strAlignment;
	}
	public String getStrAngle() {
		return strAngle;
	}
	public void setStrAngle(String strAngle) {
		this.strAngle = strAngle;
	}
	public String getStrTab() {
		return strTab;
	}
	public void setStrTab(String strTab) {
		this.strTab = strTab;
	}
	public String getStrRowSpan() {
		return strRowSpan;
	}
	public void setStrRowSpan(String strRowSpan) {
		this.strRowSpan = strRowSpan;
	}
	public String getStrColumnSpan() {
		return strColumnSpan;
	}
	public void setStrColumnSpan(String strColumnSpan) {
		this.strColumnSpan = strColumnSpan;
	}
	public String getbCodeContent() {
		return bCodeContent;
	}
	public void setbCodeContent(String bCodeContent) {
		this.bCodeContent = bCodeContent;
	}
	public String getbCodeAlignment() {
		return bCodeAlignment;
	}
	public void setbCodeAlignment(String bCodeAlignment) {
		this.bCodeAlignment = bCodeAlignment;
	}
	public String getbCodeHeight() {
		return bCodeHeight;
	}
	public void setbCodeHeight(String bCodeHeight) {
		this.bCodeHeight = bCodeHeight;
	}
	public String getbCodeLength() {
		return bCodeLength;
	}
	public void setbCodeLength(String bCodeLength) {
		this.bCodeLength = bCodeLength;
	}
	public String getTwobCodeContent() {
		return twobCodeContent;
	}
	public void setTwobCodeContent(String twobCodeContent) {
		this.twobCodeContent = twobCodeContent;
	}
	public String getTwobCodeLength() {
		return twobCodeLength;
	}
	public void setTwobCodeLength(String twobCodeLength) {
		this.twobCodeLength = twobCodeLength;
	}
	public String getTwobCodeLeft() {
		return twobCodeLeft;
	}
	public void setTwobCodeLeft(String twobCodeLeft) {
		this.twobCodeLeft = twobCodeLeft;
	}
	
	
}
