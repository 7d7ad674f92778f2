package com.evlarix.veri.model;

/**
 * The sunset banner shown above the home list, the feed and the settings.
 */
public class BannerConfig
{
    public boolean visible;
    public String text;

    public boolean isVisible()
    {
        return visible;
    }

    public String getText()
    {
        return text;
    }
}
