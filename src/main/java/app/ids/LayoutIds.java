/*
 * Nine non-final public static ints, A to I, consecutive from 2131296256 except for one skipped
 * value between F and G.
 */
package app.ids;

public abstract class LayoutIds {

    public static int layoutIdA = 2131296256;
    public static int layoutIdB = 2131296257;
    public static int layoutIdC = 2131296258;
    public static int layoutIdD = 2131296259;
    public static int layoutIdE = 2131296260;
    public static int layoutIdF = 2131296261;
    public static int layoutIdG = 2131296263;
    public static int layoutIdH = 2131296264;
    public static int layoutIdI = 2131296265;
}
