/*
 * Holds one public static int that is not final, so any assignment changes it for every reader.
 */
package app.ids;

public abstract class AttrIds {

    public static int attrId = 2130771968;
}
