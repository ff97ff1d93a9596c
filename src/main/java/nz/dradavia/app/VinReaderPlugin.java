/*
 * Turns a base64 photo sent from the web layer into a Bitmap, runs ML Kit's Latin text recognizer
 * on it and resolves the call with the full text plus each recognized line. One recognizer is
 * built lazily and reused across calls. Empty input, undecodable data and recognizer failures all
 * end in a rejection.
 */
package nz.dradavia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

// On-device text recognition with ML Kit:
// {image: <base64>, rotation: degrees} -> {text, lines}.
@CapacitorPlugin(name = "VinReader")
public class VinReaderPlugin extends Plugin {

    /**
     * Created on first recognize call and kept for later calls.
     */
    private TextRecognizer recognizer;
    private TextRecognizer getRecognizer() {
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return recognizer;
    }

    @PluginMethod
    public void recognize(final PluginCall call) {
        String b64 = call.getString("image");
        final int rotation = call.getInt("rotation", 0);
        if (b64 == null || b64.isEmpty()) {
            call.reject("No image");
            return;
        }
        // accept raw base64 or a data: URL
        int comma = b64.indexOf(',');
        // For example "data:image/jpeg;base64,AAAA" becomes "AAAA"; a string not starting with
        // "data:" is kept whole.
        if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray yields null when the bytes are not a readable image, so this rejects
            // instead of passing null on.
            if (bmp == null) { call.reject("Couldn't open the photo"); return; }
            InputImage image = InputImage.fromBitmap(bmp, rotation);
            getRecognizer().process(image)
                .addOnSuccessListener(result -> {
                    JSObject ret = new JSObject();
                    JSArray lines = new JSArray();
                    // Lines are flattened in block order, then line order within each block.
                    for (Text.TextBlock block : result.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            lines.put(line.getText());
                        }
                    }
                    ret.put("text", result.getText());
                    ret.put("lines", lines);
                    call.resolve(ret);
                })
                .addOnFailureListener(e -> call.reject("Reader failed: " + e.getMessage()));
        } catch (Exception e) {
            // Also reached when Base64.decode throws on malformed input.
            call.reject("Couldn't open the photo: " + e.getMessage());
        }
    }
}
