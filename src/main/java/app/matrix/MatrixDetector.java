package app.matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import r2.l_2;
import r2.r_2;

import app.encoding.b_2;
import app.encoding.g_2;
import app.encoding.i_2;

public final class MatrixDetector {

	private final b_2 image;
	private final a3.b_2 detector;

	public MatrixDetector(b_2 image) throws l_2 {
		this.image = image;
		this.detector = new a3.b_2(image);
	}

	private r_2 estimateAlignment(r_2 topRight, r_2 topLeft, r_2 bottomLeft, r_2 bottomRight, int dimension) {
		float moduleSize = measureDistance(topRight, topLeft) / (float) dimension;
		int distanceB1 = measureDistance(bottomLeft, bottomRight); 
		float cos = (bottomRight.c() - bottomLeft.c()) / distanceB1;
		float sin = (bottomRight.d() - bottomLeft.d()) / distanceB1;
		float x = bottomRight.c() + (cos * moduleSize);
		float y = bottomRight.d() + (sin * moduleSize);
		r_2 est1 = new r_2(x, y);
		moduleSize = measureDistance(topRight, bottomLeft) / (float) dimension;
		int distanceB2 = measureDistance(topLeft, bottomRight); 
		cos = (bottomRight.c() - topLeft.c()) / distanceB2;
		sin = (bottomRight.d() - topLeft.d()) / distanceB2;
		x = bottomRight.c() + (cos * moduleSize);
		y = bottomRight.d() + (sin * moduleSize);
		r_2 est2 = new r_2(x, y);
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

	private r_2 estimateAlignmentAsym(r_2 topRight, r_2 topLeft, r_2 bottomLeft, r_2 bottomRight, int dimensionWidth,
			int dimensionHeight) {
		float moduleSize = measureDistance(topRight, topLeft) / (float) dimensionWidth;
		int distanceB1 = measureDistance(bottomLeft, bottomRight); 
		float cos = (bottomRight.c() - bottomLeft.c()) / distanceB1;
		float sin = (bottomRight.d() - bottomLeft.d()) / distanceB1;
		float x = bottomRight.c() + (cos * moduleSize);
		float y = bottomRight.d() + (sin * moduleSize);
		r_2 est1 = new r_2(x, y);
		moduleSize = measureDistance(topRight, bottomLeft) / (float) dimensionHeight;
		int distanceB2 = measureDistance(topLeft, bottomRight); 
		cos = (bottomRight.c() - topLeft.c()) / distanceB2;
		sin = (bottomRight.d() - topLeft.d()) / distanceB2;
		x = bottomRight.c() + (cos * moduleSize);
		y = bottomRight.d() + (sin * moduleSize);
		r_2 est2 = new r_2(x, y);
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

	private static int measureDistance(r_2 to, r_2 from) {
		float distance = r_2.b(to, from);
		return a3.a_2.c(distance);
	}

	private static void incrementCount(Map<r_2, Integer> table, r_2 key) {
		Integer value = table.get(key);
		table.put(key, value == null ? 1 : value + 1);
	}

	private boolean isInside(r_2 p) {
		return p.c() >= 0 && p.c() < image.k() && p.d() > 0 && p.d() < image.h();
	}

    private static b_2 sampleGrid(b_2 image, r_2 topLeft, r_2 topRight, r_2 bottomLeft, r_2 bottomRight,
    		int dimensionX, int dimensionY) {
        i_2 transform = i_2.b();
        float dimMinusThree = dimensionY - 0.5f;
        float dUnk0 = dimensionX - 0.5f;
        float dimMinusThree1 = dimensionY - 0.5f;
        return transform.c(image, 
        		dimensionX, dimensionY, 
                0.5f, 0.5f, 
                dUnk0, 0.5f, 
                dUnk0, dimMinusThree, 
                0.5f, dimMinusThree1, 
                topLeft.c(), topLeft.d(), 
                bottomRight.c(), bottomRight.d(), 
                bottomLeft.c(), bottomLeft.d(), 
                topRight.c(), topRight.d());
    }

	/**
	 * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
	 */
	private Transition countTransitions(r_2 from, r_2 to) {
		
		int fromX = (int) from.c();
		int fromY = (int) from.d();
		int toX = (int) to.c();
		int toY = (int) to.d();
														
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
		boolean inBlack = image.e(steep ? fromY : fromX, steep ? fromX : fromY);
		
		for (int x = fromX, y = fromY; x != toX; x += xstep) {
			
			boolean isBlack = image.e(steep ? y : x, steep ? x : y);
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

	public g_2 detect() throws l_2 {
		
		r_2[] cornerPoints = detector.c();
		r_2 pointA = cornerPoints[0];
		r_2 pointB = cornerPoints[1];
		r_2 pointC = cornerPoints[2];
		r_2 pointD = cornerPoints[3];
		
		List<Transition> transitions = new ArrayList<Transition>(4);
		transitions.add(countTransitions(pointA, pointB));
		transitions.add(countTransitions(pointA, pointC));
		transitions.add(countTransitions(pointB, pointD));
		transitions.add(countTransitions(pointC, pointD));
		Collections.sort(transitions, new TransitionComparator());

		int dimTopRight  = 0;
		int dimBottomRight = 0;
		Transition lSideOne = transitions.get(0);
		Transition lSideTwo  = transitions.get(1);
				
		Map<r_2, Integer> pointCount = new HashMap<r_2, Integer>();
		incrementCount(pointCount, lSideOne.getPointA());
		incrementCount(pointCount, lSideOne.getPointB());
		incrementCount(pointCount, lSideTwo.getPointA());
		incrementCount(pointCount, lSideTwo.getPointB());

		r_2 topLeft = null;
		r_2 topRight = null;
		r_2 bottomRight = null;
		for (Map.Entry<r_2, Integer> entry : pointCount.entrySet()) {
			r_2 point = entry.getKey();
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
			throw l_2.a();
		}
		
		r_2[] orderedCornerPoints = new r_2[] { topLeft, bottomRight, topRight };
		r_2.e(orderedCornerPoints);
		bottomRight = orderedCornerPoints[0];
		topRight = orderedCornerPoints[1];
		topLeft = orderedCornerPoints[2];
		r_2 bottomLeft4;
		
		if (!pointCount.containsKey(pointA)) {
			bottomLeft4 = pointA;
		} else if (!pointCount.containsKey(pointB)) {
			bottomLeft4 = pointB;
		} else if (!pointCount.containsKey(pointC)) {
			bottomLeft4 = pointC;
		} else {
			bottomLeft4 = pointD;
		}
		
		dimTopRight  = countTransitions(topLeft, bottomLeft4).getCount();
		dimBottomRight = countTransitions(bottomRight, bottomLeft4).getCount();
		if ((dimTopRight & 0x01) == 1) {
			dimTopRight++;
		}
		if ((dimBottomRight & 0x01) == 1) {
			dimBottomRight++;
		}
		dimTopRight += 2;
		dimBottomRight += 2;

        if (dimTopRight * 4 < dimBottomRight * 7 && dimBottomRight * 4 < dimTopRight * 7) {
            int estAlignmentDimension = Math.min(dimBottomRight, dimTopRight);
            r_2 bottomRight5 = estimateAlignment(topRight, bottomRight, topLeft, bottomLeft4, estAlignmentDimension);
            if (bottomRight5 == null) {
                bottomRight5 = bottomLeft4;	
            }
            dimTopRight = countTransitions(topLeft, bottomRight5).getCount();
            dimBottomRight = countTransitions(bottomRight, bottomRight5).getCount();
            int  dimTop = Math.max(dimTopRight, dimBottomRight) + 1;
            if ((dimTop & 0x01) == 1) {
                dimTop++;
            }
            b_2 bits = sampleGrid(image, topLeft, topRight, bottomRight, bottomRight5, dimTop, dimTop);
            return new g_2(bits, new r_2[] { topLeft, topRight, bottomRight, bottomRight5 });
        }
                
 
        r_2 bottomRight6 = estimateAlignmentAsym(topRight, bottomRight, topLeft, bottomLeft4, dimTopRight, dimBottomRight);
        if (bottomRight6 == null) {
            bottomRight6 = bottomLeft4;
        }
    
        int dimTopLine = countTransitions(topLeft, bottomRight6).getCount();
        dimBottomRight = countTransitions(bottomRight, bottomRight6).getCount();
        if ((dimTopLine & 0x01) == 1) {
            dimTopLine++;	
        }
        if ((dimBottomRight & 0x01) == 1) {
            dimBottomRight++;	
        }
        b_2 bits = sampleGrid(image, topLeft, topRight, bottomRight, bottomRight6, dimTopLine, dimBottomRight);
        return new g_2(bits, new r_2[] { topLeft, topRight, bottomRight, bottomRight6 });

	}

	private static final class Transition {
		private final r_2 pointA;
		private final r_2 pointB;
		private final int count;
		
		private Transition(r_2 pointA, r_2 pointB, int count) {
			this.pointA = pointA;
			this.pointB = pointB;
			this.count = count;
		}
		
		r_2 getPointA() {
			return pointA;
		}

		r_2 getPointB() {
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
	
	private static final class TransitionComparator implements Serializable, Comparator<Transition> {
		@Override
		public int compare(Transition o1, Transition o2) {
			return o1.getCount() - o2.getCount();
		}		
	}
}
