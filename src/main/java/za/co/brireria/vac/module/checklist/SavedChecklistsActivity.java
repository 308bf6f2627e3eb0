/*
 * Lists the saved checklist instances with their progress and resumes the one tapped. onCreate
 * reads the saved instances once and builds one label per instance in the same order. The click
 * handler uses the tapped position to index straight into the instance list. createResumeIntent
 * picks the screen from the instance's layout and marks the run as resumed.
 */
package za.co.brireria.vac.module.checklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.ChecklistInstanceController;
import za.co.brireria.vac.model.ChecklistInstanceModel;

public class SavedChecklistsActivity extends Activity {
    /**
     * Runs parallel to the list from getSaved, so entry i describes instance i, which the position
     * lookup on click relies on.
     */
    private final ArrayList<String> instanceNames = new ArrayList<>();

    @NonNull
    private Intent createResumeIntent(ChecklistInstanceModel instance) {
        Intent intent;
        if ("singlePage".equals(instance.getLayout())) {
            intent = new Intent(this, SinglePageChecklistActivity.class);
        } else {
            intent = new Intent(this, DoChecklistActivity.class);
        }

        intent.putExtra("checklistInstanceId", instance.getId());
        intent.putExtra("container", "Checklist");
        intent.putExtra("slug", instance.getChecklistSlug());
        intent.putExtra("resumed", true);
        intent.putExtra("attached", false);
        return intent;
    }

    /**
     * Any exception, such as a position outside the list, is logged and the screen stays open.
     */
    private void onInstanceItemClick(List instances, AdapterView parent, View view, int position, long id) {
        try {
            ChecklistInstanceModel instance = (ChecklistInstanceModel) instances.get(position);
            String tag = Config.TAG;
            instance.getId();
            Intent resumeIntent = this.createResumeIntent(instance);
            this.startActivity(resumeIntent);
            this.finish();
        } catch (Exception e) {
            Log.e(Config.TAG, "Error resuming checklist ", e);
        }
    }

    private void onCloseClick(View ignored) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_saved_checklists);

        try {
            ChecklistInstanceController instanceController = new ChecklistInstanceController(this);

            try {
                List<ChecklistInstanceModel> instances = instanceController.getSaved();
                Iterator instanceIterator = instances.iterator();

                while (instanceIterator.hasNext()) {
                    ChecklistInstanceModel instance = (ChecklistInstanceModel) instanceIterator.next();
                    // For example, the name Audit, the status Open, current question 3 and 10
                    // questions give "Audit - Open 3 of 10".
                    this.instanceNames.add(instance.getName() + " - " + instance.getStatus() + " " + instance.getCurrentQuestion() + " of " + instance.getNumQuestions());
                }

                ListView instanceListView = (ListView) this.findViewById(R.id.item_list);
                ArrayAdapter<String> instanceAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, this.instanceNames);
                instanceListView.setAdapter(instanceAdapter);
                instanceListView.setOnItemClickListener((parent, view, position, id) -> this.onInstanceItemClick(instances, parent, view, position, id));
            } catch (Throwable error) {
                try {
                    instanceController.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            instanceController.close();
        } catch (Exception e) {
            Log.e(Config.TAG, "Error getting saved checklist instances", e);
            Util.toastie(this, this.getString(R.string.error_loading_saved_checklists));
        }

        TextView headerTextView = (TextView) this.findViewById(R.id.header_text);
        Button closeButton = (Button) this.findViewById(R.id.close_button);
        closeButton.setOnClickListener((view) -> this.onCloseClick(view));
        Config.THEME.setButtonState(this, closeButton, true);
        Config.THEME.setTextColour(this, headerTextView);
    }
}
