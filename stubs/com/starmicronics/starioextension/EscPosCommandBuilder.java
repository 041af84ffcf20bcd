/*
 * Stand-in for the command builder of Star Micronics' StarIO Extension SDK, which no registry
 * serves. It makes ESC/POS bytes with escpos-coffee. The Epson ePOS2 stand-in buffers its commands
 * here too, with the text and barcode members that only it calls.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.BarCodeWrapperInterface;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class EscPosCommandBuilder implements ICommandBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final EscPos escpos = new EscPos(bytes);
    /** The text style in force; every change is sent as ESC/POS configuration bytes. */
    private final Style style = new Style();

    private interface Command {
        void write() throws IOException;
    }

    private void write(Command command) {
        try {
            command.write();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void applyStyle() {
        write(() -> {
            byte[] config = style.getConfigBytes();
            escpos.write(config, 0, config.length);
        });
    }

    @Override
    public void beginDocument() {
        write(escpos::initializePrinter);
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void append(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    /** Text in escpos-coffee's default character set. */
    public void append(String text) {
        write(() -> escpos.write(text));
    }

    @Override
    public void appendInvert(boolean enabled) {
        style.setColorMode(enabled ? Style.ColorMode.WhiteOnBlack : Style.ColorMode.BlackOnWhite_Default);
        applyStyle();
    }

    @Override
    public void appendUnderLine(boolean enabled) {
        style.setUnderline(enabled ? Style.Underline.OneDotThick : Style.Underline.None_Default);
        applyStyle();
    }

    @Override
    public void appendEmphasis(boolean enabled) {
        style.setBold(enabled);
        applyStyle();
    }

    @Override
    public void appendLineFeed(int lines) {
        write(() -> escpos.feed(lines));
    }

    @Override
    public void appendMultiple(int width, int height) {
        Style.FontSize[] sizes = Style.FontSize.values();
        style.setFontSize(sizes[Math.max(0, Math.min(width, sizes.length) - 1)],
                sizes[Math.max(0, Math.min(height, sizes.length) - 1)]);
        applyStyle();
    }

    @Override
    public void appendAlignment(AlignmentPosition position) {
        style.setJustification(EscPosConst.Justification.values()[position.ordinal()]);
        applyStyle();
    }

    @Override
    public void appendFontStyle(FontStyleType type) {
        style.setFontName(type == FontStyleType.A ? Style.FontName.Font_A_Default : Style.FontName.Font_B);
        applyStyle();
    }

    @Override
    public void appendBitmap(Bitmap bitmap, boolean diffusion) {
        appendBitmap(bitmap, diffusion, bitmap.getWidth(), true);
    }

    /** Scales the bitmap to width, its height too when bothScale, and sends it as a raster image. */
    @Override
    public void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale) {
        // The diffusion flag is ignored and a fixed threshold makes every image two-tone, unlike
        // the StarIO Extension SDK, which dithers by diffusion when it is true.
        int height = bothScale ? Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()) : bitmap.getHeight();
        EscPosImage image = new EscPosImage(new BitmapImage(Bitmap.createScaledBitmap(bitmap, width, height, true)),
                new BitonalThreshold());
        write(() -> escpos.write(new RasterBitImageWrapper(), image));
    }

    @Override
    public void appendCutPaper(CutPaperAction action) {
        write(() -> (action == CutPaperAction.FullCut ? escpos : escpos.feed(3)).cut(EscPos.CutMode.FULL));
    }

    public void appendBarcode(String data) {
        appendSymbol(new BarCode().setSystem(BarCode.BarCodeSystem.CODE39_B), data);
    }

    public void appendQrCode(String data) {
        appendSymbol(new QRCode(), data);
    }

    private void appendSymbol(BarCodeWrapperInterface symbol, String data) {
        write(() -> escpos.write(symbol, data));
    }

    @Override
    public byte[] getCommands() {
        return bytes.toByteArray();
    }

    private static class BitmapImage implements CoffeeImage {
        private final Bitmap bitmap;

        BitmapImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }

        @Override
        public CoffeeImage getSubimage(int x, int y, int w, int h) {
            return new BitmapImage(Bitmap.createBitmap(bitmap, x, y, w, h));
        }

        @Override
        public int getRGB(int x, int y) {
            return bitmap.getPixel(x, y);
        }
    }
}
