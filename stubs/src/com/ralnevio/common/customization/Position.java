/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * a place on each axis, 0 start .. 2 end; a missing axis is null.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class Position {
    private Double h;
    private Double v;

    public Double getH() { return h; }
    public void setH(Double h) { this.h = h; }
    public Double getV() { return v; }
    public void setV(Double v) { this.v = v; }
}
