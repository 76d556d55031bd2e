/*
 * Plain holder of an int img and a txt string, set in the constructor and changeable through
 * setters.
 */
package mn.gmobile.gdealer.models;

public class Mtut {

    public int img;
    public String txt;

    public Mtut(int img, String txt) {
        this.img = img;
        this.txt = txt;
    }

    public int getImg() {
        return img;
    }

    public String getTxt() {
        return txt;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }
}
