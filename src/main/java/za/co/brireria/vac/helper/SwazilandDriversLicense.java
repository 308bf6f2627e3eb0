/*
 * Parses a hex-encoded licence payload. The constructor splits the hex text on "0000" and
 * hex-decodes segment 0 as the document number. It splits segment 5 again on "00" into ID number
 * and gender, then logs every segment both decoded and raw. The issuer is fixed to "SZ".
 */
package za.co.brireria.vac.helper;

import android.util.Log;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;

public class SwazilandDriversLicense {

	String delimiter = "0000";
	
	String documentNumber = "";
	String idNumber = "";
	String issuedBy = "SZ";
	String[] documentParts;
	String dateOfBirth;
	
	String gender;
	
	public SwazilandDriversLicense (String hexString) {
		documentParts = hexString.split(delimiter);
		
		documentNumber = new String (Util.hexStringToByteArray(documentParts[0]));
		// Needs at least six "0000" segments and two "00" sub-parts here, otherwise the array
		// indexing throws.
		String[] idNumberParts = documentParts[5].split("00");
		idNumber = new String(Util.hexStringToByteArray(idNumberParts[0]));
		gender = new String(Util.hexStringToByteArray(idNumberParts[1]));
		Log.d(Config.TAG, "Details:: idNumber:" + idNumber + " documentNumber:"+ documentNumber + " gender: "+gender+","   );

		String[] test = hexString.split("0000");

		for (int i = 0; i< test.length; i++) {
			Log.d(Config.TAG, "Details:: test["+i+"]:" + new String(Util.hexStringToByteArray(test[i])) + "," + test[i] );
		}
	}

	public String getIssuedBy() {
		return issuedBy;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public String getIdNumber() {
		return idNumber;
	}
}
