/*
 * One non-final public static int that any code can read or reassign.
 */
package app.ids;

public abstract class MenuIds {

    public static int menuId = 2131427361;
}
