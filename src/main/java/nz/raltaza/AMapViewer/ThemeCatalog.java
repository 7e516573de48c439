/*
 * Static table of theme menu rows; InternalRenderTheme treats any name other than ">osmarender" as
 * its default theme.
 */
package nz.raltaza.AMapViewer;

// The built-in render themes offered in the theme menu: {menu label, theme name for loadTheme}
public class ThemeCatalog
{
    static final String[][] themes = {
        { "Elevate", ">elevate" },
        { "Osmarender", ">osmarender" },
    };
}
