/*
 * Lays out a vertically scrolling grid whose rows all share one height, derived from the column
 * width and the aspect ratio; a SpanSizeLookup supplies each item's column and row span. On every
 * layout pass, updateSizes computes the row height and column boundaries, and assignCells packs
 * positions into cells and records where each block of rows starts. fillRow then places the views
 * of one block at a time, starting at firstVisibleRow. scrollVerticallyBy adds a block at the
 * leading edge and recycles one at the trailing edge, keeping the firstVisible and lastVisible
 * fields in step. scrollToPosition only records the target row and sets pendingScroll; the next
 * onLayoutChildren applies it.
 */
package de.valvodex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.fragments.ThemeAttrIds;

/**
 * Grid of spanCount equal-height rows where an item may cover several columns and rows. Only the
 * rows from firstVisibleRow to lastVisibleRow are attached, and a child's index always equals its
 * adapter position minus firstVisibleItem. fillRow, recycleRow, scrolling and findViewByPosition all rely on that
 * mapping.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    // LayoutParams
    public static class SpanLayoutParams extends RecyclerView.LayoutParams {
        /**
         * Copied from the cell in fillRow, and read back by findSpanSize when a position has no
         * post-layout equivalent.
         */
        int rowSpan;
        int columnSpan;

        public SpanLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public SpanLayoutParams(int width, int height) {
            super(width, height);
        }

        public SpanLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public SpanLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // SpanSize
    public static class SpanSize {

        /**
         * Returned by findSpanSize when no attached child matches the position.
         */
        public static final SpanSize DEFAULT = new SpanSize(1, 1);

        public int columns;
        public int rows;

        public SpanSize(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    /**
     * A placed cell in grid units: its top row, its leftmost column, and how many rows and columns
     * it covers.
     */
    private static class SpanInfo {

        final int row;
        final int rowSpan;
        final int column;
        final int columnSpan;

        SpanInfo(int row, int rowSpan, int column, int columnSpan) {
            this.row = row;
            this.rowSpan = rowSpan;
            this.column = column;
            this.columnSpan = columnSpan;
        }
    }

    // ----------------------------------------
    // Spannedgridlayoutmanager
    // ----------------------------------------
    public interface SpanSizeLookup {
        /**
         * Called in assignCells with a post-layout position on every layout. A returned column
         * count above spanCount is cut down in place on the returned object.
         */
        SpanSize getSpanSize(int position);
    }

    private int spanCount = 1;
    private float aspectRatio = 1f;
    private SpannedGridLayoutManager.SpanSizeLookup spanSizeLookup;
    /**
     * Keyed by the loop index of assignCells, with one entry per position.
     */
    private SparseArray<SpannedGridLayoutManager.SpanInfo> cellInfos;
    /**
     * The list index is the row and the value is the first position of the block that row belongs
     * to. Every row covered by a tall item repeats the start of the row where that item begins,
     * e.g. [0, 0] when item 0 spans two rows.
     */
    private List<Integer> rowStarts;
    private int rowCount;
    private int rowHeight;
    /**
     * Holds spanCount + 1 x boundaries: column c runs from columnOffsets[c] to columnOffsets[c +
     * 1].
     */
    private int[] columnOffsets;
    /**
     * fillRow updates these four fields when it adds a block, and recycleRow updates them when it
     * removes one.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    private int firstVisibleItem;
    private int lastVisibleItem;

    private final Rect decorRect = new Rect();
    /**
     * Set by scrollToPosition and consumed by the next onLayoutChildren, which then puts
     * firstVisibleRow at the top instead of keeping the current offset.
     */
    private boolean pendingScroll;

    /**
     * aspectRatio is column width over row height, so 2 gives rows half as tall as a column is
     * wide.
     */
    public SpannedGridLayoutManager(SpannedGridLayoutManager.SpanSizeLookup spanSizeLookup, int spanCount, float aspectRatio) {
        this.spanSizeLookup = spanSizeLookup;
        this.spanCount = spanCount;
        this.aspectRatio = aspectRatio;
        setAutoMeasureEnabled(true);
    }

    @Keep
    public SpannedGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Index 2 gives spanCount, default 1, and index 1 gives the ratio string. A missing or
        // malformed ratio makes parseAspectRatio throw, so construction fails.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.themeAttrIds,
                defStyleAttr, defStyleRes);

        spanCount         = a.getInt(2, 1);
        String ratio      = a.getString(1);
        a.getInt(0, RecyclerView.VERTICAL);

        parseAspectRatio(ratio);

        a.recycle();
        setAutoMeasureEnabled(true);
    }

    /**
     * Spreads the remainder pixels over the columns through widthSum. With 10 px and 3 columns,
     * the width is 3 and the remainder 1. widthSum reaches 1, 2 and 3, and only at column 3 is 3 -
     * 3 below 1. That gives offsets 0, 3, 6, 10 with no left padding.
     */
    private void calculateColumnOffsets() {
        columnOffsets = new int[spanCount + 1];
        int totalSpace = getWidth() - getPaddingLeft() - getPaddingRight();
        int offset = getPaddingLeft();
        columnOffsets[0] = offset;
        int columnWidth = totalSpace / spanCount;
        int extraSpace  = totalSpace % spanCount;
        int widthSum = 0;

        for (int column = 1; column <= spanCount; column++) {
            int width = columnWidth;
            widthSum += extraSpace;

            if (widthSum > 0 && spanCount - widthSum < extraSpace) {
                width += 1;
                widthSum -= spanCount;
            }

            offset += width;
            columnOffsets[column] = offset;
        }
    }

    /**
     * Packs positions left to right into rows. columnRows[c] is the first free row in column c,
     * and an item skips columns still covered by a taller item above. When an item no longer fits,
     * it moves to the next row at column 0, and no item is placed above the current row. With 3
     * columns and spans 2x2, 1x1, 1x1: item 0 takes row 0, columns 0-1; item 1 takes row 0, column
     * 2; item 2 skips columns 0 and 1 and lands at row 1, column 2. That leaves rowStarts [0, 0]
     * and rowCount 2.
     */
    private void assignCells(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        cellInfos = new SparseArray<>(itemCount);
        rowStarts = new ArrayList<>();
        addRowStart(0, 0);
        int[] columnRows = new int[spanCount];
        int column = 0;
        int row = 0;

        for (int i = 0; i < itemCount; i++) {
            // Pre-layout passes can include removed items. For those, NO_POSITION comes back and
            // the span is read from the attached child's cached params instead.
            int itemPosition = recycler.convertPreLayoutPositionToPostLayout(i);
            SpannedGridLayoutManager.SpanSize spanSize;
            if (itemPosition != RecyclerView.NO_POSITION) {
                spanSize = spanSizeLookup.getSpanSize(itemPosition);
            } else {
                spanSize = findSpanSize(i);
            }

            if (spanSize.columns > spanCount) {
                spanSize.columns = spanCount;
            }

            boolean canFitRow = column + spanSize.columns <= spanCount;
            while (true) {
                if (canFitRow) {
                    if (columnRows[column] > row) {
                        column += 1;
                        canFitRow = column + spanSize.columns <= spanCount;
                    } else {
                        cellInfos.put(i, new SpannedGridLayoutManager.SpanInfo(row, spanSize.rows, column, spanSize.columns));
                        // Marks every covered column busy until the row after the item's last row.
                        for (int k = 0; k < spanSize.columns; k++) {
                            columnRows[column + k] = row + spanSize.rows;
                        }

                        // Rows below the first row of a tall item inherit that row's start, which
                        // joins them into one block.
                        if (spanSize.rows > 1) {
                            int startIndex = getRowStartIndex(row);
                            for (int index = 1; index < spanSize.rows; index++) {
                                addRowStart(row + index, startIndex);
                            }
                        }

                        column += spanSize.columns;
                        break;
                    }
                } else {
                    // A new row records position i as its start, unless a tall item above already
                    // recorded one.
                    row += 1;
                    addRowStart(row, i);
                    column = 0;
                    canFitRow = true;
                }
            }
        }

        // The largest first-free row over all columns is the number of grid rows.
        rowCount = columnRows[0];
        for (int k = 1; k < spanCount; k++) {
            if (columnRows[k] > rowCount) {
                rowCount = columnRows[k];
            }
        }
    }

    /**
     * With a padded width of 1080, 3 columns and aspectRatio 1.5, columnWidth is 360 and rowHeight
     * is floor(360 / 1.5) = 240. The row height uses the plain quotient, not the widened columns
     * from calculateColumnOffsets.
     */
    private void updateSizes() {
        /*
            rowHeight ~= columnWidth / aspectRatio
            rowHeight * aspectRatio ~= totalWidth / spanCount
         */
        int totalSpace = (int) Math.floor(getWidth() - getPaddingLeft() - getPaddingRight()) ;
        int columnWidth = (int) Math.floor(totalSpace / spanCount);
        rowHeight = (int) Math.floor(columnWidth * (1 / aspectRatio));

        calculateColumnOffsets();
    }

    private int getRowStartIndex(int row) {
        return rowStarts.get(row);
    }

    /**
     * Returns the last position of the block containing row: one before the next block's start, or
     * the final position when no block follows.
     */
    private int getRowEndIndex(int row, RecyclerView.State state) {

        int nextRow = getNextRowStart(row);
        int endIndex = nextRow != getRowStartsCount() ? getRowStartIndex(nextRow) : state.getItemCount();
        return endIndex - 1;
    }

    /**
     * The candidate row is mapped back to the row of its start position, so a first row inside a
     * tall block snaps to that block's top. visibleRows is ceil(getHeight() / rowHeight) + 1, for example
     * ceil(1000 / 300) + 1 = 5.
     */
    private int getMaxFirstRow() {
        int visibleRows = (int) Math.ceil(getHeight() / (float) rowHeight) + 1;
        if (rowCount < visibleRows) {
            return 0;
        } else {
            int lastRowStart = getRowStartIndex(rowCount - visibleRows);
            return getCellRow(lastRowStart);
        }
    }

    /**
     * Skips rows that share this row's start. With rowStarts [0, 0, 3], row 0 gives 2, and the
     * last block gives getRowStartsCount().
     */
    private int getNextRowStart(int row) {

        int index = getRowStartIndex(row);
        do {
            row += 1;
        } while ((row < getRowStartsCount()) && getRowStartIndex(row) == index);

        return row;
    }

    /**
     * Returns -1 for a position at or past the number of assigned cells, which recycleRow can
     * produce after removing the final block.
     */
    private int getCellRow(int position) {
        return position < cellInfos.size() ? cellInfos.get(position).row : -1;
    }

    // Determines the span size if we can't find a matching view holder
    private SpannedGridLayoutManager.SpanSize findSpanSize(int i) {

        // Finds the attached child at position i and rebuilds its span from the values fillRow
        // cached. The cast holds because checkLayoutParams requires SpanLayoutParams.
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = getChildAt(index);

            if (i == getPosition(view)) {
                SpannedGridLayoutManager.SpanLayoutParams layoutParams = (SpannedGridLayoutManager.SpanLayoutParams) view.getLayoutParams();
                return new SpannedGridLayoutManager.SpanSize(layoutParams.columnSpan, layoutParams.rowSpan);
            }
        }

        return SpanSize.DEFAULT;
    }

    private int getRowStartsCount() {
        return rowStarts.size();
    }

    private void onCellsAssigned(RecyclerView.Recycler recycler, RecyclerView.State state, int offset) {
        // Do nothing
    }

    /**
     * Lays out every position of the block starting at row. Views are inserted before existing
     * children when row is above firstVisibleRow and appended otherwise, which keeps child order
     * equal to adapter order. offset is the y of row 0. The return is the block height, for
     * example two rows of 200 giving 400, or 0 when isItemRemoved() holds for any view. Callers here ignore
     * it.
     */
    private int fillRow(int row, int offset, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int firstItem = getRowStartIndex(row);
        int lastItem = getRowEndIndex(row, state);
        boolean containsRemovedItems = false;
        // A block above the current first row is inserted at child index 0; any other block is
        // appended.
        int viewIndex = row < firstVisibleRow ? 0 : getChildCount();

        for (int index = firstItem; index <= lastItem; index++) {

            View view = recycler.getViewForPosition(index);
            SpannedGridLayoutManager.SpanLayoutParams layoutParams = (SpannedGridLayoutManager.SpanLayoutParams) view.getLayoutParams();
            // Any removed item makes the returned height 0.
            containsRemovedItems |= layoutParams.isItemRemoved();

            // Ensure the children are in order
            SpannedGridLayoutManager.SpanInfo spanInfo = cellInfos.get(index);
            addView(view, viewIndex);

            // Width is the pixel distance across the covered columns, e.g. columns 1 to 2 with
            // offsets 0, 3, 6, 10 give 7. Height is rowSpan times rowHeight, e.g. 2 x 240 = 480.
            // Height is measured with the scrolling rule of getChildMeasureSpec, width without it.
            int viewWidth = RecyclerView.LayoutManager.getChildMeasureSpec(columnOffsets[spanInfo.column + spanInfo.columnSpan] - columnOffsets[spanInfo.column],
                    View.MeasureSpec.EXACTLY, 0,
                    layoutParams.width, false);
            int viewHeight = RecyclerView.LayoutManager.getChildMeasureSpec(spanInfo.rowSpan * rowHeight,
                    View.MeasureSpec.EXACTLY, 0,
                    layoutParams.height, true);
            measureCell(view, viewWidth, viewHeight);

            // Get decorated measurements
            int decoratedWidth = getDecoratedMeasuredWidth(view);
            int decoratedHeight = getDecoratedMeasuredHeight(view);

            int leftOffset = columnOffsets[spanInfo.column] + layoutParams.leftMargin;
            // offset is the y of row 0, so with offset -100, row 2 and rowHeight 240, the top is
            // 380 plus the top margin.
            int topOffset = offset + (spanInfo.row * rowHeight) + layoutParams.topMargin;

            // Layout this item
            layoutDecorated(view, leftOffset, topOffset, leftOffset + decoratedWidth, topOffset + decoratedHeight);

            // Cache assigned spans
            layoutParams.columnSpan = spanInfo.columnSpan;
            layoutParams.rowSpan = spanInfo.rowSpan;

            viewIndex += 1;
        }

        // Set a new start/end range of views
        if (firstItem < firstVisibleItem) {
            firstVisibleItem = firstItem;
            firstVisibleRow = getCellRow(firstItem);
        }

        if (lastItem > lastVisibleItem) {
            lastVisibleItem = lastItem;
            lastVisibleRow = getCellRow(lastItem);
        }

        if (containsRemovedItems) {
            return 0;
        }

        // Determine and return the current row height
        SpannedGridLayoutManager.SpanInfo topInfo = cellInfos.get(firstItem);
        SpannedGridLayoutManager.SpanInfo bottomInfo = cellInfos.get(lastItem);
        return (bottomInfo.row + bottomInfo.rowSpan - topInfo.row) * rowHeight;
    }

    /**
     * Shrinks both specs by the margins plus the item decoration insets, so the decorated view
     * fills its cell. A 360 px cell with 8 px of decoration on each side measures the view at 344.
     */
    private void measureCell(View view, int width, int height) {

        // Account for decorations
        calculateItemDecorationsForChild(view, decorRect);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int horizontal = layoutParams.leftMargin + decorRect.left;
        int horizontalDecoration = horizontal + layoutParams.rightMargin + decorRect.right;
        width = adjustMeasureSpec(width, horizontalDecoration);

        int vertical = layoutParams.topMargin + decorRect.top;
        int verticalDecoration = vertical + layoutParams.bottomMargin + decorRect.bottom;
        height = adjustMeasureSpec(height, verticalDecoration);

        view.measure(width, height);
    }

    /**
     * UNSPECIFIED specs, and any spec when padding is zero, pass through unchanged.
     */
    private int adjustMeasureSpec(int spec, int padding) {
        if (padding == 0)
            return spec;

        int mode = View.MeasureSpec.getMode(spec);
        if ((mode == View.MeasureSpec.AT_MOST) || (mode == View.MeasureSpec.EXACTLY)) {
            int newSize = View.MeasureSpec.getSize(spec) - padding;
            return View.MeasureSpec.makeMeasureSpec(newSize, mode);
        } else {
            return spec;
        }
    }

    /**
     * Takes "a:b" and stores a / b, so "16:9" gives about 1.78. A null string, a missing or
     * trailing colon, an empty side, a non-number or a non-positive side all end in
     * IllegalArgumentException.
     */
    private void parseAspectRatio(String ratio) {

        if (ratio != null) {
            int colon = ratio.indexOf(':');
            if ((colon >= 0) && (colon < ratio.length() - 1)) {
                String numerator = ratio.substring(0, colon);
                String denominator = ratio.substring(colon + 1);
                if ((numerator.length() > 0) && (denominator.length() > 0)) {
                    try {
                        float a = Float.parseFloat(numerator);
                        float b = Float.parseFloat(denominator);
                        if ((a > 0) && (b > 0)) {
                            aspectRatio = Math.abs(a / b);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                }
            }
        }

        throw new IllegalArgumentException("Could not parse aspect ratio: '" + ratio + "'");
    }

    /**
     * The list index is the row, so a row is recorded only the first time it is reached. Rows must
     * arrive in order with none skipped, which is how assignCells adds them.
     */
    private void addRowStart(int row, int index) {
        if (getRowStartsCount() < (row + 1)) {
            rowStarts.add(index);
        }
    }

    /**
     * Removes the whole block, highest position first, so the lower child indexes stay valid. With
     * firstVisibleItem 4 and block 6 to 8, children 4, 3 and 2 go. Then the range edge that held
     * this block moves past it.
     */
    private void recycleRow(int row, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int firstItem = getRowStartIndex(row);
        int lastItem = getRowEndIndex(row, state);

        // Recycle in descending child order
        for (int index = lastItem; index >= firstItem; index--) {
            removeAndRecycleViewAt(index - firstVisibleItem, recycler);
        }

        // Set a new start/end range of views
        if (row == firstVisibleRow) {
            firstVisibleItem = lastItem + 1;
            firstVisibleRow = getCellRow(firstVisibleItem);
        }

        if (row == lastVisibleRow) {
            lastVisibleItem = firstItem - 1;
            lastVisibleRow = getCellRow(lastVisibleItem);
        }
    }

    /**
     * cellInfos and rowStarts stay null until the next onLayoutChildren rebuilds them.
     */
    private void resetState() {
        cellInfos = null;
        rowStarts = null;
        firstVisibleItem = 0;
        firstVisibleRow = 0;
        lastVisibleItem = 0;
        lastVisibleRow = 0;
        rowHeight = 0;
        pendingScroll = false;
    }

    /**
     * Clamps firstVisibleRow and collapses the range onto that row's start position, so the fill
     * loop in onLayoutChildren starts from a single row.
     */
    private void updateVisibleRange() {

        int maxFirstRow = getMaxFirstRow();
        if (firstVisibleRow > maxFirstRow) {
            firstVisibleRow = maxFirstRow;
        }

        int index = getRowStartIndex(firstVisibleRow);
        firstVisibleItem = index;
        lastVisibleRow = firstVisibleRow;
        lastVisibleItem = index;
    }

    //----------------------------------------
    // Overrides
    //----------------------------------------

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // The old adapter's views and cell data are dropped so positions start fresh.
        removeAllViews();
        resetState();
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Because predictive passes are requested, onLayoutChildren also runs in pre-layout, which
        // is why assignCells converts pre-layout positions.
        return true;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Keeps the casts to SpanLayoutParams in fillRow and findSpanSize valid.
        return lp instanceof SpannedGridLayoutManager.SpanLayoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new SpannedGridLayoutManager.SpanLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new SpannedGridLayoutManager.SpanLayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams source) {
        if (source instanceof ViewGroup.MarginLayoutParams) {
            return new SpannedGridLayoutManager.SpanLayoutParams((ViewGroup.MarginLayoutParams) source);
        } else {
            return new SpannedGridLayoutManager.SpanLayoutParams(source);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Ensure position is within range
        position = position >= getItemCount() ? getItemCount() - 1 : position;

        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int index) {
                // The direction is the row difference times rowHeight, e.g. target row 10 from row
                // 4 with rowHeight 240 gives (0, 1440).
                int rowDelta = getCellRow(index) - firstVisibleRow;
                return new PointF(0, rowDelta * rowHeight);
            }
        };

        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        // Update sizes
        updateSizes();
        // Runs after updateSizes on every pass, so span or width changes take effect at the next
        // layout. fillRow needs the results of both.
        assignCells(recycler, state);

        // Do nothing if there are no items
        if (state.getItemCount() == 0) {
            // Old children are scrapped and the range collapses to row 0, which always exists
            // because assignCells records row 0 first.
            detachAndScrapAttachedViews(recycler);
            firstVisibleRow = 0;
            updateVisibleRange();
            return;
        }

        int offset = getPaddingTop();

        if (pendingScroll) {
            // Set by scrollToPosition so that the requested row lands at the top.
            offset = -(firstVisibleRow * rowHeight);
            pendingScroll = false;
        } else if (getChildCount() != 0) {
            // Keeps the current scroll position: with the first child's top at -50,
            // firstVisibleRow 3 and rowHeight 200, row 0 sits at -650.
            offset = getDecoratedTop(getChildAt(0)) - (firstVisibleRow * rowHeight);
            updateVisibleRange();
        }

        // Clear all attached views into the recycle bin
        detachAndScrapAttachedViews(recycler);

        // Fill the grid for the initial layout of views
        int availableSpace = getHeight();
        int row = firstVisibleRow;
        int lastItemIndex = state.getItemCount() - 1;
        // Lays out every block from firstVisibleRow through the last position, the first one
        // even when it holds the last position.
        do {
            fillRow(row, offset, recycler, state);
            row = getNextRowStart(row);
        } while (lastVisibleItem < lastItemIndex);

        onCellsAssigned(recycler, state, offset);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        int delta = 0;
        if (getChildCount() != 0 && (dy != 0)) {

            View view = getChildAt(0);
            int topOffset = getDecoratedTop(view);

            if (dy < 0) {
                // Check against the first visible row
                if (firstVisibleRow == 0) {
                    // At row 0 the first child's top may not move below getPaddingTop(). With getPaddingTop() 16 and a
                    // top of -30, dy is limited to -46.
                    int maxDelta = getPaddingTop() - topOffset;
                    dy = Math.max(dy, -maxDelta);
                }

                // A fill is needed when the first child's top would move to 0 or lower. top
                // converts that child's y back into the y of row 0 for fillRow.
                if (topOffset - dy >= 0) {
                    int top = topOffset - (firstVisibleRow * rowHeight);

                    int previousRow = firstVisibleRow - 1;
                    if (previousRow >= 0) {
                        fillRow(previousRow, top, recycler, state);
                    }
                }

                // Recycle the bottom row
                view = getChildAt(getRowStartIndex(lastVisibleRow) - firstVisibleItem);
                // The bottom block goes once its first position's top would pass below the view
                // height.
                if ((getDecoratedTop(view) - dy) > getHeight()) {
                    recycleRow(lastVisibleRow, recycler, state);
                }
            } else {
                // Check against the last visible row
                view = getChildAt(getChildCount() - 1);

                int bottomOffset = getDecoratedBottom(view);
                if (lastVisibleItem == getItemCount() - 1) {
                    // At the last item the bottom may not rise above getHeight() - getPaddingBottom(). The limit is
                    // floored at 0, so scrolling never runs backwards.
                    int maxDelta = bottomOffset - getHeight() + getPaddingBottom();
                    dy = Math.min(dy, Math.max(maxDelta, 0));
                }

                // If the last child's bottom would rise above the view height, the block after
                // lastVisibleRow is added, as long as one exists.
                if ((bottomOffset - dy) < getHeight()) {
                    int nextRow = lastVisibleRow + 1;
                    if (nextRow < getRowStartsCount()) {
                        int top = topOffset - (firstVisibleRow * rowHeight);
                        fillRow(nextRow, top, recycler, state);
                    }
                }

                // Recycle the top row
                view = getChildAt(getRowEndIndex(firstVisibleRow, state) - firstVisibleItem);
                // The top block goes once the bottom of its last position would move above 0.
                if (getDecoratedBottom(view) - dy < 0) {
                    recycleRow(firstVisibleRow, recycler, state);
                }
            }

            // Move the views for this scroll event
            offsetChildrenVertical(-dy);
            delta = dy;
        }

        return delta;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // The visible extent is the view height, measured against computeVerticalScrollRange.
        return getHeight();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // With getPaddingTop() 16, firstVisibleRow 3, rowHeight 200 and a first child top of -50, this gives
        // 666.
        return getChildCount() == 0 ? 0
                : getPaddingTop() + (firstVisibleRow * rowHeight) - getDecoratedTop(getChildAt(0));
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Every row counts once at rowHeight, e.g. 12 rows of 200 with 16 px of padding on each
        // side give 2432.
        return getPaddingBottom() + getPaddingTop() + (getRowStartsCount() * rowHeight);
    }

    @Override
    public void scrollToPosition(int position) {

        // Ensure position is within range
        position = position >= getItemCount() ? getItemCount() - 1 : position;

        // Only records the target row. updateVisibleRange clamps it to getMaxFirstRow, and the
        // next layout applies it through pendingScroll.
        firstVisibleRow = getCellRow(position);
        updateVisibleRange();

        pendingScroll = true;
        // Views are dropped so that onLayoutChildren refills from the new row.
        removeAllViews();
        requestLayout();
    }

    @Override
    public View findViewByPosition(int targetPosition) {

        View view = null;

        // Determine if the position is in the current set of views
        if (targetPosition >= firstVisibleItem && targetPosition <= lastVisibleItem) {
            // Positions outside the attached range return null.
            int index = targetPosition - firstVisibleItem;
            view = getChildAt(index);
        }

        return view;
    }
}
