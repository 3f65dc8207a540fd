package raft.karga.core;

import com.threed.jpct.SimpleVector;

/**
 * Types for movement in space: paths of values over time, positions, curves, and the
 * iterators that move along curves and turn headings.
 */
public class Spatial {

	private Spatial() {}

	public interface ScalarPath extends Util.TimedIterator<Float> {
		/**
		 * Advances by deltaT like next, and returns the change of the value in that step.
		 */
		Float nextDelta(float deltaT);
	}

	public interface VectorPath extends Util.TimedIterator<SimpleVector> {
		/**
		 * Advances by timeDelta like next, and returns the displacement of that step.
		 */
		SimpleVector derivativeAt(float timeDelta);
	}

	public interface PositionPath extends Util.TimedIterator<Position> {
	}

	/**
	 * A point and a heading.
	 */
	public static class Position {
		public final SimpleVector position = new SimpleVector();
		public final SimpleVector direction = new SimpleVector();
	}

	/**
	 * A curve with parameter t in [0, 1].
	 */
	public interface Curve {
		SimpleVector pointAt(float t);

		/**
		 * @return the unit tangent at t
		 */
		SimpleVector tangentAt(float t);
	}

	/**
	 * Cubic Bezier curve from a to d, with the handles b and c.
	 */
	public static class BezierCurve implements Curve {
		private final SimpleVector[] points;

		public BezierCurve(SimpleVector a, SimpleVector b, SimpleVector c, SimpleVector d) {
			points = new SimpleVector[] { new SimpleVector(a), new SimpleVector(b),
					new SimpleVector(c), new SimpleVector(d) };
		}

		@Override
		public SimpleVector pointAt(float t) {
			return reduce(t, 3)[0];
		}

		/**
		 * Where the derivative vanishes, as at an end whose handle sits on it, the tangent
		 * points from the start towards the nearest distinct control point, or towards the end
		 * from the nearest distinct one before it. Only four coincident points give a zero vector.
		 */
		@Override
		public SimpleVector tangentAt(float t) {
			SimpleVector[] q = reduce(t, 2);
			SimpleVector derivative = q[1].calcSub(q[0]);
			if (derivative.length() > 1e-6f)
				return derivative.normalize();
			if (t < 0.5f) {
				for (int i = 1; i < 4; i++)
					if (points[i].calcSub(points[0]).length() > 0)
						return points[i].calcSub(points[0]).normalize();
			} else {
				for (int i = 2; i >= 0; i--)
					if (points[3].calcSub(points[i]).length() > 0)
						return points[3].calcSub(points[i]).normalize();
			}
			return new SimpleVector();
		}

		/**
		 * De Casteljau's steps: each level replaces the points by the points at t between
		 * neighbours. Coincident points stay exactly where they are.
		 */
		private SimpleVector[] reduce(float t, int levels) {
			SimpleVector[] q = points.clone();
			for (int n = 3; n > 3 - levels; n--) {
				for (int i = 0; i < n; i++) {
					SimpleVector step = q[i + 1].calcSub(q[i]);
					step.scalarMul(t);
					q[i] = new SimpleVector(q[i]);
					q[i].add(step);
				}
			}
			return q;
		}
	}

	/**
	 * Moves along a curve at constant speed by arc length, measured on a table of chords.
	 * next, first and last return one reused Position.
	 */
	public static class VelocityPath implements PositionPath {
		private static final int CHORDS = 100;

		private final Curve curve;
		private final float velocity;
		/** arc length from the start to t = i / CHORDS */
		private final float[] lengths = new float[CHORDS + 1];
		private final Position position = new Position();
		private float travelled = 0;

		public VelocityPath(Curve curve, float velocity) {
			this.curve = curve;
			this.velocity = velocity;
			SimpleVector last = curve.pointAt(0);
			for (int i = 1; i <= CHORDS; i++) {
				SimpleVector point = curve.pointAt(i / (float) CHORDS);
				lengths[i] = lengths[i - 1] + point.calcSub(last).length();
				last = point;
			}
		}

		/**
		 * Past the end it stays at the end.
		 */
		@Override
		public Position next(float deltaT) {
			travelled = Math.min(lengths[CHORDS], travelled + deltaT * velocity);
			return placeAt(travelled < lengths[CHORDS] ? parameterAt(travelled) : 1);
		}

		@Override
		public Position first() {
			return placeAt(0);
		}

		@Override
		public Position last() {
			return placeAt(1);
		}

		@Override
		public boolean hasNext() {
			return travelled < lengths[CHORDS];
		}

		@Override
		public float remaining() {
			return (lengths[CHORDS] - travelled) / velocity;
		}

		/** The curve parameter at an arc length, interpolated within its chord. */
		private float parameterAt(float arc) {
			int i = 1;
			while (lengths[i] < arc)
				i++;
			float chord = lengths[i] - lengths[i - 1];
			float part = chord > 0 ? (arc - lengths[i - 1]) / chord : 0;
			return (i - 1 + part) / CHORDS;
		}

		private Position placeAt(float t) {
			position.position.set(curve.pointAt(t));
			position.direction.set(curve.tangentAt(t));
			return position;
		}
	}

	/**
	 * Turns a heading about the Y axis from one direction to another, the way
	 * {@link Angles#turnDirection} says, at a constant angular velocity in radians per time unit.
	 * next returns one reused vector.
	 */
	public static class RotationPath implements Util.TimedIterator<SimpleVector> {
		private final SimpleVector from;
		private final SimpleVector to;
		private final SimpleVector heading = new SimpleVector();
		private final float angularVelocity;
		/** the whole turn, negative for a left turn */
		private final float angle;
		private float turned = 0;

		public RotationPath(SimpleVector from, SimpleVector to, float angularVelocity) {
			this.from = new SimpleVector(from);
			this.to = new SimpleVector(to);
			this.angularVelocity = angularVelocity;
			float cross = from.z * to.x - from.x * to.z;
			float dot = from.x * to.x + from.z * to.z;
			float size = (float) Math.atan2(Math.abs(cross), dot);
			this.angle = Angles.turnDirection(from, to) == MoveKind.TURN_RIGHT ? size : -size;
		}

		@Override
		public SimpleVector next(float time) {
			turned = Math.min(Math.abs(angle), turned + time * angularVelocity);
			if (!hasNext()) {
				heading.set(to);
			} else {
				// turning right turns +Z towards +X
				float a = Math.signum(angle) * turned;
				float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
				heading.set(from.x * cos + from.z * sin, from.y, from.z * cos - from.x * sin);
			}
			return heading;
		}

		@Override
		public SimpleVector first() {
			return from;
		}

		@Override
		public SimpleVector last() {
			return to;
		}

		@Override
		public boolean hasNext() {
			return turned < Math.abs(angle);
		}

		@Override
		public float remaining() {
			return (Math.abs(angle) - turned) / angularVelocity;
		}
	}

	public enum MoveKind {
		TURN_LEFT, TURN_RIGHT
	}

	public static class Angles {
		private Angles() {}

		/**
		 * @return TURN_RIGHT when the shorter turn from one heading to the other goes the way
		 * from NORTH (+Z) to EAST (+X), and for a half turn; else TURN_LEFT
		 */
		public static MoveKind turnDirection(SimpleVector from, SimpleVector to) {
			float cross = from.z * to.x - from.x * to.z;
			float dot = from.x * to.x + from.z * to.z;
			return (cross > 0 || (cross == 0 && dot < 0)) ? MoveKind.TURN_RIGHT : MoveKind.TURN_LEFT;
		}
	}

	public static class Vectors {
		private Vectors() {}

		/**
		 * @return true when the length of (b - a) x (c - a) is at most epsilon
		 */
		public static boolean isCollinear(SimpleVector a, SimpleVector b, SimpleVector c, float epsilon) {
			SimpleVector u = b.calcSub(a), v = c.calcSub(a);
			SimpleVector cross = new SimpleVector(u.y * v.z - u.z * v.y, u.z * v.x - u.x * v.z,
					u.x * v.y - u.y * v.x);
			return cross.length() <= epsilon;
		}
	}
}
