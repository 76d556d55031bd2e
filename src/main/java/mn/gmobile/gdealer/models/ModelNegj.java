/*
 * Plain holder of an int id plus name and price strings. price is kept as text, so any formatting
 * or currency sign is left to whoever builds the object.
 */
package mn.gmobile.gdealer.models;

public class ModelNegj {

    public int id;
    public String name, price;

    public ModelNegj(int id, String name, String price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
