/*
 * Pairs a string ID with a constituency name. toString and GetDisplayLevel1 both go through
 * GetDisplayClass, so a list that renders this model shows "Not Set" for a blank name.
 */
package com.ixvenor.ivoted.models;

public class ConstituencyModel implements IDisplayValue
{
    private String _id;
    private String _constituency;

    public ConstituencyModel(String id, String constituency)
    {
        _id = id;
        _constituency = constituency;
    }
    public String GetID()
    {
        return _id;
    }

    public String GetName() {
        return _constituency;
    }

    public String GetDisplayClass() {

        // Null, empty and exactly " null" (with a leading space) all map to "Not Set"; "North"
        // stays "North", but "null" without the space passes through.
        if (_constituency == null || _constituency.isEmpty() || _constituency.equals(" null")) {
            return "Not Set";
        } else {
            return _constituency;
        }
    }

    public String GetDisplayLevel1() {
        return GetDisplayClass();
    }

    public String GetDisplayLevel2() {
        return null;
    }

    @Override
    public String toString() {

        return GetDisplayLevel1();
    }
}
