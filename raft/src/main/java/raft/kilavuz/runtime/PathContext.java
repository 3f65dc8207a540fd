/*
 * Mutable settings that AStar hands to every transition cost and cost-estimate call; public fields
 * can change after construction.
 */
package raft.kilavuz.runtime;

/**
 * Class for conditional pathfinding.
 */
public class PathContext {
  public float unitSize = 1.0f;
  public float distanceToEdges = 0.5f;
  public float velocity = 1.0f;
  public float turnVelocity = (float) Math.PI;

  public PathContext() {}

  public PathContext(float unitSize) {
    // The edge distance defaults to half the unit size, so 2.0 gives 1.0.
    this(unitSize, unitSize / 2);
  }

  public PathContext(float unitSize, float distanceToEdges) {
    this.unitSize = unitSize;
    this.distanceToEdges = distanceToEdges;
  }
}
