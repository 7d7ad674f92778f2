/*
 * Serializable holder for the popup's title, description, button text and show flag; each getter
 * returns its public field unchanged.
 */
package com.evlarix.veri.model;

import java.io.Serializable;

/**
 * The "regular" popup shown once over home and onboarding.
 */
public class RegularPopupData implements Serializable
{
    public boolean show;
    public String title;
    public String description;
    public String buttonText;

    public boolean shouldShow()
    {
        return show;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getButtonText()
    {
        return buttonText;
    }
}
