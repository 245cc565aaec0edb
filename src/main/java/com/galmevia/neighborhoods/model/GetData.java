/*
 * Holds a parsed reply in public fields, whose nested inner classes mirror the reply's nesting.
 * The getters return null when a section is missing instead of throwing, so callers can tell
 * "absent" apart from a score of zero.
 */
package com.galmevia.neighborhoods.model;

public class GetData {

    public BikeScoreData bs;
    public StateCityHood sch;
    public String error;
    public GeoData gd;
    public TransitScoreData ts;
    public GalmeViaData ws;

    public class BikeScoreData {
        //bikescore
        public double bikescore;
    }

    public class GeoData {
        //lat
        public float lat;
        //lng
        public float lng;
        //display_address
        public String display_address;

    }

    public class StateCityHood {

        //hood
        public Hood hood;
        public class Hood{
            //name
            public String name;
        }

        //city
        public City city;
        public class City{
            //name
            public String name;
        }

        //state
        public State state;
        public class State{
            //abbr
            public String abbr;
        }

    }

    public class TransitScoreData{
        //transit_score
        public int transit_score;
    }

    public class GalmeViaData{
        //description
        public String description;
        //galmevia
        public int galmevia;
    }

    /**
     * Returns a boxed Integer so that a missing ts section gives null rather than 0.
     */
    public Integer getTransitScore() {
        if (this.ts != null) {
            return this.ts.transit_score;
        } else {
            return null;
        }
    }
    public Integer getBikeScore() {

        if (this.bs != null) {
            // bikescore is a double and the cast truncates toward zero, so 72.9 becomes 72.
            return (int) this.bs.bikescore;
        } else {
            return null;
        }
    }
    public Integer getGalmeVia() {

        if (this.ws != null) {
            return this.ws.galmevia;
        } else {
            return null;
        }
    }
    public String getGalmeViaDescription() {

        if (this.ws != null) {
            return this.ws.description;
        } else {
            return null;
        }
    }

    public String stateAbbr(){
        // Both sch and the inner object must be present; the abbr itself may still be null.
        // cityName and hoodName follow the same rule.
        if(sch!=null&&sch.state!=null){
            return sch.state.abbr;
        }
        return null;
    }

    public String cityName(){
        if(sch!=null&&sch.city!=null){
            return sch.city.name;
        }
        return null;
    }

    public String hoodName(){
        if(sch!=null&&sch.hood!=null){
            return sch.hood.name;
        }
        return null;
    }


}
