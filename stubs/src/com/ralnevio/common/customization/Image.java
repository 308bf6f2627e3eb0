/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * an image placed on the layout.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class Image {
    private int backLayer;
    private String background;
    private int borderRadius;
    private Padding padding;
    private Double alpha = 1.0;
    private Margin margin;
    private Size size;
    private Position position;
    private String contentMode;
    private String data;
    private String name;

    public int getBackLayer() { return backLayer; }
    public void setBackLayer(int backLayer) { this.backLayer = backLayer; }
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
    public String getContentMode() { return contentMode; }
    public void setContentMode(String contentMode) { this.contentMode = contentMode; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
