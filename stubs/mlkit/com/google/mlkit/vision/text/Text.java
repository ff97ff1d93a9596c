// Stand-in for ML Kit's Text result: the text, its blocks and their lines.
package com.google.mlkit.vision.text;

import java.util.List;

/**
 * Only blocks of line texts; ML Kit's blocks and lines also give bounding boxes, absent here.
 */
public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public String getText() {
        StringBuilder b = new StringBuilder();
        for (TextBlock block : blocks) for (Line line : block.getLines())
            b.append(b.length() > 0 ? "\n" : "").append(line.getText());
        return b.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
