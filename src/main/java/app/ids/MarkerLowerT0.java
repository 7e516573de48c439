/*
 * An abstract class with no declared members or behaviour.
 */
package app.ids;

public abstract class MarkerLowerT0 {
}
