/*
 * Declares an empty package-private class that has no members.
 */
package oz.scheduler.cp;

class PlaceholderStub {
}
