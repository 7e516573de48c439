/*
 * A single public static int, not final, so each read gets its current value.
 */
package app.ids;

public abstract class StyleIds {

    public static int styleId = 2130968586;
}
