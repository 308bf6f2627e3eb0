/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * padding in dp.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class Padding {
    private int start;
    private int top;
    private int end;
    private int bottom;

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getTop() { return top; }
    public void setTop(int top) { this.top = top; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getBottom() { return bottom; }
    public void setBottom(int bottom) { this.bottom = bottom; }
}
