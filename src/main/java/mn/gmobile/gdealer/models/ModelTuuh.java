/*
 * Holds one order detail row as five display strings. Ftuuh fills type from product_name, number
 * from mobile and price with ₮ appended. It also fills cash and date already prefixed with their
 * labels, so the values are ready to show rather than to calculate with.
 */
package mn.gmobile.gdealer.models;

public class ModelTuuh {

    public String type, number, price, cash, date;

    public ModelTuuh(String type, String number, String price, String cash, String date) {
        this.type = type;
        this.number = number;
        this.price = price;
        this.cash = cash;
        this.date = date;
    }

    public String getCash() {
        return cash;
    }

    public String getDate() {
        return date;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setType(String type) {
        this.type = type;
    }
}
