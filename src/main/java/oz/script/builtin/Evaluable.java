package oz.script.builtin;

/**
 * Marks the nodes that stand as statements of their own (assignment, read, write).
 */
public interface Evaluable {
}
