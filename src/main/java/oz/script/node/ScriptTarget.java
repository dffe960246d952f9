/*
 * Mutable holder pairing an OZColor client with a string key, both starting as null.
 */
package oz.script.node;

import oz.client.OZColor;

public class ScriptTarget {
  public OZColor client = null;
  public String key = null;
  public ScriptTarget() {}
}
