import java.util.Vector;

// Base class for nodes that are updated in bulk by updateAll(). After each
// update a node can hand over a follow-up node and an actor.

public abstract class UpdatableNode {
  //==========================================================================
  // Public objects

  public UpdatableNode next;
  public Actor result;


  //==========================================================================
  // Public methods, required to be inherited by all leaf classes

  public abstract boolean isFinished();

  public abstract void update(int delta);


  //==========================================================================
  // Helper methods

  private UpdatableNode takeNext() {
    // Both take methods clear their field, so each follow-up node and each actor is handed over
    // once.
    UpdatableNode node = next;
    next = null;
    return node;
  }

  private Actor takeResult() {
    Actor value = result;
    result = null;
    return value;
  }


  //==========================================================================
  // Static bulk operation

  public static Vector updateAll(Vector list, int delta) {
    if (list == null)
      return null;

    Vector actors = null;

    // Follow-ups are appended to the list being walked, so they are updated in the same pass. i
    // advances only when the node stays, because removal shifts the next node into slot i.
    for (int i = 0; i < list.size(); ) {

      UpdatableNode node = (UpdatableNode) list.elementAt(i);
      node.update(delta);

      UpdatableNode next;
      if ((next = node.takeNext()) != null)
        list.addElement(next);

      Actor result;
      if ((result = node.takeResult()) != null) {
        if (actors == null)
          actors = new Vector();
        actors.addElement(result);
      }
      if (node.isFinished())
        list.removeElementAt(i);
      else
        i++;
    }

    // Returns null, not an empty Vector, when no node produced an actor.
    return actors;
  }
}
