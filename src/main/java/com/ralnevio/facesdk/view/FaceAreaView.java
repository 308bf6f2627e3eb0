/*
 * Draws the face-capture overlay: a background with an oval cut-out, the oval border, optional
 * sector views, a target-sector marker and a message oval, and animates between them. setOvalAreas
 * converts two image-space ovals into view coordinates, the message oval and the main oval, and
 * the stage and message methods then animate between them. setStage switches between the bordered
 * oval (Normal) and the sector layout. showMessage, showMoveAwayOval and hideMessage drive the
 * message view, gated by the shared animating flag that startAnimating sets and stopAnimating
 * clears. Sector views are built by setNumSectors and then updated together through the
 * sectorViews list.
 */
package com.ralnevio.facesdk.view;

import customization.ThemeColorKey;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralnevio.common.utils.Logger;
import com.ralnevio.facesdk.ResourceIds;
import com.ralnevio.facesdk.api.FaceMessageView;
import com.ralnevio.facesdk.api.MessageType;
import com.ralnevio.facesdk.api.OvalArea;
import com.ralnevio.facesdk.api.ProcessingStage;
import com.ralnevio.facesdk.api.SectorView;
import com.ralnevio.facesdk.api.TargetSectorView;
import com.ralnevio.facesdk.configuration.ColorConfiguration;

import java.util.ArrayList;

public final class FaceAreaView extends FrameLayout {

    /**
     * Holds the SectorViews created by setNumSectors; the loops below cast each element, so only
     * SectorView instances may be added.
     */
    final ArrayList sectorViews = new ArrayList<>();

    private FaceOverlayView overlayView;
    private OvalBorderView ovalBorderView;
    TargetSectorView targetSectorView;
    FaceMessageView messageView;
    private boolean backgroundOverlayTransparent;
    private boolean overlayEnabled;
    private int normalOverlayColor;
    private int lightOverlayColor;
    private int strokeActiveColor;
    private int strokeNormalColor;
    /**
     * setFaceHoldStill ignores calls while this is Near, and reset returns it to Normal.
     */
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private int sectorActiveColor;
    /**
     * Index into sectorNumbers of the active sector. It is -1 until setCurrSector first accepts a
     * value, so the first valid index always takes effect.
     */
    private int currSector = -1;
    private boolean holdStill;
    private float scaleX;
    private float scaleY;
    private int imageWidth;
    private int imageHeight;
    /**
     * Main oval in view coordinates, set by setOvalAreas from the second OvalArea; null until
     * then.
     */
    RectF ovalRectF;

    /**
     * Maps a zero-based index to sector numbers 1 to 8, so setCurrSector, setTargetSector and
     * setNumSectors can only use indexes 0 to 7.
     */
    private final int[] sectorNumbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Message oval in view coordinates from the first OvalArea; showMessage refuses to run while
     * it is null.
     */
    private RectF messageOval;
    /**
     * Set by startAnimating and cleared by stopAnimating; while it is true, showMessage and
     * showMoveAwayOval return without doing anything.
     */
    boolean animating;

    public FaceAreaView(final Context context) {
        super(context);
        initAttributes(context);
        initViews();
    }

    public FaceAreaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context);
        initViews();
    }

    public FaceAreaView(final Context context,
                        final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context);
        initViews();
    }

    /**
     * Reads both overlay colors from the theme, with fixed ARGB defaults when the attributes are
     * absent. The TypedArray is recycled in finally, even if a lookup throws.
     */
    private void initAttributes(final Context context) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                ResourceIds.StyleableAttributes.STYLE,
                ResourceIds.StyleableIds.ATTRS
        );
        try {
            normalOverlayColor = typedArray.getColor(
                    ResourceIds.StyleableIds.OVERLAY_COLOR,
                    Color.parseColor("#A6000000")
            );
            lightOverlayColor = typedArray.getColor(
                    ResourceIds.StyleableIds.LIGHT_OVERLAY_COLOR,
                    Color.parseColor("#F0FFFFFF")
            );
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * All four children share one MATCH_PARENT params object and are stacked in add order, so the
     * overlay is drawn first and the message view last, on top. The sector container that
     * setNumSectors adds later sits above this whole layout.
     */
    private void initViews() {
        final ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        overlayView = new FaceOverlayView(getContext());
        ovalBorderView = new OvalBorderView(getContext());
        targetSectorView = new TargetSectorView(getContext());
        messageView = new FaceMessageView(getContext());

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        overlayView.setLayoutParams(layoutParams);
        ovalBorderView.setLayoutParams(layoutParams);
        targetSectorView.setLayoutParams(layoutParams);
        messageView.setLayoutParams(layoutParams);

        constraintLayout.addView(overlayView);
        constraintLayout.addView(ovalBorderView);
        constraintLayout.addView(targetSectorView);
        constraintLayout.addView(messageView);

        addView(constraintLayout);
    }

    public void setRotation(final int rotationDegrees) {
    }

    public RectF getOvalRectF() {
        return ovalRectF;
    }

    public int getOverlayColor() {
        return overlayView.getOverlayColor();
    }

    /**
     * Propagates the redraw to the overlay, border, target marker and every sector view, so one
     * call refreshes the stack.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        overlayView.invalidate();
        ovalBorderView.invalidate();
        targetSectorView.invalidate();
        for (Object item : sectorViews) {
            ((SectorView) item).invalidate();
        }
    }

    public void setBackgroundOverlayTransparent(boolean backgroundOverlayTransparent) {
        this.backgroundOverlayTransparent = backgroundOverlayTransparent;
    }

    /**
     * Ignores indexes outside 0..7 and repeats of the current index. Otherwise the matching sector
     * gets state 0 and every other sector gets state 1, all flagged as marked when the current
     * sector is the target. Example: index 2 with target sector 3 calls setActiveState(0, true) on
     * sector 3 and setActiveState(1, true) on the rest.
     */
    public void setCurrSector(int currSector) {
        if (0 > currSector || 7 < currSector || this.currSector == currSector) {
            return;
        }

        this.currSector = currSector;

        for (Object item : sectorViews) {
            final SectorView sectorView = (SectorView) item;
            final int sectorNumber = sectorNumbers[this.currSector];
            boolean isMarked = sectorNumber == targetSectorView.getSectorNumber();

            if (sectorView.getSectorNumber() == sectorNumber) {
                sectorView.setActiveState(0, isMarked);
            } else {
                sectorView.setActiveState(1, isMarked);
            }

            sectorView.invalidate();
        }
    }

    /**
     * Switches the border color and stroke width between their active and normal values, with
     * ovalRectF passed as the stroke oval; calls are ignored in the Near stage.
     */
    public void setFaceHoldStill(boolean isFaceHoldStill) {
        if (stage == ProcessingStage.eFL_ProcessingStage_Near) {
            return;
        }

        this.holdStill = isFaceHoldStill;
        this.ovalBorderView.setBorderColor(isFaceHoldStill ? strokeActiveColor : strokeNormalColor);
        this.ovalBorderView.setStroke(ovalRectF, getResources().getDimension(isFaceHoldStill ? ResourceIds.DimenIds.STROKE_HOLD_STILL : ResourceIds.DimenIds.STROKE_NORMAL));
        this.ovalBorderView.invalidate();
    }

    /**
     * Once enableOverlay has been called, the fixed default colors are used instead of the theme
     * colors read in initAttributes. The flag from setBackgroundOverlayTransparent is passed along
     * with the color.
     */
    public void setLightState(boolean isLight) {
        final int overlayColor;

        if (overlayEnabled)
            overlayColor = Color.parseColor(isLight ? "#F0FFFFFF" : "#A6000000");
        else
            overlayColor = isLight ? lightOverlayColor : normalOverlayColor;

        overlayView.setOverlayColor(overlayColor, backgroundOverlayTransparent);
    }

    /**
     * Replaces the sector container found by its tag with a new one holding num sector views
     * numbered 1..num. Each view starts fully transparent and uses the current sector color. A num
     * above 8 overruns sectorNumbers and throws.
     */
    public void setNumSectors(int num) {
        final View viewGroup = findViewWithTag("SectorsConstraintLayout");
        removeView(viewGroup);

        final ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setTag("SectorsConstraintLayout");
        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < num; i++) {
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );

            SectorView sectorView = new SectorView(getContext());
            sectorView.setNumSectors(num);
            sectorView.setSectorNumber(sectorNumbers[i]);
            sectorView.setLayoutParams(layoutParams);
            sectorView.setColor(sectorActiveColor);
            constraintLayout.addView(sectorView);
            sectorView.setAlpha(0);
            sectorViews.add(sectorView);
        }

        addView(constraintLayout);
        invalidate();
    }

    /**
     * Passes the same progress value to the border and to each sector view.
     */
    public void setProgress(float progress) {
        ovalBorderView.setProgress(progress);

        for (Object item : sectorViews) {
            ((SectorView) item).setProgress(progress);
        }
    }

    /**
     * The stage is stored before branching. So in the non-Normal branch, when the new stage is
     * Near, the setFaceHoldStill(false) inside stopHoldStill returns early and only the border's
     * own stopHoldStill runs.
     */
    public void setStage(ProcessingStage stage) {
        this.stage = stage;

        // Normal shows the border, hides the sectors and the target marker, then grows the main
        // oval from a point to full size.
        if (stage == ProcessingStage.eFL_ProcessingStage_Normal) {
            ovalBorderView.setOvalRectF(ovalRectF);
            ovalBorderView.setVisibility(VISIBLE);

            for (Object item : sectorViews) {
                final SectorView sectorView = (SectorView) item;
                sectorView.setVisibility(INVISIBLE);
                sectorView.setOvalRectF(null);
            }

            targetSectorView.setOvalRectF(null);
            targetSectorView.setVisibility(INVISIBLE);

            animateToOval(ovalRectF);
            invalidate();
        } else {
            // Other stages hide the border, show the target marker and animate from the main
            // oval's size to the message oval's size; StageTransitionListener is given this view.
            stopHoldStill();
            ovalBorderView.setOvalRectF(null);
            ovalBorderView.setVisibility(INVISIBLE);
            targetSectorView.setVisibility(VISIBLE);
            animateTransition(ovalRectF, messageOval, true, new StageTransitionListener(this));
        }
    }

    /**
     * index must be 0..7. Every sector view is reset and redrawn after the target changes.
     */
    public void setTargetSector(int index) {
        targetSectorView.setSectorNumber(sectorNumbers[index]);
        targetSectorView.invalidate();

        for (Object item : sectorViews) {
            final SectorView sectorView = (SectorView) item;
            sectorView.resetSector();
            sectorView.invalidate();
        }
    }

    /**
     * Resets the border color and stroke through setFaceHoldStill, which is skipped in the Near
     * stage, before stopping the border's hold-still effect.
     */
    public void stopHoldStill() {
        setFaceHoldStill(false);
        ovalBorderView.stopHoldStill();
    }

    /**
     * Paired with startAnimating; the flag keeps overlayView.stopAnimation from running again
     * without a new start.
     */
    public void stopAnimating() {
        if (!animating) {
            return;
        }

        animating = false;
        overlayView.stopAnimation();
    }

    public void enableOverlay() {
        overlayEnabled = true;
    }

    public void setSectorCount(int sectorCount) {
        targetSectorView.setNumSectors(sectorCount);
    }

    /**
     * Sector views created after this call pick up sectorActiveColor in setNumSectors, and the
     * loop below recolors those that already exist. The border color follows the current
     * hold-still state.
     */
    public void applyColorConfig(ColorConfiguration style) {
        targetSectorView.setTargetSectorColor(style.getColor(ThemeColorKey.CAMERA_SCREEN_SECTOR_TARGET, getResources()));
        targetSectorView.setOvalColor(style.getColor(ThemeColorKey.CAMERA_SCREEN_STROKE_NORMAL, getResources()));
        strokeActiveColor = style.getColor(ThemeColorKey.CAMERA_SCREEN_STROKE_ACTIVE, getResources());
        strokeNormalColor = style.getColor(ThemeColorKey.CAMERA_SCREEN_STROKE_NORMAL, getResources());
        ovalBorderView.setBorderColor(holdStill ? strokeActiveColor : strokeNormalColor);
        sectorActiveColor = style.getColor(ThemeColorKey.CAMERA_SCREEN_SECTOR_ACTIVE, getResources());

        for (Object item : sectorViews)
            ((SectorView) item).setColor(sectorActiveColor);

        invalidate();
    }

    /**
     * Exactly two areas are required: the first becomes the message oval and the second the main
     * oval. The scale and image size are stored even when the list is rejected, and showMessage
     * uses them. computeOvalRect reads getWidth and getHeight, so before layout the offsets become
     * -imageWidth/2 and -imageHeight/2.
     */
    public void setOvalAreas(ArrayList ovalAreas, float scaleX, float scaleY, int imageWidth, int imageHeight) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        if (ovalAreas == null || ovalAreas.size() != 2) {
            Logger.log("Cannot init face area for empty oval area list");
            return;
        }

        messageOval = computeOvalRect(this, (OvalArea) ovalAreas.get(0), scaleX, scaleY, imageWidth, imageHeight);
        ovalRectF = computeOvalRect(this, (OvalArea) ovalAreas.get(1), scaleX, scaleY, imageWidth, imageHeight);
    }

    /**
     * Returns false with no side effects if an animation is running or the message oval is unset.
     * Otherwise it starts the overlay animation and runs a one-second decelerating animation of
     * the message oval.
     */
    public boolean showMessage(RectF messageOvalCoords, MessageType messageType, Animator.AnimatorListener animationListener) {
        if (animating || messageOval == null) {
            return false;
        }

        startAnimating();
        RectF fitOval = null;

        // Maps the given image-space oval to view coordinates with the stored scale and centering
        // offsets, as computeOvalRect does, but only after the center and half size are truncated
        // to ints; a width of 101 gives a half size of 50.
        if (messageType == MessageType.eFL_Message_FitFaceIntoOval) {
            Point halfSize = new Point();
            halfSize.x = (int) messageOvalCoords.width() / 2;
            halfSize.y = (int) messageOvalCoords.height() / 2;
            Point center = new Point();
            center.x = (int) messageOvalCoords.centerX();
            center.y = (int) messageOvalCoords.centerY();

            final float widthOffset = (getWidth() - imageWidth) / 2f;
            final float heightOffset = (getHeight() - imageHeight) / 2f;

            fitOval = new RectF((center.x - halfSize.x) * scaleX + widthOffset, (center.y - halfSize.y) * scaleY + heightOffset,
                    (center.x + halfSize.x) * scaleX + widthOffset, (center.y + halfSize.y) * scaleY + heightOffset);
            fitOval.left = getWidth() - fitOval.right;
            fitOval.right = getWidth() - fitOval.left;
        }

        final RectF finalFitOval = fitOval;
        // Width, height and center come from the message oval, with the centers truncated to ints,
        // and stay fixed for the whole animation.
        final int ovalWidth = (int) (messageOval.right - messageOval.left);
        final int ovalHeight = (int) (messageOval.bottom - messageOval.top);
        final int ovalCenterX = (int) (messageOval.left + (ovalWidth / 2));
        final int ovalCenterY = (int) (messageOval.top + (ovalHeight / 2));
        // MoveAway starts the oval at 1.6 times its size and shrinks it, while other non-fit types
        // start at half size and grow; both end at scale 1.
        final float finalScale = messageType == MessageType.eFL_Message_MoveAway ? 1.6f : 0.5f;

        messageView.setVisibility(VISIBLE);

        // The animated value runs from 1 to 60 over 1000 ms, and updateMessageAnimation divides it
        // by 60.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 60);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> updateMessageAnimation(messageType, finalFitOval, ovalWidth, ovalHeight,
                finalScale, ovalCenterX, ovalCenterY, animation));
        // MoveAwayAnimatorListener receives this view and the caller's listener.
        valueAnimator.addListener(new MoveAwayAnimatorListener(this, animationListener));
        valueAnimator.start();
        return true;
    }

    /**
     * Hides the message oval and clears the animating flag, which lets the next showMessage or
     * showMoveAwayOval run.
     */
    public void hideMessage() {
        messageView.display(false, null);
        messageView.setVisibility(GONE);
        stopAnimating();
    }

    /**
     * Returns to the Normal layout at once, without animation, clearing the ovals of the overlay,
     * border, sectors and target marker.
     */
    public void reset() {
        overlayView.setOvalRectF(null);
        ovalBorderView.setOvalRectF(null);
        ovalBorderView.setVisibility(VISIBLE);

        for (Object item : sectorViews) {
            final SectorView sectorView = (SectorView) item;
            sectorView.setVisibility(INVISIBLE);
            sectorView.setOvalRectF(null);
        }

        targetSectorView.setOvalRectF(null);
        targetSectorView.setVisibility(INVISIBLE);
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        invalidate();
    }

    public void startHoldStill() {
        setFaceHoldStill(true);
        ovalBorderView.startHoldStill();
    }

    /**
     * Sets the flag before starting the overlay animation around the main oval; repeated calls do
     * nothing until stopAnimating.
     */
    public void startAnimating() {
        if (animating) {
            return;
        }

        animating = true;
        overlayView.startAnimation(getOvalRectF());
    }

    /**
     * Requires the main oval from setOvalAreas. The fit oval is a square centered on it, with a
     * side of two thirds of its height: a 600-pixel-high oval gives a 400 by 400 square.
     */
    public void showMoveAwayOval() {
        if (animating) {
            return;
        }

        startAnimating();

        float fitOvalBorder = ovalRectF.height() / 3;
        RectF fitOval = new RectF(ovalRectF.centerX() - fitOvalBorder, ovalRectF.centerY() - fitOvalBorder,
                ovalRectF.centerX() + fitOvalBorder, ovalRectF.centerY() + fitOvalBorder);

        messageView.display(true, fitOval);
        messageView.setVisibility(VISIBLE);
        messageView.invalidate();
    }

    /**
     * Scales the center and half size, then adds half the difference between view and image size.
     * Example: view width 1080, image width 720, center x 100, half size x 50 and scaleX 2 give
     * left 50*2+180 = 280 and right 150*2+180 = 480. A null view gives an empty rectangle.
     */
    public static RectF computeOvalRect(FaceAreaView view, OvalArea ovalArea, float scaleX, float scaleY, int imageWidth, int imageHeight) {
        if (view == null)
            return new RectF(0, 0, 0, 0);

        final float widthOffset = (view.getWidth() - imageWidth) / 2f;
        final float heightOffset = (view.getHeight() - imageHeight) / 2f;

        final float left = (ovalArea.center.x - ovalArea.halfSize.x) * scaleX + widthOffset;
        final float top = (ovalArea.center.y - ovalArea.halfSize.y) * scaleY + heightOffset;
        final float right = (ovalArea.center.x + ovalArea.halfSize.x) * scaleX + widthOffset;
        final float bottom = (ovalArea.center.y + ovalArea.halfSize.y) * scaleY + heightOffset;

        return new RectF(left, top, right, bottom);
    }

    /**
     * Grows a square from zero to the target oval's height, centered on the target, in steps 1 to
     * 60 over 250 ms; at step 30 the side is half that height. Only the overlay and the border are
     * resized.
     */
    private void animateToOval(final RectF targetOval) {
        if (targetOval == null)
            return;

        final float sizeDiff = targetOval.height();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 60);
        valueAnimator.setDuration(250);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> updateOvalSize(sizeDiff, targetOval, animation));
        valueAnimator.start();
    }

    /**
     * Resizes a square centered on startOval from its height to targetOval's height over 250 ms,
     * moving the overlay, target marker and border together. The center stays at startOval's
     * center. If either oval is null it returns without starting anything.
     */
    final void animateTransition(RectF startOval, RectF targetOval, boolean hideCurrentOval, Animator.AnimatorListener animatorListener) {
        if (startOval == null || targetOval == null)
            return;

        final float widthDiff = targetOval.height() - startOval.height();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 60);
        valueAnimator.setDuration(250);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> updateOvalBounds(startOval, widthDiff, animation));
        valueAnimator.addListener(new TransitionAnimatorListener(animatorListener, targetOval, startOval, this, hideCurrentOval));
        valueAnimator.start();
    }

    private void updateMessageAnimation(MessageType messageType, RectF targetOval, int ovalWidth, int ovalHeight,
                                        float finalScale, int ovalCenterX, int ovalCenterY,
                                        ValueAnimator animator) {
        // The animated value is 1..60, so this fraction runs from 1/60 to 1.
        float animationOffsetPercent = ((int) animator.getAnimatedValue() / 60f); //ranges from 0 to 1

        // The top-left corner slides from the fit oval toward the message oval, while the width
        // and height stay those of the message oval.
        if (messageType == MessageType.eFL_Message_FitFaceIntoOval) {
            int ovalLeft = (int) (targetOval.left + ((messageOval.left - targetOval.left) * animationOffsetPercent));
            int ovalTop = (int) (targetOval.top + ((messageOval.top - targetOval.top) * animationOffsetPercent));

            messageView.setOvalRectF(new RectF(ovalLeft, ovalTop,
                    ovalLeft + ovalWidth, ovalTop + ovalHeight));
        } else {
            // Scale moves linearly from finalScale to 1; for MoveAway at fraction 0.5 it is 1.6 +
            // (1 - 1.6) * 0.5 = 1.3.
            float currScale = finalScale + ((1 - finalScale) * animationOffsetPercent);
            messageView.setOvalRectF(new RectF(ovalCenterX - ovalWidth / 2f * currScale, ovalCenterY - ovalHeight / 2f * currScale,
                    ovalCenterX + ovalWidth / 2f * currScale, ovalCenterY + ovalHeight / 2f * currScale));
        }

        messageView.invalidate();
    }

    private void updateOvalBounds(RectF oval, float distance, ValueAnimator valueAnimator) {
        // The side grows by distance times step over 60: a 400-pixel oval with distance 200 gives
        // 500 at step 30. The result is a square around the oval's center.
        float ovalSize = oval.height() + (distance * (int) valueAnimator.getAnimatedValue() / 60);
        RectF rectF = new RectF(oval.centerX() - ovalSize / 2f, oval.centerY() - ovalSize / 2f,
                oval.centerX() + ovalSize / 2f, oval.centerY() + ovalSize / 2f);
        overlayView.setOvalRectF(rectF);
        targetSectorView.setOvalRectF(rectF);
        ovalBorderView.setOvalRectF(rectF);
        invalidate();
    }

    private void updateOvalSize(float sizeDiff, RectF targetOval, ValueAnimator valueAnimator) {
        // At step 30 of 60 the side is half of sizeDiff.
        float size = sizeDiff * (int) valueAnimator.getAnimatedValue() / 60;
        RectF rectF = new RectF(targetOval.centerX() - size / 2f, targetOval.centerY() - size / 2f,
                targetOval.centerX() + size / 2f, targetOval.centerY() + size / 2f);
        overlayView.setOvalRectF(rectF);
        ovalBorderView.setOvalRectF(rectF);
        invalidate();
    }
}
