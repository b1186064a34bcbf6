/*
 * Stores nodes by id in insertion order and edges as id pairs used in both directions. Graph
 * queries (findPath, snap) use the edges, while pointAt follows only the node order, which
 * createPath sets to the order of its ids. Id lookups go through getNode, which throws for an
 * unknown id; findPoint returns null instead. An edge naming an absent node makes snap throw when
 * it reaches that edge.
 */
package nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import j6.Position;

/**
 * Points of a landscape's ground (x, z) joined by edges: the graph that walkers route on, or, as a
 * path, a line through its points in order.
 */
public class WorldPoints {
   /**
    * Adding an id again replaces its position but keeps its first place in the order.
    */
   private final LinkedHashMap<Integer, Node> nodes = new LinkedHashMap<>();
   private final ArrayList<Edge> edges = new ArrayList<>();

   public static class Node {
      private final int id;
      private final Position position;

      public Node(int id, Position position) {
         this.id = id;
         this.position = position;
      }

      public int getId() {
         return id;
      }

      public Position getPosition() {
         return position;
      }

      public Position position() {
         return position;
      }

      public Position point() {
         return position;
      }

      public Position offsetBy(Position offset) {
         return position.add(offset);
      }
   }

   public static class Edge {
      private final int from;
      private final int to;

      public Edge(int from, int to) {
         this.from = from;
         this.to = to;
      }

      public int getFrom() {
         return from;
      }

      public int getTo() {
         return to;
      }
   }

   public void addNode(int id, Position position) {
      nodes.put(id, new Node(id, position));
   }

   public void addEdge(int from, int to) {
      edges.add(new Edge(from, to));
   }

   public int getEdgeCount() {
      return edges.size();
   }

   public Edge getEdge(int index) {
      return index >= 0 && index < edges.size() ? edges.get(index) : null;
   }

   public Map<Integer, Node> getNodes() {
      // Returns the live map, so changes made through it change this graph.
      return nodes;
   }

   public Node findPoint(int id) {
      return nodes.get(id);
   }

   public Node getNode(int id) {
      Node node = nodes.get(id);
      if (node == null) {
         throw new IllegalArgumentException("node not found, id=" + id);
      }
      return node;
   }

   public Node node(int id) {
      return getNode(id);
   }

   public Node nodeAt(int id) {
      return getNode(id);
   }

   public Node getVertex(int id) {
      return getNode(id);
   }

   public Node getPoint(int id) {
      return getNode(id);
   }

   public Node location(int id) {
      return getNode(id);
   }

   public boolean hasPoints(List<Integer> ids) {
      return nodes.keySet().containsAll(ids);
   }

   /**
    * The id, of those given, whose point is nearest the position.
    */
   public int nearestIndex(Position p, List<Integer> ids) {
      // An empty list throws IndexOutOfBoundsException here. On a tie the earlier id wins, since
      // only a strictly smaller distance replaces it.
      int best = ids.get(0);
      float bestDistance = Float.MAX_VALUE;
      for (int id : ids) {
         // Squared distances order points the same way as true distances, so no square root is
         // needed.
         float d = distanceSquared(getNode(id).position, p);
         if (d < bestDistance) {
            bestDistance = d;
            best = id;
         }
      }
      return best;
   }

   public int nearestNode(Position p, List<Integer> ids) {
      return nearestIndex(p, ids);
   }

   /**
    * The ids of the shortest path along the edges (either way) from one node to another, both
    * included; empty when no path joins them.
    */
   public List<Integer> findPath(int from, int to) {
      LinkedHashMap<Integer, Integer> previous = new LinkedHashMap<>();
      previous.put(from, from);
      ArrayList<Integer> queue = new ArrayList<>();
      queue.add(from);
      // Breadth-first search: the path has the fewest edges, not the shortest length. The search
      // stops once to is reached. With from equal to to, the loop never runs and the result is
      // [from].
      for (int i = 0; i < queue.size() && !previous.containsKey(to); i++) {
         int id = queue.get(i);
         for (Edge edge : edges) {
            // -1 marks an edge that does not touch id, so a node with id -1 is never entered
            // through an edge.
            int next = edge.from == id ? edge.to : edge.to == id ? edge.from : -1;
            if (next != -1 && !previous.containsKey(next)) {
               previous.put(next, id);
               queue.add(next);
            }
         }
      }
      ArrayList<Integer> path = new ArrayList<>();
      if (!previous.containsKey(to)) {
         return path;
      }
      // Follows the predecessor links back from to, adding each at the front. Edges 1-2 and 2-3
      // give 3→2 and 2→1, hence [1, 2, 3].
      for (int id = to; id != from; id = previous.get(id)) {
         path.add(0, id);
      }
      path.add(0, from);
      return path;
   }

   /**
    * The id of the node nearest the position.
    */
   public int nearestId(Position p) {
      // Throws on an empty graph, as nearestIndex does for an empty list.
      return nearestIndex(p, new ArrayList<>(nodes.keySet()));
   }

   /**
    * The line through the nodes of the ids, as a path.
    */
   public WorldPoints findNode(List<Integer> ids) {
      return createPath(ids);
   }

   /**
    * The point of this path nearest the position.
    */
   public Position offsetBy(Position p) {
      return snap(p);
   }

   /**
    * The point of the graph's edges nearest the position.
    */
   public Position snap(Position p) {
      // Stays null, and is returned, when there are no edges.
      Position best = null;
      float bestDistance = Float.MAX_VALUE;
      for (Edge edge : edges) {
         Position a = getNode(edge.from).position;
         Position b = getNode(edge.to).position;
         Position ab = b.subtract(a);
         // The squared edge length. t is where p's projection falls along the edge: 0 at a, 1 at
         // b.
         float length = ab.get(0) * ab.get(0) + ab.get(1) * ab.get(1);
         float t = length == 0f ? 0f : ((p.get(0) - a.get(0)) * ab.get(0) + (p.get(1) - a.get(1)) * ab.get(1)) / length;
         // Clamping keeps the point on the segment. For edge (0,0)-(10,0), p (4,3) gives t 0.4 and
         // (4,0), while p (-5,2) gives t -0.5, clamped to (0,0).
         Position q = a.add(ab.mul(Math.max(0f, Math.min(1f, t))));
         float d = distanceSquared(q, p);
         if (d < bestDistance) {
            bestDistance = d;
            best = q;
         }
      }
      return best;
   }

   public Position project(Position p) {
      return snap(p);
   }

   public Position nearestPoint(Position p) {
      return snap(p);
   }

   /**
    * The path through the points of the ids, in order.
    */
   public WorldPoints createPath(List<Integer> ids) {
      WorldPoints path = new WorldPoints();
      Integer previous = null;
      // A repeated id keeps its first place in the node order, though an edge to it is still
      // added.
      for (int id : ids) {
         path.addNode(id, getNode(id).position);
         if (previous != null) {
            path.addEdge(previous, id);
         }
         previous = id;
      }
      return path;
   }

   public WorldPoints createRoute(List<Integer> ids) {
      return createPath(ids);
   }

   /**
    * The point at the distance along the line through the points in order, held at its ends.
    */
   public Position pointAt(float distance) {
      Position previous = null;
      float left = distance;
      for (Node node : nodes.values()) {
         if (previous != null) {
            Position step = node.position.subtract(previous);
            float length = (float) Math.sqrt(step.get(0) * step.get(0) + step.get(1) * step.get(1));
            // The length check skips zero-length steps, and max turns a negative distance into the
            // first point.
            if (left <= length && length > 0f) {
               // For points (0,0), (3,4), (3,10) and distance 7: the first step is 5 long, leaving
               // 2 of the second step's 6, so (3,4) plus (0,6)·2/6 gives (3,6).
               return previous.add(step.mul(Math.max(0f, left) / length));
            }
            left -= length;
         }
         previous = node.position;
      }
      // Past the end this returns a copy of the last point; an empty path gives (0,0).
      return previous == null ? new Position(0f, 0f) : new Position(previous.get(0), previous.get(1));
   }

   private static float distanceSquared(Position a, Position b) {
      float dx = a.get(0) - b.get(0);
      float dy = a.get(1) - b.get(1);
      return dx * dx + dy * dy;
   }
}
