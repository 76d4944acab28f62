/*
 * Fifteen menu resource ids, stored as literal public static ints that are not final. menuId01 to
 * menuId15 are declared in ascending value order, and code refers to them by field name.
 */
package app.resources2;

public abstract class MenuIds {
    public static int menuId01 = 2131558444;
    public static int menuId02 = 2131558450;
    public static int menuId03 = 2131558472;
    public static int menuId04 = 2131558483;
    public static int menuId05 = 2131558571;
    public static int menuId06 = 2131558572;
    public static int menuId07 = 2131558574;
    public static int menuId08 = 2131558575;
    public static int menuId09 = 2131558576;
    public static int menuId10 = 2131558577;
    public static int menuId11 = 2131558578;
    public static int menuId12 = 2131558582;
    public static int menuId13 = 2131558589;
    public static int menuId14 = 2131558773;
    public static int menuId15 = 2131558803;
}
