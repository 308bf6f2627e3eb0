package za.co.brireria.vac.device.ruggbolite31;

import za.co.brireria.vac.device.pelnofen.EnrolFingerprints;

/**
 * The enrolment app's screen that enrols a person on this device's USB fingerprint reader, which the
 * menu powers on first: the same job and reader SDK as EnrolFingerprints.
 */
public class RuggboLiteEnrolActivity extends EnrolFingerprints {
}
