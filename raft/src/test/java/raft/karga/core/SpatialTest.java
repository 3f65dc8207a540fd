/*
 * Checks Spatial's curve, path, rotation and collinearity helpers against values worked out by
 * hand. Each test builds its own curves and vectors, so no state passes between tests.
 * assertVector compares a vector axis by axis within 1e-3 and names the vector when it fails;
 * UtilTest and SegmentsTest reuse it.
 */
package raft.karga.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.threed.jpct.SimpleVector;

import org.junit.Test;

public class SpatialTest {

	public static void assertVector(float x, float y, float z, SimpleVector v) {
		assertEquals("x of " + v, x, v.x, 1e-3f);
		assertEquals("y of " + v, y, v.y, 1e-3f);
		assertEquals("z of " + v, z, v.z, 1e-3f);
	}

	@Test
	public void bezierTangentsWithHandlesOnTheirEnds() {
		// a handle on its end point: the tangent still points along the curve
		Spatial.BezierCurve handles = new Spatial.BezierCurve(new SimpleVector(0, 0, 0),
				new SimpleVector(0, 0, 0), new SimpleVector(3, 0, 4), new SimpleVector(3, 0, 4));
		// With both handles on their end points, the curve's derivative vanishes at each end. The
		// test still expects the unit chord direction at both ends: (3, 0, 4) / 5 = (0.6, 0, 0.8).
		assertVector(0.6f, 0, 0.8f, handles.tangentAt(0));
		assertVector(0.6f, 0, 0.8f, handles.tangentAt(1));
		Spatial.BezierCurve point = new Spatial.BezierCurve(new SimpleVector(1, 1, 1),
				new SimpleVector(1, 1, 1), new SimpleVector(1, 1, 1), new SimpleVector(1, 1, 1));
		// When all four points coincide there is no direction at all, and the expected tangent is
		// the zero vector.
		assertVector(0, 0, 0, point.tangentAt(1));
	}

	@Test
	public void velocityPathKeepsItsSpeedAndStopsAtTheEnd() {
		Spatial.BezierCurve curve = new Spatial.BezierCurve(new SimpleVector(0, 0, 0),
				new SimpleVector(0, 0, 3), new SimpleVector(3, 0, 3), new SimpleVector(3, 0, 0));
		Spatial.VelocityPath path = new Spatial.VelocityPath(curve, 2);
		float total = path.remaining();
		SimpleVector last = new SimpleVector(path.first().position);
		for (int i = 0; i < 5; i++) {
			// At speed 2, each step of 0.1 should cover 0.2 of straight-line distance; the 0.01
			// tolerance leaves room for a chord being shorter than the arc.
			SimpleVector now = new SimpleVector(path.next(0.1f).position);
			assertEquals(0.2f, now.calcSub(last).length(), 0.01f);
			last = now;
		}
		// remaining counts time, not distance: five steps of 0.1 take 0.5 off it, while the
		// distance walked is 1.
		assertEquals(total - 0.5f, path.remaining(), 1e-4f);
		// Asking for the whole original time after 0.5 has passed overshoots the end. The position
		// is held at (3, 0, 0), facing from the last handle (3, 0, 3) towards it, which is (0, 0,
		// -1).
		Spatial.Position end = path.next(total);
		assertVector(3, 0, 0, end.position);
		assertVector(0, 0, -1, end.direction);
		assertFalse(path.hasNext());
		assertEquals(0, path.remaining(), 0);
		// A curve of a single point has zero length, so its path has no step to give.
		assertFalse(new Spatial.VelocityPath(new Spatial.BezierCurve(last, last, last, last), 1).hasNext());
	}

	@Test
	public void rotationPathTurnsTheWayTurnDirectionSays() {
		SimpleVector north = new SimpleVector(0, 0, 1), east = new SimpleVector(1, 0, 0);
		// Opposite vectors have no shorter side; the expected choice is a right turn, which the
		// half-turn case below relies on.
		assertEquals(Spatial.MoveKind.TURN_RIGHT, Spatial.Angles.turnDirection(east, new SimpleVector(-1, 0, 0)));

		float s = (float) Math.sqrt(0.5);
		Spatial.RotationPath left = new Spatial.RotationPath(north, new SimpleVector(-1, 0, 0), 1);
		// At speed 1, a time of pi / 4 covers half the quarter turn from north to west, landing on
		// the diagonal (-s, 0, s) with s = sqrt(0.5).
		assertVector(-s, 0, s, left.next((float) Math.PI / 4));
		// first and last still report the start and end headings after next has moved on.
		assertVector(0, 0, 1, left.first());
		assertVector(-1, 0, 0, left.last());
		// a half turn goes right
		assertVector(1, 0, 0, new Spatial.RotationPath(north, new SimpleVector(0, 0, -1), 1).next((float) Math.PI / 2));
	}

	@Test
	public void collinearPoints() {
		SimpleVector a = new SimpleVector(0, 0, 0), b = new SimpleVector(1, 0, 1);
		// (3, 0, 3) lies on the line through a and b, while (3, 0, 2) is off it by far more than
		// the 0.01 tolerance.
		assertTrue(Spatial.Vectors.isCollinear(a, b, new SimpleVector(3, 0, 3), 0.01f));
		assertFalse(Spatial.Vectors.isCollinear(a, b, new SimpleVector(3, 0, 2), 0.01f));
	}
}
