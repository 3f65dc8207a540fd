/*
 * Timed iterator over path positions: next takes elapsed time, while first and last give the
 * endpoints without advancing.
 */
package raft.kilavuz.runtime;

import raft.karga.core.Util;

public interface PathIterator extends Util.TimedIterator<PathPosition> {

  public static final float INDEFINITE = -1f;

  public PathPosition next(float time);
  public PathPosition first();
  public PathPosition last();
  public boolean hasNext();
  public float remaining();

}  // interface PathIterator
