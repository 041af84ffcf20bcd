/*
 * Stand-in for Star Micronics' StarIO Extension SDK, which no registry serves: the command builder
 * with only the members that GenericPrinter calls.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

public interface ICommandBuilder {
    enum AlignmentPosition { Left, Center, Right }

    enum FontStyleType { A, B }

    enum CutPaperAction { FullCut, FullCutWithFeed }

    void beginDocument();
    void endDocument();

    void append(byte[] data);
    void appendInvert(boolean enabled);
    void appendUnderLine(boolean enabled);
    void appendEmphasis(boolean enabled);
    void appendLineFeed(int lines);
    void appendMultiple(int width, int height);
    void appendAlignment(AlignmentPosition position);
    void appendFontStyle(FontStyleType type);
    void appendBitmap(Bitmap bitmap, boolean diffusion);
    void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale);
    void appendCutPaper(CutPaperAction action);

    byte[] getCommands();
}
