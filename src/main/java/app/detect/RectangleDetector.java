/*
 * Locates a region of black pixels in a BitMatrix by pushing the sides of a small starting square
 * outward until each side lies on an all-white line, then reports four corner points of the
 * enclosed area. The constructor fixes the start square; detect runs the growth loop over
 * containsBlack, searches each corner of the final box with findBlackPoint along ever longer
 * diagonals, and passes the four hits to expandCorners for a one-pixel adjustment. An off-image
 * start square, a box reaching the image edge or a corner with no black pixel all end in
 * NotFoundException.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Finds the corners of a region by growing a rectangle from a start point
 * until all of its borders are white.
 */
public final class RectangleDetector {
    private final BitMatrix image;
    private final int height;
    private final int width;
    /**
     * Bounds of the starting square, inclusive on all sides; detect copies them into locals, so
     * repeated detect calls start from the same square.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    /**
     * Starts from a square of size 10 centred on the image, so on a 100 x 80 image it spans
     * columns 45 to 55 and rows 35 to 45.
     */
    public RectangleDetector(BitMatrix image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * initSize is halved with integer division, so an odd size such as 7 gives halfsize 3 and a
     * square six pixels across; a square not wholly inside the image throws before any pixel is
     * read.
     */
    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        height = image.getHeight();
        width = image.getWidth();
        int halfsize = initSize / 2;
        left = x - halfsize;
        right = x + halfsize;
        top = y - halfsize;
        bottom = y + halfsize;
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * detect passes its bottom-right, bottom-left, top-right and top-left hits in that order, and
     * the result comes back as top-left, bottom-left, top-right, bottom-right, each point moved by
     * one pixel on both axes; which way depends on whether the first argument's x lies left of
     * half the image width.
     */
    private ResultPoint[] expandCorners(ResultPoint topLeft, ResultPoint bottomLeft,
                                        ResultPoint topRight, ResultPoint bottomRight) {
        float tl_x = topLeft.getX();
        float tl_y = topLeft.getY();
        float bl_x = bottomLeft.getX();
        float bl_y = bottomLeft.getY();
        float tr_x = topRight.getX();
        float tr_y = topRight.getY();
        float br_x = bottomRight.getX();
        float br_y = bottomRight.getY();

        if (tl_x < width / 2.0f) {
            return new ResultPoint[]{
                    new ResultPoint(br_x - 1, br_y + 1),
                    new ResultPoint(bl_x + 1, bl_y + 1),
                    new ResultPoint(tr_x - 1, tr_y - 1),
                    new ResultPoint(tl_x + 1, tl_y - 1)
            };
        }

        // Here every point moves one pixel toward the box's interior, e.g. a top-left hit at (40,
        // 30) becomes (41, 31).
        return new ResultPoint[]{
                new ResultPoint(br_x + 1, br_y + 1),
                new ResultPoint(bl_x + 1, bl_y - 1),
                new ResultPoint(tr_x - 1, tr_y + 1),
                new ResultPoint(tl_x - 1, tl_y - 1)
        };
    }

    /**
     * Scans one border line with both ends inclusive, a column at x = fixed or, when horizontal is
     * true, a row at y = fixed, and stops at the first black pixel.
     */
    private boolean containsBlack(int start, int end, int fixed, boolean horizontal) {
        if (horizontal) {
            for (int x = start; x <= end; x++) {
                if (image.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = start; y <= end; y++) {
                if (image.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Samples round(distance) evenly spaced points from (x0, y0) toward (x1, y1), the end point
     * excluded, and returns the first black one or null; for i = 1 in detect the distance is about
     * 1.41, so only the start point is tested.
     */
    private ResultPoint findBlackPoint(float x0, float y0, float x1, float y1) {
        int t_count = MathUtils.round(MathUtils.distance(x0, y0, x1, y1));
        float dx = (x1 - x0) / t_count;
        float dy = (y1 - y0) / t_count;
        for (int i = 0; i < t_count; i++) {
            int tx = MathUtils.round(x0 + i * dx);
            int ty = MathUtils.round(y0 + i * dy);
            if (image.get(tx, ty)) {
                return new ResultPoint(tx, ty);
            }
        }
        return null;
    }

    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean sizeExceeded = false;
        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnBorder = false;

        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        // Grow the rectangle until no border touches a black point any more
        while (aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;

            // Expand right
            boolean rightBorderNotWhite = true;
            // A side first slides over white lines until it meets black, then moves only while its
            // line holds black, so it rests on the first white line past the black. The per-side
            // flags persist across passes, so in later passes a side already on a white line stops
            // at once.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotWhite = containsBlack(top, bottom, right, false);
                if (rightBorderNotWhite) {
                    right++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }
            // Reaching the image edge means no white border exists inside the image on this side,
            // so the loop ends and detect throws.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            // Expand bottom
            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                bottomBorderNotWhite = containsBlack(left, right, bottom, true);
                if (bottomBorderNotWhite) {
                    bottom++;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }

            // Expand left
            boolean leftBorderNotWhite = true;
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = containsBlack(top, bottom, left, false);
                if (leftBorderNotWhite) {
                    left--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            // Expand top
            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotWhite = containsBlack(left, right, top, true);
                if (topBorderNotWhite) {
                    top--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }

            // Any side that moved over black forces another pass, because a longer side changes
            // the lines the other sides must check.
            if (aBlackPointFoundOnBorder) {
                atLeastOneBlackPointFoundOnBorder = true;
            }
        }

        // Fails if a side hit the image edge or no pass ever moved a side over black.
        if (sizeExceeded || !atLeastOneBlackPointFoundOnBorder) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Each corner search cuts off that corner of the box with a diagonal of growing length i
        // and takes its first black pixel; with left 40 and bottom 60, i = 3 tests from (40, 57)
        // toward (43, 60). Searches give up once i reaches the box width.
        int maxSize = right - left;
        ResultPoint z = null;
        for (int i = 1; z == null && i < maxSize; i++) {
            z = findBlackPoint(left, bottom - i, left + i, bottom);
        }
        if (z == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint t = null;
        for (int i = 1; t == null && i < maxSize; i++) {
            t = findBlackPoint(left, top + i, left + i, top);
        }
        if (t == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint x = null;
        for (int i = 1; x == null && i < maxSize; i++) {
            x = findBlackPoint(right, top + i, right - i, top);
        }
        if (x == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint y = null;
        for (int i = 1; y == null && i < maxSize; i++) {
            y = findBlackPoint(right, bottom - i, right - i, bottom);
        }
        if (y == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        return expandCorners(y, z, x, t);
    }
}
