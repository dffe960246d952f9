/*
 * Package-private interface with a single method that maps one string to another, so a lambda can
 * implement it.
 */
package oz.script.builtin;

interface StringTransform
{
    String apply(String arg);    
}
