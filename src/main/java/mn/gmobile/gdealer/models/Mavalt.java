/*
 * Holds three strings, deed, dood and date, all set by the constructor and each readable and
 * replaceable through its own getter and setter. No checks are made, so null values are stored as
 * given.
 */
package mn.gmobile.gdealer.models;

public class Mavalt {

    public String deed;
    public String dood;
    public String date;

    public Mavalt(String deed, String dood, String date) {
        this.deed = deed;
        this.dood = dood;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getDeed() {
        return deed;
    }

    public String getDood() {
        return dood;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeed(String deed) {
        this.deed = deed;
    }

    public void setDood(String dood) {
        this.dood = dood;
    }
}
