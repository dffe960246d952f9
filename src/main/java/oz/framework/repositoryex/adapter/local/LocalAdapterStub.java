/*
 * Declares an empty package-private class with no members.
 */
package oz.framework.repositoryex.adapter.local;

class LocalAdapterStub {
}
