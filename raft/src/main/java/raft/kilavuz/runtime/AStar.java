package raft.kilavuz.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class provides A* algorithm.
 */
public class AStar {
  /**
   * Fixed off, so no debug output is produced.
   */
  private static final boolean DEBUG = false;

  public static final boolean USE_BITSET = true;
  public static final boolean USE_INTSET = false;

  /**
   * Orders by totalCost, then by id, so two distinct nodes with equal cost both stay in the
   * TreeSet. Only the same id compares as 0, because TreeSet treats 0 as a duplicate.
   */
  private static final Comparator<Node> NODE_ORDER = new Comparator<Node>() {
    public int compare(Node n1, Node n2) {
      if (n1.id == n2.id) return 0;
      if (n1.totalCost < n2.totalCost) return -1;
      if (n1.totalCost > n2.totalCost) return 1;
      return (n1.id < n2.id) ? -1 : 1;
    }
  };

  /**
   * Base class for search nodes.
   */
  public static abstract class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids start at 0 and only grow, so they can index closedBits directly.
     */
    private static int lastId = 0;

    private static synchronized int nextId() {
      return lastId++;
    }

    private final int id = nextId();
    /**
     * Per-search state is kept on the node itself and overwritten by every findPath call. It is
     * transient because it is not part of the node's saved state.
     */
    private transient float totalCost;
    private transient float pathCost;
    private transient float heuristic;
    private transient Transition transition;

    protected Node() {}

    public final int getId() {
      return id;
    }

    /**
     * Returns outgoing transitions of the node.
     *
     * @return outgoing transitions
     */
    abstract public Collection<? extends Transition> getTransitions();

    /**
     * Returns the cost estimate of the node.
     *
     * @param context path context
     * @return cost estimate
     */
    abstract public float getCostEstimate(Node n, PathContext context);

    /**
     * Returns TRUE if given node has same position with this node.
     *
     * @param node the node to be compared
     */
    public boolean isSameWithGoal(Node node) {
      // Default goal test is identity by id. Subclasses may override it to accept any node at the
      // goal's position.
      return id == node.id;
    }
  }

  /**
   * Transition interface.
   */
  public interface Transition {
    /**
     * findPath treats any negative cost as impassable, not only this value.
     */
    public static final float INFINITE_COST = -1f;

    /**
     * Returns from-node of the transition.
     *
     * @return from-node
     */
    public Node fromNode();

    /**
     * Returns to-node of the transition.
     *
     * @return to-node
     */
    public Node toNode();

    /**
     * Returns transition cost.
     *
     * @param context the context
     * @return the cost (if it is impassable, it must return INFINITE_COST)
     * @see INFINITE_COST
     */
    public float getCost(PathContext context);
  }

  /**
   * Path object.
   */
  public static class Path {
    public final Node startNode;
    public final List<Transition> transitions;
    public final PathContext context;
    public final float cost;

    private Path(Node start, List<Transition> t, PathContext c, float cost) {
      startNode = start;
      context = c;
      this.cost = cost;
      // The list is a fresh ArrayList built by findPath, so this read-only view has no other
      // writer.
      transitions = Collections.unmodifiableList(t);
    }
  }

  private final SortedSet<Node> openList = new TreeSet<Node>(NODE_ORDER);
  /**
   * The BitSet is indexed by node id and grows past 1024 as needed.
   */
  private final BitSet closedBits = new BitSet(1024);
  private final SortedSet<Integer> closedIds = new TreeSet<Integer>();

  private final boolean useBitset;

  public AStar() {
    this(USE_BITSET);
  }

  public AStar(boolean useBitset) {
    this.useBitset = useBitset;
  }

  /**
   * Synchronized because the open and closed sets are instance fields reused by every call.
   */
  public synchronized Path findPath(
      Node start, Node goal, PathContext context) throws NoPathException {
    // A start sector's land stays acquired for the whole search. The finally block releases it on
    // success and on NoPathException.
    if (start instanceof Land.Sector) ((Land.Sector) start).getLand().acquire();

    try {
      boolean found = false;
      Node n = null;

      // 1) Clean-up
      openList.clear();
      if (useBitset) {
        closedBits.clear();
      } else {
        closedIds.clear();
      }

      // 2) Set initial costs for start node
      start.transition = null;
      start.heuristic = start.getCostEstimate(goal, context);
      start.pathCost = 0;
      start.totalCost = start.heuristic;
      openList.add(start);

      // 3) While there are still nodes to explore
      while (!openList.isEmpty()) {
        // 3a) Get lowest cost node
        n = openList.first();
        // The node must leave the set before any of its costs change, or the TreeSet can no longer
        // locate it.
        boolean removed = openList.remove(n); // make sure it is removed
        assert removed;

        // 3b) Place into closed list
        if (useBitset) {
          // A closed node is never reopened. The result is optimal only if the estimate is
          // consistent, i.e. it never drops by more than a step cost.
          closedBits.set(n.id);
        } else {
          closedIds.add(n.id);
        }

        // 3c) If it is the goal, stop and build the path
        if (n.isSameWithGoal(goal)) {
          found = true;
          break;
        }

        // 3d) Process all neighbours
        Collection<? extends Transition> transitions = n.getTransitions();
        for (Transition t : transitions) {
          // get transition cost
          float cost = t.getCost(context);
          if (cost < 0) continue; // impassable

          // get the neighbour node
          Node neighbour = t.toNode();

          // is this node in the closed list?
          if (useBitset ? closedBits.get(neighbour.id) : closedIds.contains(Integer.valueOf(neighbour.id))) {
            // yes, skip this neighbour
            continue;
          }

          // Set cost
          if (openList.contains(neighbour)) {
            // the neighbour can only be closer if it was reached through the current node
            // -> calculate the distance from the start to this neighbour via the current node
            float costFromStart = n.pathCost + cost;

            // if the new path is shorter, re-position the node
            if (costFromStart < neighbour.pathCost) {
              // remove it from the open list. This prevents the position from being incorrect.
              boolean removed2 = openList.remove(neighbour);
              assert removed2; // make sure that it is removed

              // update its path cost and total cost
              neighbour.transition = t;
              neighbour.pathCost = costFromStart;
              neighbour.totalCost = neighbour.pathCost + neighbour.heuristic;

              // put it back into the open list
              openList.add(neighbour);
            }
          } else {
            // calculate and set neighbours path and heuristic cost
            neighbour.transition = t;
            neighbour.pathCost = n.pathCost + cost;
            // The estimate is computed once, when the node is first opened, and reused when it is
            // re-costed.
            neighbour.heuristic = neighbour.getCostEstimate(goal, context);
            neighbour.totalCost = neighbour.pathCost + neighbour.heuristic;

            // add to open
            boolean added = openList.add(neighbour);
            assert added; // is it added?
          }
        }
      }

      if (found) {
        // create the path
        List<Transition> path = new ArrayList<Transition>();
        float cost = n.pathCost;
        // Walks transition links back to start, whose transition is null. Inserting at 0 yields
        // start-to-goal order.
        while (n.transition != null) {
          path.add(0, n.transition);
          n = n.transition.fromNode();
        }
        return new Path(start, path, context, cost);
      }
      // Reached only when the open list empties without a goal match.
      throw new NoPathException();
    } finally {
      if (start instanceof Land.Sector) ((Land.Sector) start).getLand().release();
    }
  }

  /**
   * @return the openList
   */
  public SortedSet<Node> getOpenList() {
    // Read-only live view of the state left by the last search.
    return Collections.unmodifiableSortedSet(openList);
  }

  /**
   * @return the closedList
   */
  public SortedSet<Integer> getClosedList() {
    // The bitset branch returns a snapshot. The other branch returns a live view of closedIds.
    if (useBitset) {
      final SortedSet<Integer> list = new TreeSet<Integer>();
      for (int i = closedBits.nextSetBit(0); i >= 0; i = closedBits.nextSetBit(i + 1)) {
        list.add(i);
      }
      return Collections.unmodifiableSortedSet(list);
    } else {
      return Collections.unmodifiableSortedSet(closedIds);
    }
  }
}
