/*
 * Gson fills the private fields from the JSON keys name, code and dial_code given by the
 * annotations, not the field names, and the class offers only getters.
 */
package com.cyvaren.android.entities;

import com.google.gson.annotations.SerializedName;

public class Country {

    @SerializedName("name")
    private String mCountryName;

    @SerializedName("code")
    private String mCountryISOCode;

    @SerializedName("dial_code")
    private String mCountryDialCode;

    public String getName(){
        return mCountryName;
    }

    public String getDialCode() {
        return mCountryDialCode;
    }

    public String getISOCode() {
        return mCountryISOCode;
    }
}
