package com.soldarel.connect.model.vaccine;

/**
 * A row of a patient's vaccination list: either a header (an age group) or a vaccine with its
 * status and dates. A Java bean because the list adapter calls its getters by name.
 */
public class VaccineItem {

    private boolean is_header;
    private String header_name;
    private String display_name;
    private Boolean given;
    private Boolean date_unknown;
    private String vaccination_date;
    private String status;
    private Boolean first_future_vaccine;

    public boolean isHeader() {
        return is_header;
    }

    public String getHeaderName() {
        return header_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public Boolean getGiven() {
        return given;
    }

    public Boolean getDate_unknown() {
        return date_unknown;
    }

    public String getVaccination_date() {
        return vaccination_date;
    }

    public String getStatus() {
        return status;
    }

    public Boolean isFirstFutureVaccine() {
        return first_future_vaccine;
    }
}
