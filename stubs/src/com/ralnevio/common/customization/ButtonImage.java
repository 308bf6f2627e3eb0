/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * a button's image.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class ButtonImage {
    private int padding;
    private String data;
    private String name;
    private String placement;

    public int getPadding() { return padding; }
    public void setPadding(int padding) { this.padding = padding; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPlacement() { return placement; }
    public void setPlacement(String placement) { this.placement = placement; }
}
