/*
 * Checked exception that AStar.findPath throws when its open list empties without reaching the
 * goal.
 */
package raft.kilavuz.runtime;

/**
 * Exception for no-path information.
 */
@SuppressWarnings("serial")
public class NoPathException extends Exception {
  public NoPathException() {
    super();
  }
  public NoPathException(String msg) {
    super(msg);
  }
}
