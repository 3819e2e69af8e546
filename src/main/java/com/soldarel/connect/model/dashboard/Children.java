package com.soldarel.connect.model.dashboard;

import android.os.Parcelable;

import com.soldarel.connect.model.JsonCreator;
import com.soldarel.connect.model.JsonParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A family member (patient) of the signed-in parent, with the doctors assigned to it. A Java class
 * so that Kotlin sees its fields as platform types: callers both store nullable values in them and
 * pass them on as non-null.
 */
public class Children extends JsonParcelable {

    public static final Parcelable.Creator<Children> CREATOR = new JsonCreator<>(Children.class);

    /** "Empty" marks the add-patient placeholder row of the family list. */
    public String aadhaar_no;
    public String id;
    public String name;
    public String gender;
    public String dob;
    public String profile_image;
    public String child_mobile;
    /** The password of the member's chat account, handed to its parent by the server. */
    public String chat_secret;
    public String assigned_chart_type;
    public List<String> relevant_anthropometical_parameters = new ArrayList<>();
    public ArrayList<ChildDoctor> assigned_child_doctors = new ArrayList<>();
    public List<ChildParent> child_parent;
    /** Drawable shown while the photo loads; set on the device, not sent by the server. */
    public Integer placeHolderImage;

    public Children() {
    }

    public Children(String aadhaar_no) {
        this.aadhaar_no = aadhaar_no;
    }
}
