/*
 * Locates a two-dimensional matrix code in a binary image and samples it into a module grid. In
 * detect, WhiteRectangleDetector supplies four corners, and countTransitions counts colour changes
 * along each side. The two calmest sides that share a corner are taken as the solid L border, and
 * the two remaining sides give the module counts. The fourth corner is then corrected by
 * estimateAlignment or estimateAlignmentAsym, the counts are taken again, and sampleGrid warps the
 * region into a BitMatrix; failure to find the L throws NotFoundException.
 */
package app.matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class MatrixDetector {

	private final BitMatrix image;
	/**
	 * The only source of the constructor's NotFoundException; detect asks it for corners on every
	 * call.
	 */
	private final WhiteRectangleDetector detector;

	public MatrixDetector(BitMatrix image) throws NotFoundException {
		this.image = image;
		this.detector = new WhiteRectangleDetector(image);
	}

	/**
	 * Builds two candidates for the fourth corner (bottomRight here) by stepping it one module
	 * outward. est1 steps along bottomLeft-to-bottomRight and est2 along topLeft-to-bottomRight,
	 * each sized by the parallel opposite side divided by dimension. When both are inside the
	 * image, a square wants equal counts from bottomLeft and topLeft, so the candidate whose two
	 * counts differ least wins; null means neither fits.
	 */
	private ResultPoint estimateAlignment(ResultPoint topRight, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, int dimension) {
		float moduleSize = measureDistance(topRight, topLeft) / (float) dimension;
		int distanceB1 = measureDistance(bottomLeft, bottomRight); 
		float cos = (bottomRight.getX() - bottomLeft.getX()) / distanceB1;
		float sin = (bottomRight.getY() - bottomLeft.getY()) / distanceB1;
		float x = bottomRight.getX() + (cos * moduleSize);
		float y = bottomRight.getY() + (sin * moduleSize);
		ResultPoint est1 = new ResultPoint(x, y);
		moduleSize = measureDistance(topRight, bottomLeft) / (float) dimension;
		int distanceB2 = measureDistance(topLeft, bottomRight); 
		cos = (bottomRight.getX() - topLeft.getX()) / distanceB2;
		sin = (bottomRight.getY() - topLeft.getY()) / distanceB2;
		x = bottomRight.getX() + (cos * moduleSize);
		y = bottomRight.getY() + (sin * moduleSize);
		ResultPoint est2 = new ResultPoint(x, y);
		if (isInside(est1)) {
			if (isInside(est2)) {
				int est1TopRightCount = countTransitions(bottomLeft, est1).getCount();
				int est1TopLeftCount = countTransitions(topLeft, est1).getCount();
				int est2TopRightCount = countTransitions(bottomLeft, est2).getCount();
				int est2TopLeftCount = countTransitions(topLeft, est2).getCount();
				int estDeltaA = Math.abs(est1TopRightCount - est1TopLeftCount);
				int estDeltaB = Math.abs(est2TopRightCount - est2TopLeftCount);
				if (estDeltaA <= estDeltaB) {
					return est1;
				}
				return est2;
			}
			return est1;
		}
		if (isInside(est2)) {
			return est2;
		}
		return null;
	}

	/**
	 * Steps like estimateAlignment but divides each side by its own count, and picks the candidate
	 * whose counts deviate least in total from dimensionWidth and dimensionHeight; counts 19 and
	 * 27 against 20 and 28 score 2 and beat a candidate scoring 5.
	 */
	private ResultPoint estimateAlignmentAsym(ResultPoint topRight, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionWidth,
			int dimensionHeight) {
		float moduleSize = measureDistance(topRight, topLeft) / (float) dimensionWidth;
		int distanceB1 = measureDistance(bottomLeft, bottomRight); 
		float cos = (bottomRight.getX() - bottomLeft.getX()) / distanceB1;
		float sin = (bottomRight.getY() - bottomLeft.getY()) / distanceB1;
		float x = bottomRight.getX() + (cos * moduleSize);
		float y = bottomRight.getY() + (sin * moduleSize);
		ResultPoint est1 = new ResultPoint(x, y);
		moduleSize = measureDistance(topRight, bottomLeft) / (float) dimensionHeight;
		int distanceB2 = measureDistance(topLeft, bottomRight); 
		cos = (bottomRight.getX() - topLeft.getX()) / distanceB2;
		sin = (bottomRight.getY() - topLeft.getY()) / distanceB2;
		x = bottomRight.getX() + (cos * moduleSize);
		y = bottomRight.getY() + (sin * moduleSize);
		ResultPoint est2 = new ResultPoint(x, y);
		if (isInside(est1)) {
			if (isInside(est2)) {
				int est1TopRightCount = countTransitions(bottomLeft, est1).getCount();
				int est1TopLeftCount = countTransitions(topLeft, est1).getCount();
				int est2TopRightCount = countTransitions(bottomLeft, est2).getCount();
				int est2TopLeftCount = countTransitions(topLeft, est2).getCount();
				int estDeltaA = Math.abs(est1TopRightCount - dimensionWidth) + Math.abs(est1TopLeftCount - dimensionHeight);
				int estDeltaB = Math.abs(est2TopRightCount - dimensionWidth) + Math.abs(est2TopLeftCount - dimensionHeight);
				if (estDeltaA <= estDeltaB) {
					return est1;
				}
				return est2;
			}
			return est1;
		}
		if (isInside(est2)) {
			return est2;
		} 
		return null;
	}

	private static int measureDistance(ResultPoint to, ResultPoint from) {
		float distance = ResultPoint.distance(to, from);
		return MathUtils.round(distance);
	}

	/**
	 * The chosen sides reuse the detector's point objects, so a corner the two sides share lands
	 * on a single key.
	 */
	private static void incrementCount(Map<ResultPoint, Integer> table, ResultPoint key) {
		Integer value = table.get(key);
		table.put(key, value == null ? 1 : value + 1);
	}

	/**
	 * Candidates outside the image are dropped before countTransitions reads pixels toward them.
	 */
	private boolean isInside(ResultPoint p) {
		return p.getX() >= 0 && p.getX() < image.getWidth() && p.getY() > 0 && p.getY() < image.getHeight();
	}

    /**
     * Maps module centres, half a module in from the grid edges, onto the image quadrilateral.
     * With detect's argument order the L's corner lands at the grid's bottom-left module and the
     * corrected fourth corner at its top-right, so dimensionX is the row from topLeft to the
     * fourth corner.
     */
    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight,
    		int dimensionX, int dimensionY) throws NotFoundException {
        GridSampler transform = GridSampler.getInstance();
        return transform.sampleGrid(image, 
        		dimensionX, dimensionY, 
                0.5f, 0.5f, 
                dimensionX - 0.5f, 0.5f, 
                dimensionX - 0.5f, dimensionY - 0.5f, 
                0.5f, dimensionY - 0.5f, 
                topLeft.getX(), topLeft.getY(), 
                bottomRight.getX(), bottomRight.getY(), 
                bottomLeft.getX(), bottomLeft.getY(), 
                topRight.getX(), topRight.getY());
    }

	/**
	 * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
	 */
	private Transition countTransitions(ResultPoint from, ResultPoint to) {
		
		int fromX = (int) from.getX();
		int fromY = (int) from.getY();
		int toX = (int) to.getX();
		int toY = (int) to.getY();
														
		// Coordinates are truncated to whole pixels; a steep line swaps x and y so x is the major
		// axis and each step reads one pixel, with reads swapped back.
		boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
		if (steep) {
			int temp = fromX;
			fromX = fromY;
			fromY = temp;
			temp = toX;
			toX = toY;
			toY = temp;
		}

		int dx = Math.abs(toX - fromX);
		int dy = Math.abs(toY - fromY);
		int error = -dx / 2;
		int ystep = fromY < toY ? 1 : -1;
		int xstep = fromX < toX ? 1 : -1;
		int state = 0;
		// Changes are counted against the start pixel's colour, and the target pixel is never
		// read; a path over white, black, white, black before the target yields 3.
		boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
		
		for (int x = fromX, y = fromY; x != toX; x += xstep) {
			
			boolean isBlack = image.get(steep ? y : x, steep ? x : y);
			if (isBlack ^ inBlack) {
				inBlack = isBlack;
				state++;
			}
			
			error += dy;
			if (error > 0) {
				if (y == toY) {
					break;
				}
				y += ystep;
				error -= dx;
			}
		}
				
		return new Transition(from, to, state);
	}

	public DetectorResult detect() throws NotFoundException {
		
		ResultPoint[] cornerPoints = detector.detect();
		ResultPoint pointA = cornerPoints[0];
		ResultPoint pointB = cornerPoints[1];
		ResultPoint pointC = cornerPoints[2];
		ResultPoint pointD = cornerPoints[3];
		
		List<Transition> transitions = new ArrayList<Transition>(4);
		// A-B, A-C, B-D and C-D are treated as the four sides, leaving A-D and B-C as diagonals.
		transitions.add(countTransitions(pointA, pointB));
		transitions.add(countTransitions(pointA, pointC));
		transitions.add(countTransitions(pointB, pointD));
		transitions.add(countTransitions(pointC, pointD));
		// Ascending order puts the two sides with the fewest colour changes, taken as the solid L
		// border, first.
		Collections.sort(transitions, new TransitionComparator());

		int dimTopRight  = 0;
		int dimBottomRight = 0;
		Transition lSideOne = transitions.get(0);
		Transition lSideTwo  = transitions.get(1);
				
		Map<ResultPoint, Integer> pointCount = new HashMap<ResultPoint, Integer>();
		incrementCount(pointCount, lSideOne.getPointA());
		incrementCount(pointCount, lSideOne.getPointB());
		incrementCount(pointCount, lSideTwo.getPointA());
		incrementCount(pointCount, lSideTwo.getPointB());

		ResultPoint topLeft = null;
		ResultPoint topRight = null;
		ResultPoint bottomRight = null;
		// The L's shared corner is counted twice and its two ends once each. If the two calmest
		// sides are opposite, no corner reaches 2 and detection fails below.
		for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
			ResultPoint point = entry.getKey();
			Integer value = entry.getValue();
			if (value == 2) {
				bottomRight = point; 
			} else { 
				if (topLeft == null) {
					topLeft = point;
				} else {
					topRight = point;
				}
			}
		}
		
		if (topLeft == null || bottomRight == null || topRight == null) {
			throw NotFoundException.getNotFoundInstance();
		}
		
		ResultPoint[] orderedCornerPoints = new ResultPoint[] { topLeft, bottomRight, topRight };
		// orderBestPatterns puts the point opposite the longest side in the middle slot and fixes
		// the turn of the other two, so topRight now holds the L's corner and bottomRight and
		// topLeft its ends.
		ResultPoint.orderBestPatterns(orderedCornerPoints);
		bottomRight = orderedCornerPoints[0];
		topRight = orderedCornerPoints[1];
		topLeft = orderedCornerPoints[2];
		ResultPoint bottomLeft;
		
		// The fourth corner is the detector corner that lies on neither L side.
		if (!pointCount.containsKey(pointA)) {
			bottomLeft = pointA;
		} else if (!pointCount.containsKey(pointB)) {
			bottomLeft = pointB;
		} else if (!pointCount.containsKey(pointC)) {
			bottomLeft = pointC;
		} else {
			bottomLeft = pointD;
		}
		
		dimTopRight  = countTransitions(topLeft, bottomLeft).getCount();
		dimBottomRight = countTransitions(bottomRight, bottomLeft).getCount();
		// Counts along the two non-L sides are rounded up to even and padded by 2, so 17 becomes
		// 18 and then 20.
		if ((dimTopRight & 0x01) == 1) {
			dimTopRight++;
		}
		if ((dimBottomRight & 0x01) == 1) {
			dimBottomRight++;
		}
		dimTopRight += 2;
		dimBottomRight += 2;

        // Square branch when neither count reaches 7/4 of the other: 20 and 30 pass (80 < 210, 120
        // < 140), while 20 and 36 fail (144 is not below 140).
        if (dimTopRight * 4 < dimBottomRight * 7 && dimBottomRight * 4 < dimTopRight * 7) {
            int estAlignmentDimension = Math.min(dimBottomRight, dimTopRight);
            // The reordered arguments make the estimator's topRight the L corner and its
            // bottomRight the fourth corner; a null estimate keeps the detected corner.
            ResultPoint correctedBottomLeft = estimateAlignment(topRight, bottomRight, topLeft, bottomLeft, estAlignmentDimension);
            if (correctedBottomLeft == null) {
                correctedBottomLeft = bottomLeft;	
            }
            dimTopRight = countTransitions(topLeft, correctedBottomLeft).getCount();
            dimBottomRight = countTransitions(bottomRight, correctedBottomLeft).getCount();
            // The recount is padded by 1 and rounded up to even: counts 17 and 18 give 19, then a
            // 20 by 20 grid.
            int  dimTop = Math.max(dimTopRight, dimBottomRight) + 1;
            if ((dimTop & 0x01) == 1) {
                dimTop++;
            }
            BitMatrix bits = sampleGrid(image, topLeft, topRight, bottomRight, correctedBottomLeft, dimTop, dimTop);
            return new DetectorResult(bits, new ResultPoint[] { topLeft, topRight, bottomRight, correctedBottomLeft });
        }
                
 
        ResultPoint correctedBottomLeft = estimateAlignmentAsym(topRight, bottomRight, topLeft, bottomLeft, dimTopRight, dimBottomRight);
        if (correctedBottomLeft == null) {
            correctedBottomLeft = bottomLeft;
        }
    
        int dimTopLine = countTransitions(topLeft, correctedBottomLeft).getCount();
        dimBottomRight = countTransitions(bottomRight, correctedBottomLeft).getCount();
        // Here the recounts are only rounded up to even, with no padding, and give width and
        // height separately.
        if ((dimTopLine & 0x01) == 1) {
            dimTopLine++;	
        }
        if ((dimBottomRight & 0x01) == 1) {
            dimBottomRight++;	
        }
        BitMatrix bits = sampleGrid(image, topLeft, topRight, bottomRight, correctedBottomLeft, dimTopLine, dimBottomRight);
        return new DetectorResult(bits, new ResultPoint[] { topLeft, topRight, bottomRight, correctedBottomLeft });

	}

	private static final class Transition {
		private final ResultPoint pointA;
		private final ResultPoint pointB;
		private final int count;
		
		private Transition(ResultPoint pointA, ResultPoint pointB, int count) {
			this.pointA = pointA;
			this.pointB = pointB;
			this.count = count;
		}
		
		ResultPoint getPointA() {
			return pointA;
		}

		ResultPoint getPointB() {
			return pointB;
		}
		
		int getCount() {
			return count;
		}

		@Override
		public String toString() {
			return pointA + "/" + pointB + '/' + count;
		}

	}
	
	/**
	 * Sorts by ascending count; counts are non-negative step totals, so the subtraction cannot
	 * overflow.
	 */
	private static final class TransitionComparator implements Serializable, Comparator<Transition> {
		@Override
		public int compare(Transition o1, Transition o2) {
			return o1.getCount() - o2.getCount();
		}		
	}
}
