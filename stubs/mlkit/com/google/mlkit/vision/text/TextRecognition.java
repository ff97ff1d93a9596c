// Replacement for ML Kit's on-device text recogniser, which runs only on Android devices: the
// picture, turned upright, is read by Debian's tesseract OCR, and its TSV output (one row a word,
// with block, paragraph and line numbers) makes the blocks and lines of the Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

public class TextRecognition {

    /**
     * The options are ignored here, while ML Kit's getClient builds the recogniser for the script
     * that the options name.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.call(ForkJoinPool.commonPool(), () -> {
            Matrix turn = new Matrix();
            turn.postRotate(image.rotation);
            Bitmap b = image.bitmap;
            Bitmap upright = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), turn, true);
            File png = File.createTempFile("ocr", ".png");
            try {
                try (OutputStream out = new FileOutputStream(png)) {
                    upright.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return read(png);
            } finally {
                png.delete();
            }
        });
    }

    private static Text read(File png) throws Exception {
        Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv").start();
        // block number -> (block.paragraph.line -> words)
        Map<String, Map<String, StringBuilder>> blocks = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            r.readLine(); // the column names
            for (String row; (row = r.readLine()) != null; ) {
                String[] c = row.split("\t");
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
                StringBuilder line = blocks.computeIfAbsent(c[2], k -> new LinkedHashMap<>())
                        .computeIfAbsent(c[2] + "." + c[3] + "." + c[4], k -> new StringBuilder());
                line.append(line.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new Exception("tesseract: " + err.trim());
        List<Text.TextBlock> out = new ArrayList<>();
        for (Map<String, StringBuilder> lines : blocks.values()) {
            List<Text.Line> ls = new ArrayList<>();
            for (StringBuilder l : lines.values()) ls.add(new Text.Line(l.toString()));
            out.add(new Text.TextBlock(ls));
        }
        return new Text(out);
    }
}
