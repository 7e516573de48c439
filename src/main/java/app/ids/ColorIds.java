/*
 * Seventeen public static int fields lettered A to Q. Their values rise strictly in letter order,
 * from 2131034119 at A to 2131034276 at Q, so no two share a value. None is final, so each read
 * fetches the current value and any code can reassign it.
 */
package app.ids;

public abstract class ColorIds {

    public static int colorIdA = 2131034119;
    public static int colorIdB = 2131034124;
    public static int colorIdC = 2131034125;
    public static int colorIdD = 2131034164;
    public static int colorIdE = 2131034165;
    public static int colorIdF = 2131034177;
    public static int colorIdG = 2131034178;
    public static int colorIdH = 2131034184;
    public static int colorIdI = 2131034189;
    public static int colorIdJ = 2131034215;
    public static int colorIdK = 2131034244;
    public static int colorIdL = 2131034245;
    public static int colorIdM = 2131034247;
    public static int colorIdN = 2131034268;
    public static int colorIdO = 2131034269;
    public static int colorIdP = 2131034272;
    public static int colorIdQ = 2131034276;
}
