package com.ixvenor.ivoted.models;

import java.io.Serializable;

/**
 * Pairs an int ID with a polling station name and, unlike ConstituencyModel, implements
 * Serializable; toString and level one both come from GetDisplayClass.
 */
public class PollingStationModel implements IDisplayValue, Serializable {

    private int _id;
    private String _ps_name;

    public PollingStationModel(int id, String psName)
    {
        _id = id;
        _ps_name = psName;
    }

    public int GetID()
    {
        return _id;
    }

    public String GetName() {
        return _ps_name;
    }

    public String GetDisplayClass() {

        // Same blank check as the other models: null, "" and " null" become "Not Set".
        if (_ps_name == null || _ps_name.isEmpty() || _ps_name.equals(" null")) {
            return "Not Set";
        } else {
            return _ps_name;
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
