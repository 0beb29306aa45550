/*
 * Display text a model supplies; the models shown return null for level two.
 */
package com.ixvenor.ivoted.models;

public interface IDisplayValue {

    String GetDisplayLevel1();
    String GetDisplayLevel2();
}
