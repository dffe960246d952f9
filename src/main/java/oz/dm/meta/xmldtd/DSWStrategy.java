/*
 * Decides whether node entries fit the nodes a DataSetWindow already holds. Both strategies find
 * the window's smallest depth and the common prefix of the parent paths of nodes at that depth. An
 * entry is then visible when it is deeper than that depth, or at that depth and under the prefix.
 * Strategy and Strategys dispatch by number, and only 1 is handled.
 */
package oz.dm.meta.xmldtd;

import oz.dm.util.OZLinkedList;
import oz.util.PathUtils;

public class DSWStrategy {

  public static boolean StrategyList(OZLinkedList inputList, DataSetWindow dsw) {
    OZLinkedList activeNodeList = dsw.getNodeList();
    // With an empty window this stays at MAX_VALUE, so every input entry is shallower and hidden.
    int activeMinDepth = Integer.MAX_VALUE;
    String activeCommonPath = "";
    for(int i=0; i<activeNodeList.size(); i++){
      NodeEntry nodeEntry = (NodeEntry)activeNodeList.get(i);
      // A shallower node restarts the prefix, so only nodes at the new minimum depth shape it.
      if (nodeEntry.depth < activeMinDepth) activeCommonPath = "";
      activeMinDepth = Math.min(activeMinDepth, nodeEntry.depth);
      if (activeMinDepth == nodeEntry.depth){
        int delimiterIndex = nodeEntry.uniqueName.lastIndexOf("/");
        // This takes the parent path: "/a/b/c" gives "/a/b".
        String path = nodeEntry.uniqueName.substring(0, delimiterIndex);
        activeCommonPath = PathUtils.commonPrefix (activeCommonPath, path);
      }
    }  
    for (int i=0; i<inputList.size(); i++) {
      NodeEntry nodeEntry = (NodeEntry)inputList.get(i);
      nodeEntry.visible = false;
      if (nodeEntry.depth < activeMinDepth) {
        nodeEntry.visible = false;
      }else if (nodeEntry.depth == activeMinDepth){
        if (nodeEntry.uniqueName.startsWith(activeCommonPath)) {
          nodeEntry.visible = true;
        }
      } else {
        nodeEntry.visible = true;
      }
      // The loop returns false at the first hidden entry, leaving later entries' flags untouched;
      // an empty input list gives true.
      if (nodeEntry.visible == false) return false;
    }
    return true;
  }
  
  public static void StrategyOne (NodeEntry inputEntry, DataSetWindow dsw) {
    OZLinkedList activeNodeList = dsw.getNodeList();
    int activeMinDepth = Integer.MAX_VALUE;
    String activeCommonPath = "";
    for(int i=0; i<activeNodeList.size(); i++){
      NodeEntry nodeEntry = (NodeEntry)activeNodeList.get(i);
      if (nodeEntry.depth < activeMinDepth) activeCommonPath = "";
      activeMinDepth = Math.min(activeMinDepth, nodeEntry.depth);
      if (activeMinDepth == nodeEntry.depth){
        int delimiterIndex = nodeEntry.uniqueName.lastIndexOf("/");
        String path = nodeEntry.uniqueName.substring(0, delimiterIndex);
        activeCommonPath = PathUtils.commonPrefix (activeCommonPath, path);
      }
    }  
    inputEntry.visible = false;
    if (inputEntry.depth < activeMinDepth) {
      inputEntry.visible = false;
    }else if (inputEntry.depth == activeMinDepth){
      if (inputEntry.uniqueName.startsWith(activeCommonPath)) {
        inputEntry.visible = true;
      }
    } else {
      inputEntry.visible = true;
    }
  }
  
  public static void Strategy (int whichStrategy, NodeEntry inputEntry, DataSetWindow dsw) {
    switch (whichStrategy) {
      case 1:
        StrategyOne(inputEntry, dsw);
        break;
      default:
      break;
    }
  }
 
  public static boolean Strategys (int whichStrategy,OZLinkedList inputList, DataSetWindow dsw) {
    switch (whichStrategy) {
      case 1:
        return StrategyList(inputList, dsw);
      default:
    }
    // Unknown strategy numbers give false, just as Strategy leaves the entry unchanged for them.
    return false;
  }
 
}
