/*
 * Integer codes that tell question kinds apart, one constant for each kind; the codes 1 to 13 run
 * without gaps, and the multiple-question code is set apart from them.
 */
package za.co.brireria.vac.module.questions;

public class QuestionType {
    public static final int QUESTION_YES_NO = 1;
    public static final int QUESTION_CHECKBOX = 2;
    public static final int QUESTION_DROP_DOWN = 3;
    public static final int QUESTION_PHOTO = 4;
    public static final int QUESTION_BARCODE = 5;
    public static final int QUESTION_TEXT = 6;
    public static final int QUESTION_NFC = 7;
    public static final int QUESTION_SIGNATURE = 8;
    public static final int QUESTION_YES_NO_COMMENT = 9;
    public static final int QUESTION_OCR = 10;
    public static final int QUESTION_VOICE_NOTE = 11;
    public static final int QUESTION_INFORMATION = 12;
    public static final int QUESTION_IMAGE_OVERLAY = 13;

    /**
     * Set well outside the 1 to 13 run, so a check over that range does not include it.
     */
    public static final int QUESTION_MULTIPLE = 99;

}
