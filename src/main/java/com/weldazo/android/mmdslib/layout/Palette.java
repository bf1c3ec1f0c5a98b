/*
 * Holds the app's colour scheme as public static fields that the views read directly. Nothing
 * gives them values until initialize runs, so before that every colour is 0 and dark is false.
 * initialize must therefore run before any view draws.
 */
package com.weldazo.android.mmdslib.layout;

/**
 * <P>
 * Colour scheme shared by the views: a light scheme with dark text on light panels.
 * </P>
 * <P>
 * Colours are written 0x00RRGGBB for opaque, because PaintUtils.opaqueColor and opaqueArgb flip
 * the top byte: a top byte of 0x00 draws fully opaque, and a higher top byte is transparency.
 * </P>
 */
public final class Palette {

    /**
     * Window background of the About and Share dialogs.
     */
    public static int background;

    /**
     * Menu buttons are a vertical gradient from the start to the end colour, pressed buttons use
     * the pressed pair, and panelColor fills the panel behind them.
     */
    public static int buttonStartColor;
    public static int buttonEndColor;
    public static int pressedStartColor;
    public static int pressedEndColor;
    public static int panelColor;

    /**
     * Row lists: gradient from top to bottom, title dividers, and the label and value text. Board
     * captions use textColor as well.
     */
    public static int panelTopColor;
    public static int panelBottomColor;
    public static int dividerColor;
    public static int textColor;

    /**
     * Tooltip text, plain and highlighted. While dark is false the tooltip bubble is a nearly
     * opaque mid blue (BubbleContainer), so these are light.
     */
    public static int text;
    public static int highlightText;
    public static boolean dark;

    /**
     * The current atom or bond is filled with selectFill and outlined with selectStroke. Checked
     * atoms and bonds are filled with highlightFill.
     */
    public static int selectFill;
    public static int selectStroke;
    public static int highlightFill;

    /**
     * Colour of the dashed rings and outlines that mark atoms and bonds on the board.
     */
    public static int markColor;

    /**
     * Sets every colour of the scheme.
     */
    public static void initialize() {
        // Every call overwrites every field, so calling it again puts back the whole scheme even
        // if some public field was changed in between.
        background = 0x00F0F0F0;

        buttonStartColor = 0x00FFFFFF;
        buttonEndColor = 0x00DDE2EA;
        pressedStartColor = 0x00B4D2F5;
        pressedEndColor = 0x006E9ED8;
        panelColor = 0x00C4CAD4;

        panelTopColor = 0x00FFFFFF;
        panelBottomColor = 0x00E2E6EC;
        dividerColor = 0x00909AA8;
        textColor = 0x00202020;

        // Tooltip text is white and pale yellow rather than textColor, because it sits on the blue
        // bubble and not on the light panels.
        text = 0x00FFFFFF;
        highlightText = 0x00FFE070;
        dark = false;

        selectFill = 0x00FFD98A;
        selectStroke = 0x00C06800;
        highlightFill = 0x00A6D4FF;

        markColor = 0x00009A5A;
    }
}
