/*
 * Holds one incentive: an int id plus the title, txt and date strings that Furamshuulal puts into
 * its detail dialog. Furamshuulal fills it from title, info and the first 10 characters of
 * end_date, always with id 0.
 */
package mn.gmobile.gdealer.models;

public class Mbonus {

    public int id;
    public String title, txt, date;

    public Mbonus(int id, String title, String txt, String date) {
        this.id = id;
        this.title = title;
        this.txt = txt;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTxt() {
        return txt;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }
}
