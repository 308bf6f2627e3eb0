/*
 * Stand-in for the face SDK's table of its resource ids (outside code, not here): only the
 * styleable that NotificationTextView reads, declared in src/main/res/values/attrs_face_sdk.xml.
 */
package com.ralnevio.facesdk;

import za.co.brireria.vac.R;

public final class ResourceIds {
    public static final class StyleableIds {
        public static final int[] BLINK_ATTRS = R.styleable.NotificationTextView;
        public static final int SHOW_BLINKING_ANIMATION = R.styleable.NotificationTextView_showBlinkingAnimation;
    }
}
