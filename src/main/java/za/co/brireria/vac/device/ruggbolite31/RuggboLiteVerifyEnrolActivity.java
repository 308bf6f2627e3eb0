package za.co.brireria.vac.device.ruggbolite31;

import za.co.brireria.vac.device.pelnofen.VerifyEnrol;

/**
 * The enrolment app's screen that verifies a person on this device's USB fingerprint reader, which the
 * menu powers on first: the same job and reader SDK as VerifyEnrol.
 */
public class RuggboLiteVerifyEnrolActivity extends VerifyEnrol {
}
