package com.soldarel.connect.model.graph;

import android.os.Parcelable;

import com.soldarel.connect.model.JsonCreator;
import com.soldarel.connect.model.JsonParcelable;

/**
 * One recorded set of a patient's measurements and vitals, with who recorded it and when. A Java
 * class because callers use both the property form (heart_rate) and the getter form
 * (getHeart_rate()).
 */
public class Anthropometry extends JsonParcelable {

    public static final Parcelable.Creator<Anthropometry> CREATOR = new JsonCreator<>(Anthropometry.class);

    private String id;
    private String weight;
    private String height;
    private String head_circumference;
    private String temperature;
    private String heart_rate;
    private String respiratory_rate;
    private String blood_pressure;
    private String oxygen_saturation;
    private String recorded_by_role;
    private String capture_date;

    public String getId() {
        return id;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }

    public String getHead_circumference() {
        return head_circumference;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getHeart_rate() {
        return heart_rate;
    }

    public String getRespiratory_rate() {
        return respiratory_rate;
    }

    public String getBlood_pressure() {
        return blood_pressure;
    }

    public String getOxygen_saturation() {
        return oxygen_saturation;
    }

    public String getRecorded_by_role() {
        return recorded_by_role;
    }

    public String getCapture_date() {
        return capture_date;
    }
}
