/*
 * Checks that the path factories in Kinematics step forward in time and stop at their targets. The
 * run helper steps a path in fixed slices until it reports no next value. Open-ended paths report
 * a null last value and a remaining time of -1, and bad arguments throw IllegalArgumentException.
 */
package raft.karga.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static raft.karga.core.SpatialTest.assertVector;

import com.threed.jpct.SimpleVector;

import org.junit.Test;

import raft.karga.core.Kinematics.PathFactory;

public class KinematicsTest {

	/** Steps the path by dt until it ends; returns the last value. */
	private static <T> T run(Util.TimedIterator<T> path, float dt) {
		T value = path.first();
		// The 10000-step cap stops a path that never ends from hanging the test.
		for (int i = 0; i < 10000 && path.hasNext(); i++)
			value = path.next(dt);
		return value;
	}

	@Test
	public void scalarPathsReachTheirEnds() {
		Spatial.ScalarPath constant = PathFactory.constantVelocity(0, 10, 2);
		// Reaching 5 after one time unit means 10 units spread over 2; the next step of 1.5
		// overshoots and the value is held at 10.
		assertEquals(5f, constant.next(1), 1e-4f);
		assertEquals(10f, constant.next(1.5f), 1e-4f);
		assertFalse(constant.hasNext());
		// a frame loop that keeps stepping past the end moves no further
		assertEquals(0f, constant.nextDelta(1), 1e-4f);

		Spatial.ScalarPath accelerate = PathFactory.accelerate(0, 10, 1, 2);
		assertEquals(3f, accelerate.next(1), 1e-4f);
		// A full step would pass 10, so the delta is cut to the 7 units left (10 − 3).
		assertEquals(7f, accelerate.nextDelta(1), 1e-4f);

		// decelerate's v0 is the speed on arrival: it starts at 10 and stops at x1
		Spatial.ScalarPath decelerate = PathFactory.decelerate(0, 10, 0, 2);
		// Matches an even slowdown from speed 10 to 0 over two time units: 10·1 − 5·1²/2 = 7.5.
		assertEquals(7.5f, decelerate.next(1), 1e-4f);
		assertEquals(10f, decelerate.next(1), 1e-4f);

		Spatial.ScalarPath fixed = PathFactory.fixedDuration(0, 10, 0, 5);
		// Fits 5t²/2 = 10 at t = 2.
		assertEquals(2f, fixed.remaining(), 1e-4f);
		assertEquals(10f, run(fixed, 0.1f), 1e-3f);
		// braking: the path ends when it first reaches x1
		assertEquals(2f, PathFactory.fixedDuration(0, 8, 5, -1).remaining(), 1e-4f);

		assertEquals(12f, run(PathFactory.finiteAccel(0, 1, 2, 3), 0.5f), 1e-3f);
		Spatial.ScalarPath infinite = PathFactory.infiniteAccel(0, 2, 2);
		assertEquals(3f, infinite.next(1), 1e-4f);
		// An endless path has no last value.
		assertNull(infinite.last());
		assertEquals(-1, infinite.remaining(), 0);
		assertTrue(infinite.hasNext());
	}

	@Test(expected = IllegalArgumentException.class)
	public void constantVelocityNeedsTimeToMove() {
		PathFactory.constantVelocity(0, 1, 0);
	}

	@Test
	public void vectorPathsReachTheirEnds() {
		SimpleVector from = new SimpleVector(1, 0, 1), to = new SimpleVector(4, 0, 5);
		assertEquals(3f, PathFactory.linearAtSpeed(from, to, 3).remaining(), 1e-4f);
		assertVector(4, 0, 5, run(PathFactory.linearFinite(from, to, 1, 2), 0.1f));
		assertVector(4, 0, 5, run(PathFactory.linearAccelerate(from, to, 0, 2), 0.1f));
		// The direction is the unit vector from (1,0,1) toward (4,0,5), and the scalar covers the
		// full distance of 5, so the path lands on the end point.
		assertVector(4, 0, 5, run(PathFactory.linearWithScalar(from, new SimpleVector(0.6f, 0, 0.8f),
				PathFactory.constantVelocity(0, 5, 1)), 0.1f));
		// The end is one unit along (0.6, 0, 0.8) from the start.
		assertVector(1.6f, 0, 1.8f, run(PathFactory.linearAccelFull(from, new SimpleVector(3, 0, 4), 0, 2, 1), 0.1f));
		Spatial.VectorPath forever = PathFactory.linearAccel(from, new SimpleVector(0, 0, 2), 1, 0);
		// After 2 time units the point has moved 2 along +z from (1,0,1).
		assertVector(1, 0, 3, forever.next(2));
		assertNull(forever.last());

		Spatial.PositionPath sampler = PathFactory.sampler(PathFactory.linearAtTime(from, to, 1));
		Spatial.Position position = sampler.next(1);
		assertVector(1.6f, 0, 1.8f, position.position);
		// The sampled direction is the unit heading of the segment.
		assertVector(0.6f, 0, 0.8f, position.direction);
		assertVector(4, 0, 5, run(sampler, 0.5f).position);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aDirectionMustNotBeZero() {
		PathFactory.linearAccel(new SimpleVector(), new SimpleVector(), 1, 1);
	}

	@Test
	public void sinePath() {
		Kinematics.SinePath sine = new Kinematics.SinePath(1, 2, 2, (float) Math.PI / 2, 0);
		assertEquals(1f, sine.first(), 1e-4f);
		assertEquals(3f, sine.next(1), 1e-4f);
		// The value goes 1, 3, then back to 1, so the last delta is −2 and the path ends.
		assertEquals(-2f, sine.nextDelta(1), 1e-4f);
		assertFalse(sine.hasNext());
		Kinematics.SinePath late = new Kinematics.SinePath(1, 2, 2, (float) Math.PI / 2, 0);
		late.next(1.5f);
		// Stepping past the end holds the final value, and any further delta is 0.
		assertEquals(1f, late.next(1), 1e-4f);
		assertEquals(0f, late.nextDelta(1), 1e-4f);
		Kinematics.SinePath wave = new Kinematics.SinePath(2, (float) Math.PI);
		// 2·sin(1.5π) = −2.
		assertEquals(-2f, wave.next(1.5f), 1e-4f);
		assertNull(wave.last());
	}
}
