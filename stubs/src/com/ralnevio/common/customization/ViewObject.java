/*
 * Stand-in for a JSON model of the face SDK's UI customization (outside code, not here):
 * one view object: an image, a label or a button.
 * CustomUIParser fills each field by its setter, found by reflection; CustomUiUtil reads the getters.
 */
package com.ralnevio.common.customization;

public class ViewObject {
    private Image image;
    private Label label;
    private Button button;

    public Image getImage() { return image; }
    public void setImage(Image image) { this.image = image; }
    public Label getLabel() { return label; }
    public void setLabel(Label label) { this.label = label; }
    public Button getButton() { return button; }
    public void setButton(Button button) { this.button = button; }
}
