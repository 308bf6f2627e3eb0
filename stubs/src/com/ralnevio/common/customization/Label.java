/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * a text placed on the layout.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class Label {
    private int backLayer;
    private String text;
    private int fontSize;
    private String fontColor;
    private String fontName;
    private String fontStyle;
    private String alignment;
    private String background;
    private int borderRadius;
    private Padding padding;
    private Double alpha = 1.0;
    private Margin margin;
    private Size size;
    private Position position;

    public int getBackLayer() { return backLayer; }
    public void setBackLayer(int backLayer) { this.backLayer = backLayer; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public String getFontColor() { return fontColor; }
    public void setFontColor(String fontColor) { this.fontColor = fontColor; }
    public String getFontName() { return fontName; }
    public void setFontName(String fontName) { this.fontName = fontName; }
    public String getFontStyle() { return fontStyle; }
    public void setFontStyle(String fontStyle) { this.fontStyle = fontStyle; }
    public String getAlignment() { return alignment; }
    public void setAlignment(String alignment) { this.alignment = alignment; }
    public String getBackground() { return background; }
    public void setBackground(String background) { this.background = background; }
    public int getBorderRadius() { return borderRadius; }
    public void setBorderRadius(int borderRadius) { this.borderRadius = borderRadius; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }
    public float getAlpha() { return alpha.floatValue(); }
    public void setAlpha(Double alpha) { this.alpha = alpha; }
    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Size getSize() { return size; }
    public void setSize(Size size) { this.size = size; }
    public Position getPosition() { return position; }
    public void setPosition(Position position) { this.position = position; }
}
