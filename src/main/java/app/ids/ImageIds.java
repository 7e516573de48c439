/*
 * Seventeen non-final public static ints lettered A to Q. Their values ascend strictly from
 * 2131230720 at A to 2131230746 at Q, mostly by one or two, with a single jump of 7 between G and
 * H.
 */
package app.ids;

public abstract class ImageIds {

    public static int imageIdA = 2131230720;
    public static int imageIdB = 2131230722;
    public static int imageIdC = 2131230724;
    public static int imageIdD = 2131230725;
    public static int imageIdE = 2131230726;
    public static int imageIdF = 2131230728;
    public static int imageIdG = 2131230729;
    public static int imageIdH = 2131230736;
    public static int imageIdI = 2131230737;
    public static int imageIdJ = 2131230738;
    public static int imageIdK = 2131230739;
    public static int imageIdL = 2131230740;
    public static int imageIdM = 2131230741;
    public static int imageIdN = 2131230742;
    public static int imageIdO = 2131230743;
    public static int imageIdP = 2131230744;
    public static int imageIdQ = 2131230746;
}
