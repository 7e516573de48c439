/*
 * Holds 237 public static int fields, named by case, letter and an optional digit suffix. Each
 * lowercase letter has an unsuffixed field plus suffixes 0 to 3; each uppercase letter has an
 * unsuffixed field plus 0 to 2, and only A, B and C add suffix 3. The values rise strictly when
 * groups are taken in this order: lower unsuffixed, upper unsuffixed, lower 0, upper 0, lower 1,
 * upper 1, lower 2, upper 2, lower 3, upper 3, with letters ascending inside each group. So no two
 * fields share a value.
 */
package app.ids;

/**
 * None of the fields is final, so they are not constant expressions: they cannot be switch case
 * labels, each read fetches the current static value, and an assignment anywhere changes it for
 * every reader.
 */
public abstract class StringIds {

    /**
     * Uppercase unsuffixed values run from 2131099749 here to 2131099795 at Z, ascending with
     * gaps, such as the step from 2131099750 at B to 2131099752 at C.
     */
    public static int stringIdUpperA = 2131099749;
    /**
     * Uppercase suffix-0 values are exactly one apart per letter: 2131099822 here and 2131099822 +
     * 25 = 2131099847 at Z, directly after lowercase z0 at 2131099821.
     */
    public static int stringIdUpperA0 = 2131099822;
    /**
     * Uppercase suffix-1 values are consecutive from 2131099881 here to 2131099906 at Z, starting
     * one above lowercase z1 at 2131099880.
     */
    public static int stringIdUpperA1 = 2131099881;
    /**
     * Uppercase suffix-2 values run without gaps from 2131099933 here to 2131099958 at Z, directly
     * after lowercase z2 at 2131099932.
     */
    public static int stringIdUpperA2 = 2131099933;
    /**
     * In the uppercase half only A, B and C carry suffix 3: 2131100008, 2131100011 and 2131100013,
     * gaps of 3 and 2. A3 sits one above lowercase z3 at 2131100007.
     */
    public static int stringIdUpperA3 = 2131100008;

    public static int stringIdUpperB = 2131099750;
    public static int stringIdUpperB0 = 2131099823;
    public static int stringIdUpperB1 = 2131099882;
    public static int stringIdUpperB2 = 2131099934;
    public static int stringIdUpperB3 = 2131100011;

    public static int stringIdUpperC = 2131099752;
    public static int stringIdUpperC0 = 2131099824;
    public static int stringIdUpperC1 = 2131099883;
    public static int stringIdUpperC2 = 2131099935;
    public static int stringIdUpperC3 = 2131100013;

    /**
     * From D through Z each uppercase group has four fields: the unsuffixed one and suffixes 0 to
     * 2.
     */
    public static int stringIdUpperD = 2131099754;
    public static int stringIdUpperD0 = 2131099825;
    public static int stringIdUpperD1 = 2131099884;
    public static int stringIdUpperD2 = 2131099936;

    public static int stringIdUpperE = 2131099755;
    public static int stringIdUpperE0 = 2131099826;
    public static int stringIdUpperE1 = 2131099885;
    public static int stringIdUpperE2 = 2131099937;

    public static int stringIdUpperF = 2131099760;
    public static int stringIdUpperF0 = 2131099827;
    public static int stringIdUpperF1 = 2131099886;
    public static int stringIdUpperF2 = 2131099938;

    public static int stringIdUpperG = 2131099761;
    public static int stringIdUpperG0 = 2131099828;
    public static int stringIdUpperG1 = 2131099887;
    public static int stringIdUpperG2 = 2131099939;

    public static int stringIdUpperH = 2131099762;
    public static int stringIdUpperH0 = 2131099829;
    public static int stringIdUpperH1 = 2131099888;
    public static int stringIdUpperH2 = 2131099940;

    public static int stringIdUpperI = 2131099763;
    public static int stringIdUpperI0 = 2131099830;
    public static int stringIdUpperI1 = 2131099889;
    public static int stringIdUpperI2 = 2131099941;

    public static int stringIdUpperJ = 2131099764;
    public static int stringIdUpperJ0 = 2131099831;
    public static int stringIdUpperJ1 = 2131099890;
    public static int stringIdUpperJ2 = 2131099942;

    public static int stringIdUpperK = 2131099765;
    public static int stringIdUpperK0 = 2131099832;
    public static int stringIdUpperK1 = 2131099891;
    public static int stringIdUpperK2 = 2131099943;

    public static int stringIdUpperL = 2131099766;
    public static int stringIdUpperL0 = 2131099833;
    public static int stringIdUpperL1 = 2131099892;
    public static int stringIdUpperL2 = 2131099944;

    public static int stringIdUpperM = 2131099767;
    public static int stringIdUpperM0 = 2131099834;
    public static int stringIdUpperM1 = 2131099893;
    public static int stringIdUpperM2 = 2131099945;

    /**
     * The unsuffixed value jumps 7 between M at 2131099767 and N at 2131099774, while their
     * suffix-0 values stay adjacent at 2131099834 and 2131099835.
     */
    public static int stringIdUpperN = 2131099774;
    public static int stringIdUpperN0 = 2131099835;
    public static int stringIdUpperN1 = 2131099894;
    public static int stringIdUpperN2 = 2131099946;

    public static int stringIdUpperO = 2131099775;
    public static int stringIdUpperO0 = 2131099836;
    public static int stringIdUpperO1 = 2131099895;
    public static int stringIdUpperO2 = 2131099947;

    public static int stringIdUpperP = 2131099776;
    public static int stringIdUpperP0 = 2131099837;
    public static int stringIdUpperP1 = 2131099896;
    public static int stringIdUpperP2 = 2131099948;

    public static int stringIdUpperQ = 2131099777;
    public static int stringIdUpperQ0 = 2131099838;
    public static int stringIdUpperQ1 = 2131099897;
    public static int stringIdUpperQ2 = 2131099949;

    public static int stringIdUpperR = 2131099778;
    public static int stringIdUpperR0 = 2131099839;
    public static int stringIdUpperR1 = 2131099898;
    public static int stringIdUpperR2 = 2131099950;

    public static int stringIdUpperS = 2131099779;
    public static int stringIdUpperS0 = 2131099840;
    public static int stringIdUpperS1 = 2131099899;
    public static int stringIdUpperS2 = 2131099951;

    public static int stringIdUpperT = 2131099783;
    public static int stringIdUpperT0 = 2131099841;
    public static int stringIdUpperT1 = 2131099900;
    public static int stringIdUpperT2 = 2131099952;

    public static int stringIdUpperU = 2131099785;
    public static int stringIdUpperU0 = 2131099842;
    public static int stringIdUpperU1 = 2131099901;
    public static int stringIdUpperU2 = 2131099953;

    public static int stringIdUpperV = 2131099791;
    public static int stringIdUpperV0 = 2131099843;
    public static int stringIdUpperV1 = 2131099902;
    public static int stringIdUpperV2 = 2131099954;

    public static int stringIdUpperW = 2131099792;
    public static int stringIdUpperW0 = 2131099844;
    public static int stringIdUpperW1 = 2131099903;
    public static int stringIdUpperW2 = 2131099955;

    public static int stringIdUpperX = 2131099793;
    public static int stringIdUpperX0 = 2131099845;
    public static int stringIdUpperX1 = 2131099904;
    public static int stringIdUpperX2 = 2131099956;

    public static int stringIdUpperY = 2131099794;
    public static int stringIdUpperY0 = 2131099846;
    public static int stringIdUpperY1 = 2131099905;
    public static int stringIdUpperY2 = 2131099957;

    public static int stringIdUpperZ = 2131099795;
    public static int stringIdUpperZ0 = 2131099847;
    public static int stringIdUpperZ1 = 2131099906;
    public static int stringIdUpperZ2 = 2131099958;

    /**
     * Lowercase unsuffixed values start here at 2131099694, the smallest value in the class, and
     * rise to 2131099731 at z, all below uppercase A at 2131099749.
     */
    public static int stringIdLowerA = 2131099694;
    /**
     * Lowercase suffix-0 values are consecutive from 2131099796 here to 2131099821 at z. Since
     * 2131099796 is one above uppercase Z at 2131099795, the values from uppercase Z through
     * uppercase Z0 form one unbroken run of 53.
     */
    public static int stringIdLowerA0 = 2131099796;
    /**
     * Lowercase suffix-1 values step by one from 2131099848 here (one above uppercase Z0) to
     * 2131099872 at y, then jump 8 to 2131099880 at z.
     */
    public static int stringIdLowerA1 = 2131099848;
    /**
     * Lowercase suffix-2 values are consecutive from 2131099907 here to 2131099932 at z, one above
     * uppercase Z1 at 2131099906.
     */
    public static int stringIdLowerA2 = 2131099907;
    /**
     * Lowercase suffix-3 values ascend with uneven gaps from 2131099959 here, one above uppercase
     * Z2 at 2131099958, to 2131100007 at z. b3 at 2131099964 is already five above.
     */
    public static int stringIdLowerA3 = 2131099959;

    public static int stringIdLowerB = 2131099695;
    public static int stringIdLowerB0 = 2131099797;
    public static int stringIdLowerB1 = 2131099849;
    public static int stringIdLowerB2 = 2131099908;
    public static int stringIdLowerB3 = 2131099964;

    public static int stringIdLowerC = 2131099696;
    public static int stringIdLowerC0 = 2131099798;
    public static int stringIdLowerC1 = 2131099850;
    public static int stringIdLowerC2 = 2131099909;
    public static int stringIdLowerC3 = 2131099965;

    public static int stringIdLowerD = 2131099697;
    public static int stringIdLowerD0 = 2131099799;
    public static int stringIdLowerD1 = 2131099851;
    public static int stringIdLowerD2 = 2131099910;
    public static int stringIdLowerD3 = 2131099966;

    /**
     * The unsuffixed value skips from 2131099697 at d to 2131099700 at e, while their suffix-0
     * values stay adjacent at 2131099799 and 2131099800.
     */
    public static int stringIdLowerE = 2131099700;
    public static int stringIdLowerE0 = 2131099800;
    public static int stringIdLowerE1 = 2131099852;
    public static int stringIdLowerE2 = 2131099911;
    public static int stringIdLowerE3 = 2131099967;

    public static int stringIdLowerF = 2131099701;
    public static int stringIdLowerF0 = 2131099801;
    public static int stringIdLowerF1 = 2131099853;
    public static int stringIdLowerF2 = 2131099912;
    public static int stringIdLowerF3 = 2131099968;

    public static int stringIdLowerG = 2131099702;
    public static int stringIdLowerG0 = 2131099802;
    public static int stringIdLowerG1 = 2131099854;
    public static int stringIdLowerG2 = 2131099913;
    public static int stringIdLowerG3 = 2131099969;

    public static int stringIdLowerH = 2131099703;
    public static int stringIdLowerH0 = 2131099803;
    public static int stringIdLowerH1 = 2131099855;
    public static int stringIdLowerH2 = 2131099914;
    public static int stringIdLowerH3 = 2131099970;

    public static int stringIdLowerI = 2131099704;
    public static int stringIdLowerI0 = 2131099804;
    public static int stringIdLowerI1 = 2131099856;
    public static int stringIdLowerI2 = 2131099915;
    public static int stringIdLowerI3 = 2131099971;

    public static int stringIdLowerJ = 2131099705;
    public static int stringIdLowerJ0 = 2131099805;
    public static int stringIdLowerJ1 = 2131099857;
    public static int stringIdLowerJ2 = 2131099916;
    public static int stringIdLowerJ3 = 2131099974;

    public static int stringIdLowerK = 2131099706;
    public static int stringIdLowerK0 = 2131099806;
    public static int stringIdLowerK1 = 2131099858;
    public static int stringIdLowerK2 = 2131099917;
    public static int stringIdLowerK3 = 2131099975;

    public static int stringIdLowerL = 2131099707;
    public static int stringIdLowerL0 = 2131099807;
    public static int stringIdLowerL1 = 2131099859;
    public static int stringIdLowerL2 = 2131099918;
    public static int stringIdLowerL3 = 2131099976;

    public static int stringIdLowerM = 2131099708;
    public static int stringIdLowerM0 = 2131099808;
    public static int stringIdLowerM1 = 2131099860;
    public static int stringIdLowerM2 = 2131099919;
    public static int stringIdLowerM3 = 2131099977;

    public static int stringIdLowerN = 2131099709;
    public static int stringIdLowerN0 = 2131099809;
    public static int stringIdLowerN1 = 2131099861;
    public static int stringIdLowerN2 = 2131099920;
    public static int stringIdLowerN3 = 2131099978;

    public static int stringIdLowerO = 2131099710;
    public static int stringIdLowerO0 = 2131099810;
    public static int stringIdLowerO1 = 2131099862;
    public static int stringIdLowerO2 = 2131099921;
    public static int stringIdLowerO3 = 2131099981;

    public static int stringIdLowerP = 2131099711;
    public static int stringIdLowerP0 = 2131099811;
    public static int stringIdLowerP1 = 2131099863;
    public static int stringIdLowerP2 = 2131099922;
    /**
     * The widest step in the lowercase suffix-3 group falls here: o3 is 2131099981 and p3 is
     * 2131099992, 11 apart.
     */
    public static int stringIdLowerP3 = 2131099992;

    public static int stringIdLowerQ = 2131099712;
    public static int stringIdLowerQ0 = 2131099812;
    public static int stringIdLowerQ1 = 2131099864;
    public static int stringIdLowerQ2 = 2131099923;
    public static int stringIdLowerQ3 = 2131099993;

    public static int stringIdLowerR = 2131099713;
    public static int stringIdLowerR0 = 2131099813;
    public static int stringIdLowerR1 = 2131099865;
    public static int stringIdLowerR2 = 2131099924;
    public static int stringIdLowerR3 = 2131099997;

    /**
     * Unsuffixed lowercase skips 7 from r at 2131099713 to s at 2131099720, then 4 more to t at
     * 2131099724.
     */
    public static int stringIdLowerS = 2131099720;
    public static int stringIdLowerS0 = 2131099814;
    public static int stringIdLowerS1 = 2131099866;
    public static int stringIdLowerS2 = 2131099925;
    public static int stringIdLowerS3 = 2131099998;

    public static int stringIdLowerT = 2131099724;
    public static int stringIdLowerT0 = 2131099815;
    public static int stringIdLowerT1 = 2131099867;
    public static int stringIdLowerT2 = 2131099926;
    public static int stringIdLowerT3 = 2131099999;

    public static int stringIdLowerU = 2131099725;
    public static int stringIdLowerU0 = 2131099816;
    public static int stringIdLowerU1 = 2131099868;
    public static int stringIdLowerU2 = 2131099927;
    public static int stringIdLowerU3 = 2131100000;

    public static int stringIdLowerV = 2131099726;
    public static int stringIdLowerV0 = 2131099817;
    public static int stringIdLowerV1 = 2131099869;
    public static int stringIdLowerV2 = 2131099928;
    public static int stringIdLowerV3 = 2131100001;

    public static int stringIdLowerW = 2131099728;
    public static int stringIdLowerW0 = 2131099818;
    public static int stringIdLowerW1 = 2131099870;
    public static int stringIdLowerW2 = 2131099929;
    public static int stringIdLowerW3 = 2131100002;

    public static int stringIdLowerX = 2131099729;
    public static int stringIdLowerX0 = 2131099819;
    public static int stringIdLowerX1 = 2131099871;
    public static int stringIdLowerX2 = 2131099930;
    public static int stringIdLowerX3 = 2131100004;

    public static int stringIdLowerY = 2131099730;
    public static int stringIdLowerY0 = 2131099820;
    public static int stringIdLowerY1 = 2131099872;
    public static int stringIdLowerY2 = 2131099931;
    public static int stringIdLowerY3 = 2131100005;

    public static int stringIdLowerZ = 2131099731;
    public static int stringIdLowerZ0 = 2131099821;
    public static int stringIdLowerZ1 = 2131099880;
    public static int stringIdLowerZ2 = 2131099932;
    public static int stringIdLowerZ3 = 2131100007;
}
