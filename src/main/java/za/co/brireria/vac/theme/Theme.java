/*
 * Holds a set of colours and a name that the app's screens use to colour and style Android
 * widgets. Subclasses change the name and some colours in their constructors, and every other
 * value keeps the default given here. The name picks the logo and, for two names, a bundled font.
 * setTextColour and setButtonState do the per-widget work, and styleDialog, applyToDialog and
 * toast build on them, so a change to either also shows up in dialogs and toasts.
 */
package za.co.brireria.vac.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import java.util.Objects;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

public class Theme {

    /**
     * These defaults apply to any colour a subclass leaves unset; a subclass that assigns only
     * primary and highlight still uses these secondary, error and background values. Each value is
     * a packed ARGB int from Color.parseColor.
     */
    protected int primary = Color.parseColor("#5B5C5E");
    protected int secondary = Color.parseColor("#6C4B6D");
    protected int defaultColor = Color.parseColor("#5B5C5E");
    protected int disabled = Color.parseColor("#D3D3D3");
    protected int highlight = Color.parseColor("#03DAC5");
    protected int error = Color.parseColor("#B00020");
    protected int info = Color.parseColor("#00BFFF");
    protected int warning = Color.parseColor("#FBC02D");
    protected int success = Color.parseColor("#388E3C");
    protected int background = Color.parseColor("#FFFFFF");
    protected String name = "default";

    public int getPrimary() {
        return primary;
    }

    public int getSecondary() {
        return secondary;
    }

    public int getDefault() {
        return defaultColor;
    }

    public int getDisabled() {
        return disabled;
    }

    public int getHighlight() {
        return highlight;
    }

    public int getError() {
        return error;
    }

    public int getInfo() {
        return info;
    }

    public int getWarning() {
        return warning;
    }

    public int getSuccess() {
        return success;
    }

    public int getBackground() {
        return background;
    }

    public String getName() {
        return name;
    }


    /**
     * Matches the name exactly, case included, and any other name falls back to the launcher icon;
     * setLogo lower-cases the name first, so a name with capitals gets the default here but can
     * get a specific logo there.
     */
    public int getLogoId(){
        int logoId;
        switch (this.getName()){
            case "instacom" :
                logoId = R.drawable.instacom;
                break;
            case "vodacom" :
                logoId = R.drawable.vodacom;
                break;
            case "mtn" :
                logoId = R.drawable.mtn;
                break;
            case "mobile tornado" :
                logoId = R.drawable.mobile_tornado;
                break;
            case "telkom" :
                logoId = R.drawable.telkom;
                break;
            default:
                logoId = R.mipmap.ic_launcher2;
                break;
        }
        return logoId;
    }

    public void setLogo(Activity context, ImageView imageView, boolean visible){

        // Only ever shows the view; passing false never hides one that is already visible.
        if(visible) imageView.setVisibility(View.VISIBLE);

        this.setLogo(context, imageView);

    }

    public void setLogo(Activity context, ImageView imageView){

        // A non-empty Config.SITE_LOGO takes precedence over the name and is loaded by Glide on
        // the UI thread; the resource branch sets the image on the calling thread, so it must be
        // called on the UI thread.
        if(!Config.SITE_LOGO.isEmpty()) {
            context.runOnUiThread(()->{
                Glide.with(context).load(Config.SITE_LOGO).into(imageView);
            });
        } else {
            switch (this.getName().toLowerCase()){
                case "instacom" :
                    imageView.setImageResource(R.drawable.instacom);
                    break;
                case "vodacom" :
                    imageView.setImageResource(R.drawable.vodacom);
                    break;
                case "mtn" :
                    imageView.setImageResource(R.drawable.mtn);
                    break;
                case "mobile tornado" :
                    imageView.setImageResource(R.drawable.mobile_tornado);
                    break;
                case "telkom" :
                    imageView.setImageResource(R.drawable.telkom);
                    break;
                default:
                    imageView.setImageResource(R.mipmap.ic_launcher2);
                    break;
            }
        }

    }

    /**
     * Both overloads apply one colour to every view, using primary when none is given; what that
     * colour does depends on the widget type, as setTextColour shows.
     */
    public void setTextColours(Context context, View[] views){
        for(View view : views){
            setTextColour(context, view, this.getPrimary());
        }
    }

    public void setTextColours(Context context, View[] views, Integer colour){
        for(View view : views){
            setTextColour(context, view, colour);
        }
    }

    public void setTextColour(Context context, View view){
        this.setTextColour(context, view, this.getPrimary());
    }

    /**
     * The checks are separate ifs, not else-if, and Android widget classes nest (Button, EditText,
     * CheckBox and RadioButton are all TextViews), so one view can pass several blocks and the
     * last write wins. A RadioButton passes the Button, TextView and RadioButton blocks and ends
     * with default text and a primary/default tint, ignoring colour; an EditText ends with default
     * text and colour as background tint; only plain TextViews and Buttons keep colour as text
     * colour.
     */
    public void setTextColour(Context context, View view, Integer colour){

        Typeface font1 = null;
        boolean setFont = false;

        // Only these two names get a font; if getFont returns null the view keeps its current
        // typeface.
        if(this.getName().equalsIgnoreCase("instacom")){
            font1 = ResourcesCompat.getFont(context, R.font.work_sans);
            setFont = true;
        }

        if(this.getName().equalsIgnoreCase("mobile tornado")){
            font1 = ResourcesCompat.getFont(context, R.font.proxima_nova);
            setFont = true;
        }

        if (view instanceof Button) {
            Button b = (Button) view;
            b.setTextColor(colour);

            if(setFont){
                if(font1 != null){
                    b.setTypeface(font1);
                }
            }
        }

        if (view instanceof TextView) {
            TextView t = (TextView) view;
            t.setTextColor(colour);

            if(setFont){
                if(font1 != null){
                    t.setTypeface(font1);
                }
            }
        }

        // An AutoCompleteTextView also passes the EditText block below, which applies the same
        // settings again.
        if (view instanceof AutoCompleteTextView) {
            final AutoCompleteTextView act = (AutoCompleteTextView) view;
            act.setTextColor(this.getDefault());
            act.setHintTextColor(this.getDisabled());

            ColorStateList colorStateList = ColorStateList.valueOf(colour);
            view.setBackgroundTintList(colorStateList);

            if(setFont){
                if(font1 != null){
                    act.setTypeface(font1);
                }
            }
        }

        if (view instanceof EditText) {
            final EditText et = (EditText) view;
            et.setHintTextColor(this.getDisabled());
            ColorStateList colorStateList = ColorStateList.valueOf(colour);
            view.setBackgroundTintList(colorStateList);
            et.setTextColor(this.getDefault());

            if(setFont){
                if(font1 != null){
                    et.setTypeface(font1);
                }
            }
        }

        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;

            ColorStateList colorStateList = ColorStateList.valueOf(colour);
            checkBox.setButtonTintList(colorStateList);


            checkBox.setTextColor(this.getDefault());

            if(setFont){
                if(font1 != null){
                    checkBox.setTypeface(font1);
                }
            }
        }

        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;

            // Create a ColorStateList for the RadioButton
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked state
                    new int[]{-android.R.attr.state_checked} // unchecked state
            };
            int[] colors = new int[]{
                    this.getPrimary(), // color for checked state
                    this.getDefault() // color for unchecked state
            };
            ColorStateList radioTextColorStateList = new ColorStateList(states, colors);
            radioButton.setButtonTintList(radioTextColorStateList);

            radioButton.setTextColor(this.getDefault());

            if(setFont){
                if(font1 != null){
                    radioButton.setTypeface(font1);
                }
            }
        }

        // A Spinner is not a TextView, so only its background tint changes.
        if (view instanceof Spinner) {
            ColorStateList colorStateList = ColorStateList.valueOf(colour);
            view.setBackgroundTintList(colorStateList);
        }
    }

    public void setButtonStates(Context context, View[] views, boolean enabled){

        for(View view : views){
            setButtonState(context, view, enabled);
        }

    }

    /**
     * CheckBox and RadioButton are Buttons too, so they also get this styling; an ImageButton is
     * not a Button and gets only the elevation and border.
     */
    public void setButtonState(Context context, View view, boolean enabled) {
        if (view instanceof Button) {

            Button b = (Button) view;
            b.setEnabled(enabled);

            String faButton = "";
            // Buttons tagged "fa" keep their own typeface; the theme font goes only to untagged or
            // differently tagged buttons.
            if(view.getTag() != null){
                faButton = view.getTag().toString();
            }

            // Apply the font to the button text
            if(this.getName().equalsIgnoreCase("instacom") && !faButton.equals("fa")) {
                Typeface font1 = ResourcesCompat.getFont(context, R.font.work_sans);
                b.setTypeface(font1);
            }

            // Apply the font to the button text
            if(this.getName().equalsIgnoreCase("mobile tornado") && !faButton.equals("fa")) {
                Typeface font1 = ResourcesCompat.getFont(context, R.font.proxima_nova);
                b.setTypeface(font1);
            }


            if (enabled)
                b.setTextColor(this.getPrimary());
            else
                b.setTextColor(this.getDisabled());

            setBackgroundAndBorder(b, enabled);
        }

        if (view instanceof ImageButton) {

            ImageButton b = (ImageButton) view;

            setBackgroundAndBorder(b, enabled);

        }
    }

    /**
     * setEnabled runs first so the state-list background has already switched to the drawable for
     * the new state before its border is edited. Elevation and translationZ are raw pixels,
     * lifting enabled buttons and flattening disabled ones.
     */
    private void setBackgroundAndBorder(View view, boolean enabled) {

        view.setEnabled(enabled);
        view.setElevation(enabled ? 6 : 0);
        view.setTranslationZ(enabled ? 8 : 0);
        view.setClipToOutline(true);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

        // Get the StateListDrawable directly
        Drawable background = view.getBackground();
        // The stroke changes only when the background is a state list whose current item is a
        // layer list with a GradientDrawable as its second layer; any other background keeps its
        // border.
        if (background instanceof StateListDrawable) {
            // Get the current drawable state
            Drawable currentState = ((StateListDrawable) background).getCurrent();

            if (currentState instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) currentState;

                // Get the gradient drawable from the layer list
                Drawable borderDrawable = layerDrawable.getDrawable(1);

                if (borderDrawable instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) borderDrawable;

                    // Set the stroke width and color
                    int strokeWidthDp = enabled ? 2 : 1; // Stroke width in density-independent pixels
                    // The dp-to-pixel result is truncated: at density 3.0 the enabled stroke is 6
                    // px and the disabled one 3 px, while at 1.5 the 1 dp stroke is 1.5 and
                    // becomes 1 px.
                    int strokeWidth = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            strokeWidthDp,
                            view.getResources().getDisplayMetrics()
                    );

                    int strokeColor = enabled ? getPrimary() : getDisabled();
                    gradientDrawable.setStroke(strokeWidth, strokeColor);
                }
            }
        }
    }

    public void applyToDialog(Context context, AlertDialog dialog){

        // Styling waits for the show event because the dialog's buttons and content views do not
        // exist until it is shown; this replaces any show listener already set on the dialog.
        dialog.setOnShowListener(d -> {
            styleDialog(context, dialog);
        });
    }

    /**
     * Each lookup may return null and is then skipped, so a dialog without a message, a given
     * button or a title is styled only in part. Buttons always get the enabled look.
     */
    public void styleDialog(Context context, AlertDialog dialog){
        // Style the AlertDialog message and buttons
        TextView message = dialog.findViewById(android.R.id.message);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        if (message != null) {
            this.setTextColour(context, message);
        }

        if (positiveButton != null) {
            this.setButtonState(context, positiveButton, true);
        }

        if (negativeButton != null) {
            this.setButtonState(context, negativeButton, true);
        }

        if (neutralButton != null) {
            this.setButtonState(context, neutralButton, true);
        }

        TextView title = dialog.findViewById(android.R.id.title);
        // When the title is not found under android.R.id.title, the framework id named alertTitle
        // is tried; getIdentifier returns 0 when no such id exists, and the lookup is skipped.
        if (title == null) {
            int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                title = dialog.findViewById(titleId);
            }
        }
        if (title != null) {
            this.setTextColour(context, title, this.getSecondary());
        }

        if (title != null) {
            this.setTextColour(context, title, this.getSecondary());
        }

        // Try to find the ProgressBar by searching through the view hierarchy
        ProgressBar progressBar = dialog.findViewById(android.R.id.progress);
        if (progressBar == null) {
            // Falls back to searching the whole window, and requireNonNull throws if the dialog
            // has no window. SRC_IN replaces the indicator's colour with primary and keeps its
            // shape.
            progressBar = findProgressBar(Objects.requireNonNull(dialog.getWindow()).getDecorView());
        }
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(this.getPrimary(), PorterDuff.Mode.SRC_IN);
        }
    }

    // Helper method to find the ProgressBar in the view hierarchy
    private ProgressBar findProgressBar(View view) {
        // Depth-first, pre-order search that returns the first ProgressBar in child order, or null
        // when the tree has none.
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                ProgressBar progressBar = findProgressBar(viewGroup.getChildAt(i));
                if (progressBar != null) {
                    return progressBar;
                }
            }
        }

        return null;
    }

    public void toast(Context context, String text, int length){

        Toast toast = Toast.makeText(context, text, length);
        // Centred, then shifted 100 px downward.
        toast.setGravity(Gravity.CENTER, 0, 100);

        // On newer Android versions, text toasts in apps that target them return a null view from
        // getView; both styling steps are then skipped and a plain toast is shown.
        TextView tv = toast.getView() != null ? toast.getView().findViewById(android.R.id.message) : null;

        if (tv != null){
            this.setTextColour(context, tv, this.getSecondary());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        View toastView = toast.getView();
        if (toastView != null) {
            // Fill and border both use the disabled colour, so the border blends into the fill;
            // radius, stroke and padding are raw pixels.
            GradientDrawable background = new GradientDrawable();
            background.setColor(this.getDisabled()); // Set background color
            background.setCornerRadius(24); // Set corner radius
            background.setStroke(2, this.getDisabled());
            toastView.setBackground(background);
            toastView.setPadding(32, 16, 32, 16); // Set padding
        }

        toast.show();
    }

}
