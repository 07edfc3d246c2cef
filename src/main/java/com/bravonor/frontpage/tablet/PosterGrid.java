/*
 * Lays out child tiles in a grid of 2:3 cells and decides which tiles hold a poster. onMeasure
 * picks the column count and cell width and stores them, and onLayout places children from those
 * stored values, so layout relies on a prior measure. loadNear requests or drops posters through
 * RemotePosters by scroll position, keeping per-tile state in Tile.loaded.
 */
package com.bravonor.frontpage.tablet;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A grid of poster tiles. Cells are sized to a minimum width and the column
 * count follows the space, at least two columns, each tile 2:3. Tile images
 * only enter memory inside the preload window around the viewport.
 */
final class PosterGrid extends ViewGroup {

    final int minCell;
    final int gap;
    int columns = 2;
    int cell;

    PosterGrid(Context context, int minCellPx, int gapPx) {
        super(context);
        minCell = minCellPx;
        gap = gapPx;
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Adding one gap to the width reflects that n cells need only n-1 gaps, and the result never
     * drops below two. For example, width 1000, min 200 and gap 20 give 1020/220 = 4 columns.
     */
    static int columnsFor(int width, int minCellPx, int gapPx) {
        return Math.max(2, (width + gapPx) / (minCellPx + gapPx));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        // With no usable width, it falls back to two columns at the minimum cell width.
        if (inner <= 0) {
            columns = 2;
            cell = minCell;
        } else {
            columns = columnsFor(inner, minCell, gap);
            // The width left after the gaps is split evenly: 1000 px, 4 columns and 20 px gaps
            // give 940/4 = 235, so the cell height below is round(352.5) = 353.
            cell = Math.max(1, (inner - gap * (columns - 1)) / columns);
        }
        int cellHeight = Math.round(cell * 1.5f);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        // Ceiling division: 10 tiles in 4 columns need 3 rows, and zero tiles give zero rows and
        // no gaps.
        int rows = (count + columns - 1) / columns;
        int height = getPaddingTop() + getPaddingBottom()
                + rows * cellHeight + Math.max(0, rows - 1) * gap;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cellHeight = Math.round(cell * 1.5f);
        for (int i = 0; i < getChildCount(); i++) {
            int x = getPaddingLeft() + (i % columns) * (cell + gap);
            int y = getPaddingTop() + (i / columns) * (cellHeight + gap);
            getChildAt(i).layout(x, y, x + cell, y + cellHeight);
        }
    }

    /**
     * Loads tiles near the viewport and releases the ones far away, by scroll
     * position.
     */
    void loadNear(View scrollContent, int top, int padding) {
        if (scrollContent == null || padding <= 0) return;
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof Tile) || ((Tile) child).url == null) continue;
            child.getDrawingRect(rect);
            try {
                ((ViewGroup) scrollContent).offsetDescendantRectToMyCoords(child, rect);
            } catch (IllegalArgumentException ignored) { continue; }
            // Loading covers one padding above to two below top, while release starts only beyond
            // three above or four below. Tiles in between keep their state, so small scrolls don't
            // reload them. With top 1000 and padding 500, loading covers 500..2000 and release
            // starts outside -500..3000.
            boolean near = rect.bottom >= top - padding && rect.top <= top + padding * 2;
            boolean far = !(rect.bottom >= top - padding * 3 && rect.top <= top + padding * 4);
            Tile tile = (Tile) child;
            if (near && !tile.loaded) {
                tile.loaded = true;
                // The max keeps the decoder's target width positive even before a measure has set
                // cell.
                RemotePosters.load(getContext(), tile.url, tile.img, Math.max(cell, 1));
            } else if (far && tile.loaded) {
                tile.loaded = false;
                // Clearing the tag makes a pending RemotePosters.load callback, which checks the
                // tag, leave this view alone.
                tile.img.setTag(null);
                tile.img.setImageDrawable(null);
            }
        }
    }

    static final class Tile extends FrameLayout {
        final String url;
        final ImageView img;
        boolean loaded;    // whether the poster was requested for this tile

        Tile(Context c, String url, ImageView img) {
            super(c);
            this.url = url;
            this.img = img;
        }
    }
}
