package oz.dm.meta.xmldtd;

import oz.dm.util.OZLinkedList;

/**
 * Steps through every combination of one value set per key, like an odometer: the last key
 * turns fastest. The first combination (all 0) is the one in place after SetState.
 */
public class ListState {

  /**
   * Empty until SetState, so NextState returns null without failing if it is called first.
   */
  private int[] sizes = new int[0];
  private int[] state = new int[0];
  private int handle = -1;
  private boolean done = false;

  /** The count of value sets of each key (Integer). */
  public void SetState(OZLinkedList counts) {
    // A key whose count is 0 or 1 never turns.
    sizes = new int[counts.size()];
    state = new int[counts.size()];
    for (int i = 0; i < sizes.length; i++)
      sizes[i] = ((Integer) counts.get(i)).intValue();
    done = false;
    ResetHandle();
  }

  /** Points at the fastest turning key again. */
  public void ResetHandle() {
    handle = state.length - 1;
  }

  /** The next combination, or null when all were given. */
  public int[] NextState() {
    if (done)
      return null;
    while (handle >= 0) {
      // Odometer step. With sizes {2,3} and state {0,2}, key 1 can't turn, so handle moves to key
      // 0, giving {1,0}.
      if (state[handle] + 1 < sizes[handle]) {
        state[handle]++;
        for (int i = handle + 1; i < state.length; i++)
          state[i] = 0;
        ResetHandle();
        // A copy, so callers can keep it while stepping goes on.
        return state.clone();
      }
      handle--;
    }
    done = true;
    return null;
  }
}
