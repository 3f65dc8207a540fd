package raft.karga.core;

import com.threed.jpct.SimpleVector;

public class Kinematics {
	private static final boolean strictChecks = true;
	private static final boolean lenientMode = false;

	/**
	 * With strictChecks set and lenientMode unset, a zero-length direction throws
	 * IllegalArgumentException; the branch that would set it to +Z is not taken with these
	 * constants.
	 */
	private static final void checkDirection(SimpleVector direction) {
		if (strictChecks && direction.length() == 0.0F) {
			if (lenientMode) {
				direction.set(0.0F, 0.0F, 1.0F);
			} else {
				throw new IllegalArgumentException("direction: " + direction);
			}
		}
	}

	public static class PathFactory {
		/**
		 * The path is infinite and last() reports null, so x1 is only the position at t = 1, which
		 * keeps the constructor's assertion true; e.g. x0 = 0, v0 = 2, a = 2 gives x1 = (4 + 2)/2
		 * = 3.
		 */
		public static final Spatial.ScalarPath infiniteAccel(float x0, float v0, float a) {
			return new AnalyticScalarPath(x0, x0 + (2 * v0 + a) / 2.0F, v0, a, 1.0F, true);
		}

		/**
		 * x1 is the closed-form position at time t, x0 + v0*t + a*t²/2; e.g. x0 = 0, v0 = 1, a =
		 * 2, t = 3 gives 3*(2 + 6)/2 = 12.
		 */
		public static final Spatial.ScalarPath finiteAccel(float x0, float v0, float a, float t) {
			return new AnalyticScalarPath(x0, x0 + t * (2 * v0 + a * t) / 2.0F, v0, a, t, false);
		}

		/**
		 * Negative t is rejected; t = 0 is allowed only when start and end coincide, giving a
		 * stationary path. Otherwise v = (x1 - x0)/t, e.g. 0 to 10 over t = 2 gives v = 5.
		 */
		public static final Spatial.ScalarPath constantVelocity(float x0, float x1, float t) {
			if (t < 0.0F)
				throw new IllegalArgumentException("t: " + t);
			float v;
			if (t == 0.0F) {
				if (x0 != x1)
					throw new IllegalArgumentException("t: " + t);
				v = 0.0F;
			} else {
				v = (x1 - x0) / t;
			}
			return new AnalyticScalarPath(x0, x1, v, 0.0F, t, false);
		}

		public static final Spatial.ScalarPath fixedDuration(float x0, float x1, float v0, float a) {
			// The duration is the time at which x0 + v0*t + a*t²/2 reaches x1, taken from the
			// second element of the solver's result; which root that is depends on the solver.
			float[] result = Util.QuadraticSolver.solveQuadratic(a / 2.0F, v0, x0 - x1);
			float t = result[1];
			return new AnalyticScalarPath(x0, x1, v0, a, t, false);
		}

		public static final Spatial.ScalarPath decelerate(float x0, float x1, float v0, float t) {
			// Solves (-t²/2)·a + (v0·t + x0 - x1) = 0, the rearranged form of x0 + v0·t - a·t²/2 =
			// x1. Starting the path at velocity v0 - a·t makes its velocity at time t exactly v0,
			// so v0 here is the speed at the end.
			float a = Util.QuadraticSolver.solveLinear(- t * t / 2.0F, v0 * t + x0 - x1);
			return new AnalyticScalarPath(x0, x1, v0 - a * t, a, t, false);
		}

		public static final Spatial.ScalarPath accelerate(float x0, float x1, float v0, float t) {
			// Solves (t²/2)·a + (v0·t + x0 - x1) = 0 for a with v0 as the start speed; e.g. x0 =
			// 0, x1 = 10, v0 = 0, t = 2 gives a = 5, and 5·4/2 = 10.
			float a = Util.QuadraticSolver.solveLinear(t * t / 2.0F, v0 * t + x0 - x1);
			return new AnalyticScalarPath(x0, x1, v0, a, t, false);
		}

		/**
		 * p1 is used as the direction, not as an end point; a zero-length p1 throws in
		 * checkDirection before it is normalized.
		 */
		public static final Spatial.VectorPath linearWithScalar(SimpleVector p0, SimpleVector p1, Spatial.ScalarPath scalarPath) {
			checkDirection(p1);
			return new DirectedPath(p0, p1.normalize(), scalarPath);
		}

		/**
		 * The scalar path starts at distance 0, so positions are measured from p0 along the
		 * normalized p1, with no end.
		 */
		public static final Spatial.VectorPath linearAccel(SimpleVector p0, SimpleVector p1, float v0, float a) {
			checkDirection(p1);
			return new DirectedPath(p0, p1.normalize(), infiniteAccel(0.0F, v0, a));
		}

		public static final Spatial.VectorPath linearAccelFull(SimpleVector p0, SimpleVector p1, float v0, float a, float t) {
			checkDirection(p1);
			return new DirectedPath(p0, p1.normalize(), finiteAccel(0.0F, v0, a, t));
		}

		public static final Spatial.PositionPath sampler(Spatial.VectorPath path) {
			return new VectorPathSampler(path);
		}

		/**
		 * t is the travel time here; the speed follows from the distance |p1 - p0| divided by t.
		 */
		public static final Spatial.VectorPath linearAtSpeed(SimpleVector p0, SimpleVector p1, float t) {
			if (t <= 0.0F)
				throw new IllegalArgumentException("t: " + t);
			SimpleVector tmp = p1.calcSub(p0);
			float x1 = tmp.length();
			// A zero-length difference cannot be normalized, so +Z is used as the direction; with
			// distance 0 the path stays at p0 either way.
			if (x1 == 0.0F)
				tmp = new SimpleVector(0.0F, 0.0F, 1.0F);
			return new DirectedPath(p0, tmp.normalize(), constantVelocity(0.0F, x1, t));
		}

		/**
		 * v is the speed and the duration is distance/v, e.g. distance 10 at v = 2 gives t = 5.
		 * Equal points give t = 0, which constantVelocity accepts because start and end are both
		 * 0.
		 */
		public static final Spatial.VectorPath linearAtTime(SimpleVector p0, SimpleVector p1, float v) {
			if (v <= 0.0F)
				throw new IllegalArgumentException("v: " + v);
			SimpleVector tmp = p1.calcSub(p0);
			float x1 = tmp.length();
			if (x1 == 0.0F)
				tmp = new SimpleVector(0.0F, 0.0F, 1.0F);
			return new DirectedPath(p0, tmp.normalize(), constantVelocity(0.0F, x1, x1 / v));
		}

		/**
		 * Distance runs from 0 to |p1 - p0| in time t through accelerate, with v0 as the start
		 * speed and the acceleration solved so the path arrives at the end.
		 */
		public static final Spatial.VectorPath linearFinite(SimpleVector p0, SimpleVector p1, float v0, float t) {
			SimpleVector tmp = p1.calcSub(p0);
			float x1 = tmp.length();
			if (x1 == 0.0F)
				tmp = new SimpleVector(0.0F, 0.0F, 1.0F);
			return new DirectedPath(p0, tmp.normalize(), accelerate(0.0F, x1, v0, t));
		}

		/**
		 * The scalar part comes from fixedDuration, so the duration is solved from the distance,
		 * v0 and a rather than given.
		 */
		public static final Spatial.VectorPath linearDecelerate(SimpleVector p0, SimpleVector p1, float v0, float a) {
			SimpleVector tmp = p1.calcSub(p0);
			float x1 = tmp.length();
			if (x1 == 0.0F)
				tmp = new SimpleVector(0.0F, 0.0F, 1.0F);
			return new DirectedPath(p0, tmp.normalize(), fixedDuration(0, x1, v0, a));
		}

		/**
		 * The scalar part comes from decelerate, so v0 is the speed on arrival at p1 after time t.
		 */
		public static final Spatial.VectorPath linearAccelerate(SimpleVector p0, SimpleVector p1, float v0, float t) {
			SimpleVector tmp = p1.calcSub(p0);
			float x1 = tmp.length();
			if (x1 == 0.0F)
				tmp = new SimpleVector(0.0F, 0.0F, 1.0F);
			return new DirectedPath(p0, tmp.normalize(), decelerate(0, x1, v0, t));
		}
	}

	/**
	 * Constant-acceleration curve that stores its progress (x, v, elapsed) and advances it one
	 * time step per next call; a finite path stops at time t and reports x1.
	 */
	private static class AnalyticScalarPath implements Spatial.ScalarPath {
		private final float x0;
		private final float x1;
		private final float v0;
		private final float a;
		private final boolean infinite;
		private final boolean accel;

		private float v;
		private float x;
		private final float t;
		private float elapsed = 0.0F;

		/**
		 * parametrized curve - quadratic.
		 * 
		 * x(t) = x0 + (v0)(t) + (a)(t^2)/2
		 * v(t) = v0 + at
		 */
		private AnalyticScalarPath(float x0, float x1, float v0, float a, float t, boolean infinite) {
			// The end point must agree with the closed-form position at time t within 0.01, which
			// is why each factory computes x1 or solves for the missing parameter first.
			assert(Util.isNearlyEqual(x0 + t * (2.0F * v0 + a * t) / 2.0F, x1, 0.01F));
			this.x0 = x0;
			this.x1 = x1;
			this.v0 = v0;
			this.a = a;
			this.t = t;
			this.accel = a != 0.0F;
			this.infinite = infinite;
			reset();
		}

		private void reset() {
			v = v0;
			x = x0;
			elapsed = 0.0F;
		}

		@Override
		public Float next(float deltaT) {
			elapsed += deltaT;
			if (!infinite) {
				// The step that passes t is not integrated; it returns x1 and pins elapsed at t and
				// x at x1. A step landing exactly on t still integrates.
				if (elapsed > t) {
					elapsed = t;
					x = x1;
					return last();
				}
			}
			// Trapezoidal update: averaging start and end velocity makes the step exact for
			// constant acceleration, e.g. v = 0, a = 2, dt = 1 gives v1 = 2 and x grows by 1,
			// matching a·t²/2.
			float v1 = v + a * deltaT;
			x += (v + v1) / 2.0F * deltaT;
			v = v1;
			return x;
		}

		@Override
		public Float nextDelta(float deltaT) {
			// x is read before stepping because next changes it; on a finite path the step past t
			// yields x1 minus the previous x, and later calls yield 0.
			float _x = x;
			return next(deltaT) - _x;
		}

		@Override
		public Float first() {
			return x0;
		}

		@Override
		public Float last() {
			return infinite ? null : x1;
		}

		@Override
		public boolean hasNext() {
			// A finite path reports more steps until elapsed reaches t, so a step that lands
			// exactly on t also ends it.
			return infinite || t > elapsed;
		}

		@Override
		public float remaining() {
			// INDEFINITE marks an infinite path, and a finished one reports 0.
			return infinite ? INDEFINITE : (t > elapsed ? t - elapsed : 0.0F);
		}

		public String toString() {
			return "AScalarPath xO: " + x0 + ", v0: " + v0 + ", a: " + a + (infinite ? " infinite" : ", t: " + t);
		}
	}

	/**
	 * Turns a VectorPath into positions by accumulating each step's displacement into pos,
	 * starting from the path's first point. The same Position object is returned from next, first
	 * and last, so callers must copy values they keep.
	 */
	private static class VectorPathSampler implements Spatial.PositionPath {
		private final Spatial.VectorPath path;
		private final Spatial.Position position = new Spatial.Position();
		private final SimpleVector pos = new SimpleVector();

		private VectorPathSampler(Spatial.VectorPath path) {
			this.path = path;
			pos.set(path.first());
		}

		@Override
		public Spatial.Position next(float deltaT) {
			// derivativeAt advances the wrapped path by deltaT and returns that step's
			// displacement, which is added to the running position.
			SimpleVector temp = path.derivativeAt(deltaT);
			pos.add(temp);
			position.position.set(pos);
			position.direction.set(temp.normalize());
			return position;
		}

		@Override
		public Spatial.Position first() {
			// Reports the path's start without changing pos or the path's progress; direction is
			// zeroed because no step has been taken.
			position.position.set(path.first());
			position.direction.set(0.0F, 0.0F, 0.0F);
			return position;
		}

		/**
		 * An infinite path has no last position, so this gives null.
		 */
		@Override
		public Spatial.Position last() {
			SimpleVector temp = path.last();
			if (temp == null)
				return null;
			position.position.set(temp);
			position.direction.set(0.0F, 0.0F, 0.0F);
			return position;
		}

		@Override
		public boolean hasNext() {
			return path.hasNext();
		}

		@Override
		public float remaining() {
			return path.remaining();
		}
	}

	/**
	 * Maps a scalar distance onto a ray: position = p0 + direction·distance. next, first and last
	 * all write into tmp and derivativeAt into tmp2, so a returned vector is overwritten by the
	 * next call that uses the same buffer.
	 */
	private static class DirectedPath implements Spatial.VectorPath {
		private final SimpleVector p0;
		private final SimpleVector direction;
		private final Spatial.ScalarPath scalarPath;

		private final SimpleVector tmp = new SimpleVector();
		private final SimpleVector tmp2 = new SimpleVector();

		private DirectedPath(SimpleVector p0, SimpleVector direction, Spatial.ScalarPath scalarPath) {
			assert(Util.isNearlyEqual(direction.length(), 1.0F, 0.01F));
			// Both vectors are copied, so later changes to the caller's vectors do not move the
			// path.
			this.p0 = new SimpleVector(p0);
			this.direction = new SimpleVector(direction);
			this.scalarPath = scalarPath;
		}

		@Override
		public SimpleVector next(float deltaT) {
			return positionAtValue(scalarPath.next(deltaT));
		}

		@Override
		public SimpleVector first() {
			return positionAtValue(scalarPath.first());
		}

		@Override
		public SimpleVector last() {
			return positionAtValue(scalarPath.last());
		}

		@Override
		public SimpleVector derivativeAt(float timeDelta) {
			// Advances the scalar path by timeDelta and scales the unit direction by the distance
			// covered, e.g. direction (0,0,1) and a step of 3 give (0,0,3). This and next both
			// advance the same scalar path.
			tmp2.set(direction);
			tmp2.scalarMul(scalarPath.nextDelta(timeDelta));
			return tmp2;
		}

		@Override
		public boolean hasNext() {
			return scalarPath.hasNext();
		}

		@Override
		public float remaining() {
			return scalarPath.remaining();
		}

		/**
		 * A null distance, the last value of an infinite path, gives null.
		 */
		private SimpleVector positionAtValue(Float distance) {
			if (distance == null)
				return null;
			// Example: p0 (1,0,0), direction (0,0,1) and distance 3 give (1,0,3).
			tmp.set(direction);
			tmp.scalarMul(distance);
			tmp.add(p0);
			return tmp;
		}
	}

	/**
	 * Scalar path whose value is offset + amplitude·sin(phase), with phase advancing by
	 * angularSpeed per time unit; a finite wave stops after duration.
	 */
	public static class SinePath implements Spatial.ScalarPath {
		final float offset;
		final float amplitude;
		final float angularSpeed;
		final float duration;
		final float initialPhase;
		final boolean infinite;

		float elapsed;
		float phase;
		float lastValue;

		/**
		 * Create an infinite sine wave with offset 0 and given amplitude,
		 *  starting at phase 0 and advancing at the given angular speed.
		 * 
		 * @param amplitude
		 * @param angularSpeed
		 */
		public SinePath(float amplitude, float angularSpeed) {
			this(0.0F, amplitude, INDEFINITE, angularSpeed, 0.0F);
		}

		/**
		 * Create a sine wave with the given offset, amplitude, and duration,
		 *  starting at the given angle and advancing at the given angular speed.
		 *  A negative duration makes the wave infinite.
		 * 
		 * @param offset
		 * @param amplitude
		 * @param duration
		 * @param angularSpeed
		 * @param initialPhase
		 */
		public SinePath(float offset, float amplitude, float duration, float angularSpeed, float initialPhase) {
			this.offset = offset;
			this.amplitude = amplitude;
			this.angularSpeed = angularSpeed;
			this.duration = duration;
			this.initialPhase = initialPhase;
			this.infinite = duration < 0.0F;

			phase = initialPhase;
			// lastValue starts at the first value so that the first nextDelta measures change from
			// the starting point.
			lastValue = sineAt(phase);
		}

		@Override
		public Float next(float deltaT) {
			elapsed += deltaT;
			if (!infinite) {
				// The step past duration returns last() and sets lastValue to it, so a later
				// nextDelta gives 0. phase is left unchanged.
				if (elapsed > duration) {
					elapsed = duration;
					lastValue = last();
					return lastValue;
				}
			}

			// Example: offset 0, amplitude 2, initial phase 0, angularSpeed π/2 and deltaT 1 give
			// phase π/2 and value 2.
			phase += angularSpeed * deltaT;

			lastValue = sineAt(phase);
			return lastValue;
		}

		@Override
		public Float nextDelta(float deltaT) {
			float lastVal = lastValue;
			return next(deltaT) - lastVal;
		}

		@Override
		public Float first() {
			return sineAt(initialPhase);
		}

		@Override
		public Float last() {
			// The end value is taken at the phase reached after the full duration, not at the
			// current phase.
			return infinite ? null : sineAt(initialPhase + angularSpeed * duration);
		}

		@Override
		public boolean hasNext() {
			return infinite || duration > elapsed;
		}

		@Override
		public float remaining() {
			return infinite ? INDEFINITE : (duration > elapsed ? duration - elapsed : 0.0F);
		}

		private Float sineAt(Float theta) {
			if (theta == null)
				return null;
			return offset + (float) Math.sin(theta) * amplitude;
		}
	}
}
