package com.ixvenor.ivoted.models;

import java.io.Serializable;

/**
 * Pairs an int ID with a region name and is Serializable; toString falls back to "Not Set" through
 * GetDisplayClass.
 */
public class RegionModel implements IDisplayValue, Serializable
{
    private int _id;
    private String _region;

    public RegionModel(int id, String region)
    {
        _id = id;
        _region = region;
    }

    public int GetID()
    {
        return _id;
    }

    public String GetName() {
        return _region;
    }

    public String GetDisplayClass() {

        // Only the exact string " null" counts as blank; " null " or "null" is shown unchanged.
        if (_region == null || _region.isEmpty() || _region.equals(" null")) {
            return "Not Set";
        } else {
            return _region;
        }
    }

    public String GetDisplayLevel1() {
        return GetDisplayClass();
    }

    public String GetDisplayLevel2() {
        // Callers get null here, not an empty string.
        return null;
    }

    @Override
    public String toString() {

        return GetDisplayLevel1();
    }
}
