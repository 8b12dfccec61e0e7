/*
 * Tests for an optional class by name, turning ClassNotFoundException into a null result.
 */
package app.billing;

/** Tells whether a library's class is on hand. */
final class ClassLookup {

    /** The class of that name, or null where it isn't there. */
    static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
