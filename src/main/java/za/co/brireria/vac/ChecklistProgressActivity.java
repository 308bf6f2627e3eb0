/*
 * Only shows the checklist progress layout; it holds no state and sets no listeners.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.os.Bundle;

public class ChecklistProgressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_progress);
    }
}
