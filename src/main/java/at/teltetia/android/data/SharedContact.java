/*
 * Plain holder for a contact to share: its name, number, a list of extra contact data and an image
 * URI.
 */
package at.teltetia.android.data;

import java.util.ArrayList;

public class SharedContact {

    public String contactName;
    public String contactNumber;
    public ArrayList<SharedContactData> contactData;
    public String imageUri;

}
