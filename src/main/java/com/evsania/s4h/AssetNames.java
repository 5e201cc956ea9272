/*
 * Names the asset file that holds the terms and conditions HTML page.
 */
package com.evsania.s4h;

public final class AssetNames {
    public static final String TERMS_AND_CONDITIONS_ASSET_FILE = "tac.html";
}
