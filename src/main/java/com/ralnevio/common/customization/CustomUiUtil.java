/*
 * Builds or refreshes views inside one or two ConstraintLayouts from a JSON customization.
 * addViewObjects parses the JSON through CustomUIParser and strips each layout down to the buttons
 * still described. It then adds an image, label or button for each described object, putting it in
 * the back layout when its backLayer is 1 and that layout exists. Buttons are matched by tag and
 * updated in place, keeping their id and click listener, while images and labels are created anew
 * on every call. Each add sets layout params, adds the view, then clones the layout into a
 * ConstraintSet, adds position or margin constraints and applies it.
 */
package com.ralnevio.common.customization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONObject;

public class CustomUiUtil {

    public static void addViewObjects(ConstraintLayout uiCustomLayout,
                                      ConstraintLayout uiCustomBackLayout,
                                      JSONObject mUiCustomizationLayer,
                                      View.OnClickListener onClickListener
    ) {

        JsonCustomization jsonCustomization = CustomUIParser.getJsonCustomization(mUiCustomizationLayer);
        // Stripping must run before adding. Otherwise labels and images from an earlier call would
        // stay beside the new copies. With a null customization, every child is removed.
        checkButtonsOnLayout(uiCustomLayout, jsonCustomization);
        checkButtonsOnLayout(uiCustomBackLayout, jsonCustomization);

        if(jsonCustomization != null) {
            for (ViewObject viewObject : jsonCustomization.getObjects()) {

                if (viewObject.getImage() != null) {
                    Image image = viewObject.getImage();
                    // A backLayer of 1 is ignored when no back layout was passed, so the object
                    // falls back to the front layout.
                    ConstraintLayout layout = uiCustomBackLayout != null && image.getBackLayer() == 1 ? uiCustomBackLayout : uiCustomLayout;
                    addImage(layout, image);
                }

                else if (viewObject.getLabel() != null) {
                    Label label = viewObject.getLabel();
                    ConstraintLayout layout = uiCustomBackLayout != null && label.getBackLayer() == 1 ? uiCustomBackLayout : uiCustomLayout;
                    addLabel(layout, label);
                }

                else if (viewObject.getButton() != null) {
                    Button button = viewObject.getButton();
                    ConstraintLayout layout = uiCustomBackLayout != null && button.getBackLayer() == 1 ? uiCustomBackLayout : uiCustomLayout;
                    addButton(layout, button, onClickListener);
                }
            }
        }
    }

    // Keeps only buttons that are still described by the customization; every other child is removed.
    private static void checkButtonsOnLayout(ConstraintLayout constraintLayout, JsonCustomization jsonCustomization) {

        if(constraintLayout == null) return;

        // i only advances when a child is kept, because removeView shifts the later children down
        // into the current index.
        for (int i = 0; i < constraintLayout.getChildCount(); ) {
            View view = constraintLayout.getChildAt(i);

            if (view instanceof android.widget.Button && isButtonOnScreen((Integer) view.getTag(), jsonCustomization)) {
                i++;
            }
            else {
                constraintLayout.removeView(view);
            }
        }
    }

    private static boolean isButtonOnScreen(int tagId, JsonCustomization jsonCustomization) {

        // With no customization, no button counts as described, so the caller removes them all.
        if(jsonCustomization == null) return false;

        for (ViewObject viewObject : jsonCustomization.getObjects()) {
            if (viewObject.getButton() != null) {
                Button button = viewObject.getButton();
                if (button.getTag() == tagId) return true;
            }
        }

        return false;
    }

    private static android.widget.Button getButton(Context context, ConstraintLayout layout, Button button) {

        if (button.getStyle() != null) {
            // The style name is looked up as a style resource of the app package. getIdentifier
            // returns 0 when no such style exists, which falls through to a plain Button.
            int rootStyle = layout.getResources().getIdentifier(button.getStyle(), "style", context.getPackageName());
            if (rootStyle != 0) {
                // Wrapping the context with the style as its theme, and passing 0 as the default
                // style attribute, makes the Button take its attributes from that theme.
                return new android.widget.Button(new ContextThemeWrapper(context, rootStyle), null, 0);
            }
        }

        return new android.widget.Button(context);
    }

    private static void addButton(ConstraintLayout layout, Button button, View.OnClickListener onClickListener) {
        android.widget.Button buttonView;
        Context context = layout.getContext();

        // A Button found by tag is reused, so repeated calls update it rather than stacking
        // duplicates.
        View viewByTag = layout.findViewWithTag(button.getTag());

        boolean isOnScreen = (viewByTag instanceof android.widget.Button);

        if (isOnScreen) {
            buttonView = (android.widget.Button) viewByTag;
        } else {
            // Only a new Button gets the listener, a generated id and the tag. A reused one keeps
            // the values set when it was first created.
            buttonView = getButton(context, layout, button);

            buttonView.setOnClickListener(onClickListener);
            buttonView.setId(View.generateViewId());
            buttonView.setTag(button.getTag());
        }

        buttonView.setText(button.getTitle());
        buttonView.setEnabled(button.getEnabled());

        // Sizes of 0 or less leave the current text size unchanged. Positive values are in
        // scale-independent pixels.
        if (button.getFontSize() > 0) {
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, button.getFontSize());
        }
        if (button.getFontColor() != null) {
            buttonView.setTextColor(Color.parseColor(button.getFontColor()));
        }

        if (button.getImage() != null) {
            ButtonImage buttonImage = button.getImage();

            if (buttonImage.getPadding() != 0) {
                buttonView.setCompoundDrawablePadding(dpToPx(context, buttonImage.getPadding()));
            }

            // Inline base64 data wins over a drawable name when both are given.
            if (buttonImage.getData() != null) {
                byte[] imgBytes = Base64.decode(buttonImage.getData(), Base64.NO_WRAP);
                Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                Drawable drawable = new BitmapDrawable(context.getResources(), bm);
                setImageForButton(buttonImage.getPlacement(), buttonView, drawable);
            } else if (buttonImage.getName() != null) {
                int rootDrawable = layout.getResources().getIdentifier(buttonImage.getName(), "drawable", context.getPackageName());
                if (rootDrawable != 0) {
                    setImageForButton(buttonImage.getPlacement(), buttonView, rootDrawable);
                }
            }
        }
        setBackgroundShape(context, button.getBackground(), button.getBorderRadius(), buttonView);
        setPadding(context, button.getPadding(), buttonView);
        setTextAlignment(button.getAlignment(), buttonView);
        setFontStyle(button.getFontStyle(), buttonView);
        setAlpha(buttonView, button.getAlpha());

        Margin margin = button.getMargin();
        // Layout params are set before the ConstraintSet clone, because clone reads each child's
        // width and height. The applied set would otherwise carry different sizes.
        ConstraintLayout.LayoutParams layoutParams = geLayoutParams(context, button.getSize(), margin);
        buttonView.setLayoutParams(layoutParams);

        // The Button must be a child before applyTo, which only constrains views present in the
        // layout.
        if (!isOnScreen) {
            layout.addView(buttonView);
        }

        ConstraintSet constraintSet = setViewPosition(context, layout, buttonView, button.getPosition(), margin);
        constraintSet.applyTo(layout);
    }

    private static void addLabel(ConstraintLayout layout, Label label) {

        Context context = layout.getContext();

        // Labels are always new views with fresh ids; any old ones were removed earlier by
        // checkButtonsOnLayout.
        TextView textView = new TextView(context);
        textView.setId(View.generateViewId());
        textView.setText(label.getText());

        if (label.getFontSize() > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, label.getFontSize());
        }
        if (label.getFontColor() != null) {
            textView.setTextColor(Color.parseColor(label.getFontColor()));
        }

        setBackgroundShape(context, label.getBackground(), label.getBorderRadius(), textView);
        setPadding(context, label.getPadding(), textView);
        setTextAlignment(label.getAlignment(), textView);
        setFontStyle(label.getFontStyle(), textView);
        setAlpha(textView,label.getAlpha());

        if (label.getFontName() != null) {
            // Font names resolve to font resources. An unknown name gives 0, and the text keeps
            // its current typeface.
            int rootFont = layout.getResources().getIdentifier(label.getFontName(), "font", context.getPackageName());
            if (rootFont != 0) {
                Typeface typeface;
                // Resources.getFont exists only from API 26; ResourcesCompat loads the same
                // resource on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    typeface = layout.getResources().getFont(rootFont);
                } else {
                    typeface = ResourcesCompat.getFont(context, rootFont);
                }
                textView.setTypeface(typeface);
            }
        }

        Margin margin = label.getMargin();
        ConstraintLayout.LayoutParams layoutParams = geLayoutParams(context, label.getSize(), margin);
        textView.setLayoutParams(layoutParams);

        layout.addView(textView);

        ConstraintSet constraintSet = setViewPosition(context, layout, textView, label.getPosition(), margin);
        constraintSet.applyTo(layout);

    }

    private static void addImage(ConstraintLayout layout, Image image) {

        Context context = layout.getContext();

        ImageView imageView = new ImageView(context);
        imageView.setId(View.generateViewId());

        setBackgroundShape(context, image.getBackground(), image.getBorderRadius(), imageView);
        setPadding(context, image.getPadding(), imageView);
        setAlpha(imageView, image.getAlpha());

        Margin margin = image.getMargin();
        ConstraintLayout.LayoutParams layoutParams = geLayoutParams(context, image.getSize(), margin);
        imageView.setLayoutParams(layoutParams);
        setScaleType(image.getContentMode(), imageView);

        // The view is added before its source is set. Like labels, each image is a new view.
        layout.addView(imageView);

        // Base64 data takes precedence over a drawable name. If neither is given, the ImageView
        // shows only its background.
        if (image.getData() != null) {
            byte[] imgBytes = Base64.decode(image.getData(), Base64.NO_WRAP);
            Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            imageView.setImageBitmap(bm);
        } else if (image.getName() != null) {
            int rootDrawable = layout.getResources().getIdentifier(image.getName(), "drawable", context.getPackageName());
            if (rootDrawable != 0) {
                imageView.setImageResource(rootDrawable);
            }
        }

        imageView.requestLayout();

        ConstraintSet constraintSet = setViewPosition(context, layout, imageView, image.getPosition(), margin);
        constraintSet.applyTo(layout);
    }

    private static void setBackgroundShape(Context context, String background, int borderRadius, View view) {
        if (background != null) {
            // The radius is in dp. For example, a radius of 8 at density 2 gives 16 px on every
            // corner.
            float radius = dpToPx(context, borderRadius);
            // RoundRectShape wants an x and y radius for each of the four corners, hence eight
            // equal entries.
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(radii, null, null));
            // Color.parseColor throws IllegalArgumentException for a string it does not recognize,
            // such as a missing leading "#".
            sd.getPaint().setColor(Color.parseColor(background));
            view.setBackground(sd);
        }
    }

    private static ConstraintSet setViewPosition(Context context, ConstraintLayout layout, View view, Position position, Margin margin) {
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the constraints of the existing children, so applying the set later keeps
        // them in place.
        constraintSet.clone(layout);

        if (position != null) {
            // Each axis is handled separately. A null position value on an axis falls back to that
            // axis's margins.
            if (position.getH() == null) {
                setHorizontalMargin(context, constraintSet, margin, view.getId(), layout.getId());
            } else {
                int guidLine = View.generateViewId();
                constraintSet.create(guidLine, ConstraintSet.VERTICAL_GUIDELINE);
                // The value is halved into a guideline fraction. For example, h = 1 gives 0.5, a
                // guideline at the horizontal middle, and h = 2 gives 1.0, the end edge.
                constraintSet.setGuidelinePercent(guidLine, (float) (position.getH() * 50.0 / 100.0));
                // Tying both start and end to the same guideline centers the view on it.
                constraintSet.connect(view.getId(), ConstraintSet.START, guidLine, ConstraintSet.START);
                constraintSet.connect(view.getId(), ConstraintSet.END, guidLine, ConstraintSet.END);
            }
            if (position.getV() == null) {
                setVerticalMargin(context, constraintSet, margin, view.getId(), layout.getId());
            } else {
                int guidLine = View.generateViewId();
                constraintSet.create(guidLine, ConstraintSet.HORIZONTAL_GUIDELINE);
                constraintSet.setGuidelinePercent(guidLine, (float) (position.getV() * 50.0 / 100.0));
                constraintSet.connect(view.getId(), ConstraintSet.TOP, guidLine, ConstraintSet.TOP);
                constraintSet.connect(view.getId(), ConstraintSet.BOTTOM, guidLine, ConstraintSet.BOTTOM);
            }
        } else if (margin != null) {
            setConnectWithMargin(context, constraintSet, margin, view.getId(), layout.getId());
        }

        return constraintSet;
    }

    /**
     * Each side that is given ties the view to the same side of the parent at that many dp. Sides
     * that are not given add no constraint.
     */
    private static void setConnectWithMargin(Context context, ConstraintSet constraintSet, Margin margin, int viewId, int layoutId) {
        if (margin.getTop() != null) {
            constraintSet.connect(viewId, ConstraintSet.TOP, layoutId, ConstraintSet.TOP, dpToPx(context, margin.getTop()));
        }
        if (margin.getBottom() != null) {
            constraintSet.connect(viewId, ConstraintSet.BOTTOM, layoutId, ConstraintSet.BOTTOM, dpToPx(context, margin.getBottom()));
        }
        if (margin.getStart() != null) {
            constraintSet.connect(viewId, ConstraintSet.START, layoutId, ConstraintSet.START, dpToPx(context, margin.getStart()));
        }
        if (margin.getEnd() != null) {
            constraintSet.connect(viewId, ConstraintSet.END, layoutId, ConstraintSet.END, dpToPx(context, margin.getEnd()));
        }
    }

    private static void setHorizontalMargin(Context context, ConstraintSet constraintSet, Margin margin, int viewId, int layoutId) {

        // A null margin on an axis leaves the view with no constraints on that axis.
        if (margin == null) return;

        if (margin.getStart() != null) {
            constraintSet.connect(viewId, ConstraintSet.START, layoutId, ConstraintSet.START, dpToPx(context, margin.getStart()));
        }
        if (margin.getEnd() != null) {
            constraintSet.connect(viewId, ConstraintSet.END, layoutId, ConstraintSet.END, dpToPx(context, margin.getEnd()));
        }
    }

    private static void setVerticalMargin(Context context, ConstraintSet constraintSet, Margin margin, int viewId, int layoutId) {

        if (margin == null) return;

        if (margin.getTop() != null) {
            constraintSet.connect(viewId, ConstraintSet.TOP, layoutId, ConstraintSet.TOP, dpToPx(context, margin.getTop()));
        }
        if (margin.getBottom() != null) {
            constraintSet.connect(viewId, ConstraintSet.BOTTOM, layoutId, ConstraintSet.BOTTOM, dpToPx(context, margin.getBottom()));
        }
    }

    private static Guideline getNewGuideline(Context context, int orientation) {
        // Creates a Guideline view with a fresh id. Its orientation is carried in the layout
        // params and is meant to be one of the LayoutParams orientation values.
        Guideline guideline = new Guideline(context);
        guideline.setId(Guideline.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.orientation = orientation;
        guideline.setLayoutParams(lp);
        return guideline;
    }

    private static ConstraintLayout.LayoutParams geLayoutParams(Context context, Size size, Margin margin) {
        ConstraintLayout.LayoutParams layoutParams;
        if (size == null) {

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Width or height 0 means match-constraint in ConstraintLayout. When both opposite
            // margins are given, the view stretches between its two anchors instead of wrapping
            // its content.
            if (margin != null && margin.getStart() != null && margin.getEnd() != null) width = 0;
            if (margin != null && margin.getTop() != null && margin.getBottom() != null) height = 0;

            layoutParams = new ConstraintLayout.LayoutParams(width, height);

        } else {
            // Given sizes are in dp. For example, width 100 at density 3 gives 300 px, and 0 or
            // less wraps the content.
            layoutParams = new ConstraintLayout.LayoutParams(
                    size.getWidth() > 0 ? dpToPx(context, size.getWidth()) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    size.getHeight() > 0 ? dpToPx(context, size.getHeight()) : ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        return layoutParams;
    }

    private static void setTextAlignment(String alignment, TextView view) {
        if (alignment != null) {
            switch (alignment) {
                case "left":
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                case "right":
                    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    break;
                case "center":
                    view.setGravity(Gravity.CENTER);
                    break;
                // Unknown values get the same left, vertically centered gravity as a missing
                // alignment.
                default:
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }
        else
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    private static void setFontStyle(String style, TextView view) {
        // A null style leaves the typeface untouched. Any unrecognized value resets it to normal.
        if (style != null) {
            switch (style) {
                case "bold":
                    view.setTypeface(null, Typeface.BOLD);
                    break;
                case "italic":
                    view.setTypeface(null, Typeface.ITALIC);
                    break;
                case "normal":
                default:
                    view.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    private static void setImageForButton(String placement, android.widget.Button button, int rootDrawable) {
        // Slots are relative: start, top, end, bottom. A null or unknown placement puts the
        // drawable at the start, mirrored in right-to-left layouts.
        if (placement == null) {
            // The int form takes resource ids, with 0 meaning no drawable in that slot.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, 0, 0, 0);
            return;
        }

        switch (placement) {
            case "start":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, 0, 0, 0);
                break;
            case "end":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rootDrawable, 0);
                break;
            case "top":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, rootDrawable, 0, 0);
                break;
            case "bottom":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, rootDrawable);
                break;
            default:
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, 0, 0, 0);
        }
    }

    /**
     * Same placement rules as the resource overload, for a decoded bitmap, with null meaning an
     * empty slot.
     */
    private static void setImageForButton(String placement, android.widget.Button button, Drawable rootDrawable) {
        if (placement == null) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, null, null, null);
            return;
        }

        switch (placement) {
            case "start":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, null, null, null);
                break;
            case "end":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rootDrawable, null);
                break;
            case "top":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, rootDrawable, null, null);
                break;
            case "bottom":
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, rootDrawable);
                break;
            default:
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(rootDrawable, null, null, null);
        }
    }

    private static void setScaleType(String scaleType, ImageView imageView) {
        // A null or unknown content mode leaves the ImageView's default scale type, which is
        // FIT_CENTER.
        if (scaleType != null) {
            switch (scaleType) {
                case "center":
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    // Adjusting view bounds lets a wrap-content ImageView take the drawable's
                    // aspect ratio.
                    imageView.setAdjustViewBounds(true);
                    return;
                case "crop":
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return;
                case "fill":
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    return;
            }
        }
    }

    private static void setPadding(Context context, Padding padding, View view) {
        if (padding != null) {
            // Relative padding, so start and end follow the layout direction. Each value is
            // converted from dp.
            view.setPaddingRelative(
                    dpToPx(context, padding.getStart()),
                    dpToPx(context, padding.getTop()),
                    dpToPx(context, padding.getEnd()),
                    dpToPx(context, padding.getBottom())
            );
        }
    }

    private static int dpToPx(Context context, int dp) {
        // The cast truncates: 10 dp at density 2.625 is 26.25, which becomes 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static void setAlpha(View view,float alpha){
        view.setAlpha(alpha);
    }
}
