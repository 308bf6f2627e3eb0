/*
 * Base fragment for the question types, holding the state they share: the answer row id, the
 * controller, the response text ("Not Answered" until answered), the file list and the views found
 * in onCreateView. Subclasses fill these fields and call setBackground and setQualifiers after
 * reading their arguments. The getters and setters let outside code read the answer and set the
 * required, conditional and routing flags.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;

public class QuestionFragment extends Fragment {

    /**
     * Id of the answer row the subclass created or loaded; updates from result callbacks are
     * written against it.
     */
    protected long answerId = 0;
    protected AnswerController answerController;
    /**
     * Subclasses compare against this exact string to tell an unanswered question from an answered
     * one.
     */
    protected String response = "Not Answered";
    /**
     * Comma-separated type:path entries. It starts empty so that the first entry is written
     * without a comma.
     */
    protected String fileList = "";

    //conditional routing qualifiers
    protected String conditionalRouting;
    protected  boolean conditional;

    //mandatory question qualifier
    protected boolean required;

    protected int questionOrder;
    protected TextView question;
    protected TextView txtRequired;
    protected TextView txtConditional;
    protected Button photo;
    protected Button edit;
    protected TextView review;
    protected ConstraintLayout cLayout;
    protected boolean newGroup;

    @Override
    public void onResume(){
        super.onResume();

        // The review colour is applied only inside this check, so a fragment that has a review
        // view but neither button gets no colour here.
        if (photo != null || edit != null){
            Typeface font_awesome = Typeface.createFromAsset(requireActivity().getAssets(), "fontawesome-webfont.ttf");

            if(photo != null)
            {
                photo.setTypeface(font_awesome);
            }

            if(edit != null)
            {
                edit.setTypeface(font_awesome);
            }

            if (review != null) {
                Config.THEME.setTextColour(getContext(), review, Config.THEME.getInfo());
            }
        }
    }

    public void setQualifiers(){
        // Does nothing until both labels are set. A label hidden here is not shown again by a
        // later call, so setRequired(true) after false only recolours a label that is already
        // gone.
        if (txtRequired != null && txtConditional != null) {
            if (required) {
                Config.THEME.setTextColour(getContext(), txtRequired, Config.THEME.getError());
            } else {
                txtRequired.setVisibility(View.GONE);
            }

            // conditional stays false unless setConditional is called before this runs.
            if (conditional) {
                Config.THEME.setTextColour(getContext(), txtConditional, Config.THEME.getInfo());
            } else {
                txtConditional.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs cLayout, so it is valid only after onCreateView. The colour choice replaces the
     * odd/even border: ("even", "2nd") ends with second_background, while ("even", "none") keeps
     * layout_even_border.
     */
    public void setBackground(String layout, String colour){
        if(layout.equals("even")) {
            cLayout.setBackgroundResource(R.drawable.layout_even_border);
        } else {
            //odd layout is default!
            cLayout.setBackgroundResource(R.drawable.layout_odd_border);
        }

        if(colour.equals("1st")) {
            //first question of group:
            cLayout.setBackgroundResource(R.drawable.first_background);
        }else if (colour.equals("2nd")){
            //second question of group:
            cLayout.setBackgroundResource(R.drawable.second_background);
        }
    }

    public String getResponse(){
        return response;
    }

    /**
     * Requires onCreateView to have run, since the question view is read directly.
     */
    public String getQuestionText(){
        return question.getText().toString();
    }

    public boolean getRequired() { return required; }

    /**
     * Restyles the labels at once, which has an effect only after the labels exist.
     */
    public void setRequired(boolean required){
        this.required = required;
        setQualifiers();
    }

    public void setQuestionOrder(int questionOrder) {this.questionOrder = questionOrder;}

    public int getQuestionOrder() {return questionOrder;}

    /**
     * Unlike setRequired, this does not restyle the labels; the new value is used only when
     * setQualifiers next runs.
     */
    public void setConditional(boolean conditional){
        this.conditional = conditional;
    }

    public Boolean getConditional(){
        return this.conditional;
    }

    public void setConditionalRouting(String conditionalRouting){
        this.conditionalRouting = conditionalRouting;
    }

    public String getConditionalRouting() {return this.conditionalRouting;}

    public String getFileList() {
        return fileList;
    }

    /** Shows the question text of an unanswered question in the error colour. */
    public void markSkipped(boolean skipped) {
        if (question != null) {
            Config.THEME.setTextColour(getContext(), question, skipped ? Config.THEME.getError() : Config.THEME.getDefault());
        }
    }
}
