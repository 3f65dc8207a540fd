package raft.kilavuz.runtime;

/**
 * Interface to obtain a {@link PathIterator} for portal-passage.
 */
public interface PortalPasser {

  /**
   * Returns the {@link PathIterator} for passing a portal specified.
   *
   * <p>May return <code>null</code> to use default portal passage.
   *
   * @param portal The portal to pass
   * @param fromPos The start position of moving on the portal
   * @param toPos The end position of moving on the portal
   * @param endDir The end direction after passing the portal
   *
   * @return iterator or null
   */
  public PathIterator getPathIterator(
      Land.Portal portal, Vector3 fromPos, Vector3 toPos, Vector3 endDir);

}  // interface PortalPasser
