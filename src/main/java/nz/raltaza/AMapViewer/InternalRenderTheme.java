/*
 * Adapts one of mapsforge's built-in themes to XmlRenderTheme. The name is matched once in the
 * constructor; the stream and path prefix are then delegated to the chosen theme, while the menu
 * callback is only stored.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A built-in render theme chosen by its ">name" (ThemeCatalog): ">osmarender" is mapsforge's
 * Osmarender theme; ">elevate", and any name that is not built in, mapsforge's default theme.
 */
public class InternalRenderTheme implements XmlRenderTheme
{
    private final org.mapsforge.map.rendertheme.InternalRenderTheme theme;
    private XmlRenderThemeMenuCallback menuCallback;

    public InternalRenderTheme(String name, XmlRenderThemeMenuCallback menuCallback)
    {
        // Matching ignores case, so ">Osmarender" also selects Osmarender; any other name, null
        // included, gets DEFAULT.
        theme = ">osmarender".equalsIgnoreCase(name) ? org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER
                : org.mapsforge.map.rendertheme.InternalRenderTheme.DEFAULT;
        this.menuCallback = menuCallback;
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback()
    {
        return menuCallback;
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback)
    {
        this.menuCallback = menuCallback;
    }

    @Override
    public String getRelativePathPrefix()
    {
        return theme.getRelativePathPrefix();
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IOException
    {
        return theme.getRenderThemeAsStream();
    }

    @Override
    public XmlThemeResourceProvider getResourceProvider()
    {
        // There is no resource provider: resources resolve through the built-in theme's relative
        // path prefix, and setResourceProvider discards what it is given.
        return null;
    }

    @Override
    public void setResourceProvider(XmlThemeResourceProvider resourceProvider)
    {
    }
}
