/*
 * Sends photos through the VinReader plugin's recognize call and checks the recognised text, its
 * lines, and the error messages for input that is not a usable photo. Recognition runs through
 * TextRecognition in stubs/mlkit, so the tests need tesseract installed and the photos under
 * start/.
 */
package nz.dradavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class VinReaderTest extends Phone {

    /**
     * Returns the data as JSON text on success, and otherwise only the error message.
     */
    String read(String options) throws Exception {
        JSONObject r = call("VinReader", "recognize", options);
        return r.has("data") ? r.getJSONObject("data").toString() : r.getJSONObject("error").getString("message");
    }

    @Test
    public void readsBothLinesOfAPhoto() throws Exception {
        launch();
        JSONObject text = call("VinReader", "recognize",
                "{\"image\": \"" + image("start/vin.png") + "\"}").getJSONObject("data");
        // text joins the lines with newlines, and lines lists them one by one.
        assertEquals("VIN 1HGCM82633A004352\nMAKE HONDA ACCORD", text.getString("text"));
        assertEquals("[\"VIN 1HGCM82633A004352\",\"MAKE HONDA ACCORD\"]", text.getJSONArray("lines").toString());
        // A data: URL, and a photo that must be turned 90 degrees clockwise to stand upright.
        assertTrue(read("{\"image\": \"data:image/png;base64," + image("start/vin-turned.png")
                + "\", \"rotation\": 90}").contains("VIN 1HGCM82633A004352"));
    }

    @Test
    public void rejectsWhatIsNoPhoto() throws Exception {
        launch();
        // An empty image gets its own message. Data that does not open as a picture gets a message
        // with no reason after it.
        assertEquals("No image", read("{\"image\": \"\"}"));
        assertEquals("Couldn't open the photo", read("{\"image\": \"bm90IGEgcGljdHVyZQ==\"}"));
        // 45 is not a multiple of 90, so InputImage.fromBitmap refuses it, and the message carries
        // the reason after the colon.
        assertTrue(read("{\"image\": \"" + image("start/vin.png") + "\", \"rotation\": 45}")
                .startsWith("Couldn't open the photo: "));
    }
}
