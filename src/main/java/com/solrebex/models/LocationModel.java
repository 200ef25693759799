/*
 * A place type that adds no fields and hands its map to PlaceModel's constructor.
 */
package com.solrebex.models;

import java.util.Map;

public class LocationModel extends PlaceModel {
    static final long serialVersionUID = -5325090553801153353L;

    public LocationModel(){}

    public LocationModel(Map<String, Object> instance){
        super(instance);
    }
}
