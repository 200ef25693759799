/*
 * Models a sub-brand record that is filled from a string-keyed map. Both constructors end in set:
 * the no-argument one builds a placeholder map with Class "Brand" and a null value for every other
 * key, and the map constructor passes its argument straight through. set lets BaseModel read the
 * map first, then copies six string fields, giving the current value as the third argument to get.
 * toLocalFile turns a URL into a path under offlineBasePath named by the URL's hash, and returns
 * null for a null URL.
 */
package com.solrebex.models;

import java.util.HashMap;
import java.util.Map;

public class SubBrandModel extends BaseModel
{
    private static final long serialVersionUID = 913222342144494220L;

    String mBackground = null;
    String mName = null;
    String mCode = null;
    String mLogoWhite = null;
    String mLogoColor = null;
    String mBanner = null;

    public SubBrandModel()
    {
        Map<String, Object> data = new HashMap<String, Object>();

        // dummy data
        data.put("Class", "Brand");
        data.put("ID", null);
        data.put("Background", null);
        data.put("Name", null);
        data.put("Code", null);
        data.put("LogoWhite", null);
        data.put("LogoColor", null);
        data.put("Banner", null);

        set(data);
    }

    public SubBrandModel(Map<String, Object> data)
    {
        set(data);
    }

    @Override
    public void set(Map<String, Object> map) {
        // The base class reads its own keys from the same map before the subclass fields are
        // filled.
        super.set(map);

        mBackground = get(map, "Background", mBackground);
        mName = get(map, "Name", mName);
        mCode = get(map, "Code", mCode);
        mLogoWhite = get(map, "LogoWhite", mLogoWhite);
        mLogoColor = get(map, "LogoColor", mLogoColor);
        mBanner = get(map, "Banner", mBanner);
    }

    public void setBackground(String background) {
        this.mBackground = background;
    }

    public String getBackground() {
        return mBackground;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getLogoWhite() {
        return mLogoWhite;
    }

    public void setLogoWhite(String logo) {
        this.mLogoWhite = logo;
    }

    public String getLogoColor() {
        return mLogoColor;
    }

    public void setLogoColor(String logo) {
        this.mLogoColor = logo;
    }

    public String getBanner() {
        return mBanner;
    }

    public boolean hasBanner() {
        // Reads the raw field, so a banner made only of whitespace, such as "  ", counts as no
        // banner.
        return mBanner != null && mBanner.trim().length() > 0;
    }

    public void setBanner(String banner) {
        this.mBanner = banner;
    }

    @Override
    public String toLocalFile(String url)
    {
        // The file name is the hex form of String.hashCode; for example "a" hashes to 97, so the
        // path ends in "61". Negative hashes print as eight hex digits in two's complement.
        return url != null ? offlineBasePath + Integer.toHexString(url.hashCode()) : null;
    }
}
