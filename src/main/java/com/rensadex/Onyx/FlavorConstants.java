package com.rensadex.Onyx;

import com.rensadex.OnyxCML.Models.UTRole;

public class FlavorConstants {
    /**
     * Null until a variant's launcher sets it (CCOnyxActivity.onCreate), so any code that reads it must handle null.
     */
    public static UTRole roleContainer = null;
}
