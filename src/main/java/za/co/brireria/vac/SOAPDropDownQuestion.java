/*
 * Shows the activity_soap_drop_down_question layout and holds no logic or state of its own.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.os.Bundle;

public class SOAPDropDownQuestion extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soap_drop_down_question);
    }
}
