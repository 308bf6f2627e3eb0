/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * margins in dp; a missing side is null.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class Margin {
    private Integer top;
    private Integer bottom;
    private Integer start;
    private Integer end;

    public Integer getTop() { return top; }
    public void setTop(Integer top) { this.top = top; }
    public Integer getBottom() { return bottom; }
    public void setBottom(Integer bottom) { this.bottom = bottom; }
    public Integer getStart() { return start; }
    public void setStart(Integer start) { this.start = start; }
    public Integer getEnd() { return end; }
    public void setEnd(Integer end) { this.end = end; }
}
