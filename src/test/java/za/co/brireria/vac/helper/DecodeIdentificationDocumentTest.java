/*
 * Checks the ID document decoder. The async form delivers its result through a callback that the
 * test only gets by idling the main looper, and the constructor sorts other inputs into Invalid or
 * Barcode types.
 */
package za.co.brireria.vac.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DecodeIdentificationDocumentTest {

    @Test
    public void idCardTextIsDecodedOnTheMainThread() throws Exception {
        AtomicReference<DecodeIdentificationDocument> decoded = new AtomicReference<>();
        DecodeIdentificationDocument.decodeAsync(ApplicationProvider.getApplicationContext(),
                "MOKOENA|THABO|M|ZA|8001015009087|RSA|01 JAN 1980", null, decoded::set);
        // The loop idles the main looper until the callback has set a result or 20 seconds pass;
        // on a timeout decoded.get() stays null and the asserts below fail.
        long end = System.currentTimeMillis() + 20000;
        while (decoded.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("SA ID Card", decoded.get().getIdType());
        assertEquals("8001015009087", decoded.get().getIdNumber());
        // The name is expected in upper case, second field then first field, from the
        // pipe-separated text.
        assertEquals("THABO MOKOENA", decoded.get().getName());
    }

    @Test
    public void licenceCardIsInvalidAsTheCardDecoderRefusesAndOtherCodesAreBarcodes() {
        // Empty text with a byte array is expected to be read as a licence card; these bytes do
        // not decode, so the type is Invalid and there is no ID number.
        DecodeIdentificationDocument card = new DecodeIdentificationDocument("", new byte[720]);
        assertEquals("Invalid", card.getIdType());
        assertNull(card.getIdNumber());

        // Text that is not in card form, with no bytes, is expected to be kept as a Barcode, with
        // the text as the ID number and an empty name.
        DecodeIdentificationDocument code = new DecodeIdentificationDocument("A1234567", null);
        assertEquals("Barcode", code.getIdType());
        assertEquals("A1234567", code.getIdNumber());
        assertEquals("", code.getName());
    }
}
