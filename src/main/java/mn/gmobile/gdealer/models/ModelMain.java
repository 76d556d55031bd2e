/*
 * Plain holder of an int id, an int img and a name string, each set by the constructor and exposed
 * through a getter and a setter with no validation.
 */
package mn.gmobile.gdealer.models;

public class ModelMain {

    public int id, img;
    public String name;

    public ModelMain(int id, int img, String name) {
        this.id = id;
        this.img = img;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public void setName(String name) {
        this.name = name;
    }
}
