package com.nortefen.menu;

import java.util.function.Supplier;

/**
 * <p>Geometry of the Coffer screen, derived from the size of the canvas we have to draw on.</p>
 */
public record CofferLayout(int cols, int rows, int imageWidth, int imageHeight, int gridX, int gridY , int invX, int invY) {
    public static final int TABS_H = 22;
    public static final int HEADER_H = 18;
    public static final int CELL = 18;
    public static final int SCROLLBAR_W = 10;
    public static final int STATUS_H = 16;
    /** Height of the vanilla player inventory area. */
    public static final int INV_H = 96;
    /** Horizontal room kept clear beside the panel. */
    public static final int SIDE_RESERVE = 26;

    /**
     * The server has no screen, so it builds its slots against one fixed canvas size. For 640x360
     * that gives 18 columns and 6 rows.
     */
    public static final CofferLayout SERVER = forGui(640, 360);

    /** Supplies the layout on the client. */
    public static volatile Supplier<CofferLayout> clientSource = () -> CofferLayout.SERVER;

    public static CofferLayout forGui(int guiWidth, int guiHeight) {
        int chrome = 20 + 16 + SCROLLBAR_W + 52;
        // Columns are kept between 9 and 18 and rows between 3 and 10, however small or large the
        // canvas is.
        int cols = clamp((guiWidth - chrome) / CELL, 9, 18);
        int rows = clamp((guiHeight - 10 - TABS_H - HEADER_H - STATUS_H - INV_H - 8) / CELL, 3, 10);

        int gridW = cols * CELL;
        // The panel is never narrower than 176, so the 162-wide inventory block below the grid
        // always fits.
        int imageWidth = Math.max(8 + gridW + 4 + SCROLLBAR_W + 8, 176);

        int gridX = 8;
        int gridY = TABS_H + HEADER_H + 2;
        int imageHeight = gridY + rows * CELL + STATUS_H + INV_H;
        // This centres the nine 18-wide inventory columns (162 in total) under the panel.
        int invX = (imageWidth - 162) / 2 + 1;
        int invY = gridY + rows * CELL + STATUS_H + 16;

        return new CofferLayout(cols, rows, imageWidth, imageHeight, gridX, gridY, invX, invY);
    }

    public int scrollbarX() {
        return gridX + cols * CELL + 4;
    }

    public int statusY() {
        return gridY + rows * CELL + 2;
    }

    private static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
