/*
 * Stand-in for the terminal's receipt printer: its paper (in dots of length, none until loaded),
 * gray level and print width (in dots), and what it has printed. Text comes in the format that
 * POSLinkPrinter.PrintDataFormatter builds; fonts are small (8x16 dots a character), normal
 * (12x24) and big (24x48); font and alignment hold until changed, inversion until the line ends.
 * Lines longer than the width wrap. A job that needs more paper than is left prints nothing and
 * answers OUT_OF_PAPER.
 */
package com.pax.poslink.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReceiptPrinter {

    /** One printed line: its text (aligned with spaces), its style and its height in dots. */
    public static final class Line {
        public final String text;
        public final String style;
        public final int height;

        Line(String text, String style, int height) {
            this.text = text;
            this.style = style;
            this.height = height;
        }

        @Override
        public String toString() {
            return style + ":" + text;
        }
    }

    private final List<Line> printed = new ArrayList<>();
    private int paper;
    private int gray = 1;
    private int width = 384;

    public ReceiptPrinter(Terminal terminal) {
    }

    public synchronized void loadPaper(int dots) {
        paper += dots;
    }

    public synchronized void setGray(int gray) {
        this.gray = gray;
    }

    public synchronized int gray() {
        return gray;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized List<Line> printed() {
        return Collections.unmodifiableList(new ArrayList<>(printed));
    }

    public synchronized String printBitmap(int bitmapWidth, int bitmapHeight) {
        int w = Math.min(bitmapWidth, width);
        int h = bitmapWidth <= width ? bitmapHeight : (int) ((long) bitmapHeight * width / bitmapWidth);
        List<Line> job = new ArrayList<>();
        job.add(new Line("", "bitmap " + w + "x" + h, h));
        return feed(job);
    }

    public synchronized String printText(String format) {
        List<Line> job = new ArrayList<>();
        String font = "normal";
        String align = "left";
        boolean inverted = false;
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i <= format.length()) {
            char c = i < format.length() ? format.charAt(i) : '\n';
            if (c == '\n') {
                if (i < format.length() || text.length() > 0) {
                    layOut(job, text.toString(), font, align, inverted);
                }
                text.setLength(0);
                inverted = false;
                i++;
            } else if (c == '\\' && i + 1 < format.length() && (format.charAt(i + 1) == '\\' || format.charAt(i + 1) == ';')) {
                text.append(format.charAt(i + 1));
                i += 2;
            } else if (c == '\\') {
                StringBuilder directive = new StringBuilder();
                int j = i + 1;
                while (j < format.length() && format.charAt(j) != ';') {
                    if (format.charAt(j) == '\\' && j + 1 < format.length()) {
                        j++;
                    }
                    directive.append(format.charAt(j++));
                }
                i = j + 1;
                String name = directive.toString();
                if (name.startsWith("barcode:")) {
                    if (text.length() > 0) {
                        layOut(job, text.toString(), font, align, inverted);
                        text.setLength(0);
                    }
                    String[] args = name.substring("barcode:".length()).split(",", 3);
                    int size = args.length == 3 ? Integer.parseInt(args[1]) : 1;
                    job.add(new Line(args.length == 3 ? args[2] : "", "barcode " + args[0], Math.max(1, size) * 16));
                } else if (name.equals("invert")) {
                    inverted = true;
                } else if (name.equals("small") || name.equals("normal") || name.equals("big")) {
                    font = name;
                } else {
                    align = name;
                }
            } else {
                text.append(c);
                i++;
            }
        }
        return feed(job);
    }

    private void layOut(List<Line> job, String text, String font, String align, boolean inverted) {
        int charWidth = font.equals("small") ? 8 : font.equals("big") ? 24 : 12;
        int columns = Math.max(1, width / charWidth);
        String style = inverted ? font + " inverted" : font;
        int start = 0;
        do {
            String part = text.substring(start, Math.min(text.length(), start + columns));
            int pad = columns - part.length();
            int left = align.equals("center") ? pad / 2 : align.equals("right") ? pad : 0;
            job.add(new Line(" ".repeat(left) + part, style, charWidth * 2));
            start += columns;
        } while (start < text.length());
    }

    private String feed(List<Line> job) {
        int need = 0;
        for (Line line : job) {
            need += line.height;
        }
        if (need > paper) {
            return ResultCode.OUT_OF_PAPER;
        }
        paper -= need;
        printed.addAll(job);
        return ResultCode.OK;
    }
}
