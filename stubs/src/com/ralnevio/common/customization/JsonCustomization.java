/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * the whole customization: its view objects.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class JsonCustomization {
    private java.util.List<ViewObject> objects;

    public java.util.List<ViewObject> getObjects() { return objects; }
    public void setObjects(java.util.List<ViewObject> objects) { this.objects = objects; }
}
