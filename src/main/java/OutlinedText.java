/*
 * Draws text in a small system font with a one-pixel dark outline, and measures or wraps it for
 * layout. The constructor takes the fill colour from a packed value and derives line height and
 * baseline from the font plus a fixed padding. Every draw method ends in drawOutlinedChars, which
 * turns anchor bits into a top-left position and draws the text nine times. wrapText uses the same
 * per-char widths to split text into lines for callers that draw them one by one.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedText {
    private Font font;
    private int color;
    private int baseline;
    private int padding;
    private int lineHeight;

    public OutlinedText(long packed) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Bits 16 to 39 become the colour: a packed value of 0x1234560000 gives 0x123456.
        color = (int) ((packed & 0xffffff0000L) >> 16);
        padding = 4;
        // Adds 5 pixels and the padding to the font height, so a 14-pixel font gives 23.
        lineHeight = font.getHeight() + 5 + padding;
        // The baseline carries the same padding, so BASELINE anchoring cancels the padding out.
        baseline = font.getBaselinePosition() + padding;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public final int measureWidth(String text) {
        int width = 0;
        if (font != null) {
            // Measures the whole string and gives 0 when no font is set.
            width = font.substringWidth(text, 0, text.length());
        }
        return width;
    }

    public final int measureSubstring(String text, int offset, int length) {
        return font != null ? font.substringWidth(text, offset, length) : 0;
    }

    private int charWidth(char c) {
        return font != null ? font.charWidth(c) : 0;
    }

    private int measureChars(char[] chars, int offset, int length) {
        int width = 0;
        int end = offset + length;
        int i = offset;
        while (i < end) {
            // Sums the widths of single chars over the range.
            width += charWidth(chars[i]);
            i++;
        }
        return width;
    }

    public final void drawText(final Graphics graphics, final String text, final int x, final int y) {
        final char[] chars = text.toCharArray();
        final int length = text.length();
        drawOutlinedChars(graphics, chars, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextAligned(final Graphics graphics, final String text, final int x, final int y, final int align) {
        final char[] chars = text.toCharArray();
        final int length = text.length();
        drawOutlinedChars(graphics, chars, 0, length, x, y, align);
    }

    public final void drawChars(final Graphics graphics, final char[] chars, final int x, final int y) {
        final int length = chars.length;
        // Anchors at the top centre, not at the top left like drawText.
        drawOutlinedChars(graphics, chars, 0, length, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawTextCentered(final Graphics graphics, final String text, final int x, final int y) {
        final char[] chars = text.toCharArray();
        drawOutlinedChars(graphics, chars, 0, text.length(), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Accepts the MIDP anchor bits HCENTER, RIGHT, VCENTER, BOTTOM and BASELINE and turns them into
     * a top-left position, because every drawChars below uses TOP | LEFT. BOTTOM and BASELINE both
     * apply when set together.
     */
    public final void drawOutlinedChars(final Graphics graphics, final char[] chars, final int offset, final int length,
                                    int x, int y, final int align) {
        int width = 0;
        MathUtil.saveGraphicsState(graphics);
        try {
            // The padding moves text down first. BASELINE then subtracts a baseline that includes
            // the same padding, so with a font baseline of 11 and y 100 the top lands at 89 and
            // the baseline at 100.
            y += padding;
            if (font != null) {
                width = measureChars(chars, offset, length);
                if ((align & Graphics.HCENTER) > 0) {
                    // Centring halves the width with a shift: a width of 41 moves x left by 20.
                    x -= width >> 1;
                } else if ((align & Graphics.RIGHT) > 0) {
                    x -= width;
                }
                if ((align & Graphics.BOTTOM) > 0) {
                    // BOTTOM lifts the text by the full line height, padding included.
                    y -= lineHeight;
                }
                if ((align & Graphics.BASELINE) > 0) {
                    y -= baseline;
                } else if ((align & Graphics.VCENTER) > 0) {
                    y -= lineHeight >> 1;
                }
                graphics.setFont(font);
                if (color != 0xfffffe) {
                    graphics.setColor(color);
                }
                // 0xfffffe leaves the fill in the caller's colour
                final int fill = graphics.getColor();
                // Outline: the text drawn at the eight surrounding offsets, then the fill on top
                graphics.setColor(0x063300);
                graphics.drawChars(chars, offset, length, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x, y - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x - 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChars(chars, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(fill);
                graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex) {
        }
        // Sits after the try, so it runs even when an exception while drawing was swallowed.
        MathUtil.restoreGraphicsState(graphics);
    }

    /**
     * Splits text into lines no wider than maxWidth.
     * Returns { chars, line offsets, line lengths, line widths }.
     */
    public final char[][] wrapText(String text, int maxWidth) {
        int textLength = text.length();
        int i = 0;
        int charCount = 0;
        int wordStart = 0;
        int breakPos = 0;
        // Offsets, lengths and widths are collected as chars, so each value is kept modulo 65536.
        StringBuffer widths = new StringBuffer(200);
        StringBuffer offsets = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (i < textLength) {
            char currentChar = chars[i];
            switch (currentChar) {
                // A newline ends the line without being part of it, and the next line starts after
                // it.
                case '\n': {
                    offsets.append((char) wordStart);
                    lengths.append((char) (i - wordStart));
                    widths.append((char) charCount);
                    charCount = 0;
                    ++i;
                    breakPos = (wordStart = i);
                    continue;
                }
                case 3:
                case 11:
                case 12: {
                    // Chars 3, 11 and 12 are passed over without width while the line is still
                    // empty; otherwise they fall through and mark a break point like a space.
                    if (charCount == 0) {
                        ++i;
                        continue;
                    }
                }
                case ' ': {
                    breakPos = i;
                    break;
                }
            }
            final int previousCharCount = charCount;
            if ((charCount += charWidth(currentChar)) >= maxWidth) {
                offsets.append((char) wordStart);
                widths.append((char) previousCharCount);
                // With no break point since the line began, the break falls right before the
                // current char.
                if (wordStart == breakPos) {
                    lengths.append((char) (i - wordStart));
                    breakPos = i;
                    charCount = charWidth(currentChar);
                }
                else {
                    // Soft break: the line ends before the space, the space is skipped, and the
                    // new line's width is measured from the break up to and including the current
                    // char.
                    lengths.append((char) (breakPos - wordStart));
                    if (chars[breakPos] == ' ') {
                        ++breakPos;
                    }
                    charCount = measureChars(chars, breakPos, i + 1 - breakPos);
                }
                wordStart = breakPos;
            }
            ++i;
        }
        // The rest becomes the last line. A trailing newline adds no empty line, and empty text
        // gives no lines.
        if (textLength - wordStart > 0) {
            offsets.append((char) wordStart);
            lengths.append((char) (textLength - wordStart));
            widths.append((char) measureChars(chars, wordStart, textLength - wordStart));
        }
        return new char[][] { chars, offsets.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray() };
    }
}
