package com.rensadex.Onyx;

import com.rensadex.OnyxCML.Models.UTRole;

public class FlavorConstants {
    /**
     * Always null here, so any code that reads it must handle null.
     */
    public static final UTRole roleContainer = null;
}
