// Stand-in for the decoder SDK's licence start screen (see ExIdLicense): it holds no licence, so it tells the
// listener that the check refused and closes at once.
package za.co.exid.exidlicense;

import android.app.Activity;
import android.os.Bundle;

public class ExIdLicenseStartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExIdLicense license = ExIdLicense.getInstance();
        if (license.getListener() != null) license.getListener().onLicenseChecked(license.isAuthenticated());
        finish();
    }
}
