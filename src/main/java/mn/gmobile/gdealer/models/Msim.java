/*
 * Holds an id, a name and a count as strings, plus a list of serials. The count field is read and
 * written through getToo and setToo. The serials list is stored as passed in, not copied, so later
 * changes to that list are seen here.
 */
package mn.gmobile.gdealer.models;

import java.util.List;

public class Msim {

    public String id, name, count;
    public List<String> serials;

    public Msim(String id, String name, String count, List<String> serials) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.serials = serials;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getSerials() {
        return serials;
    }
    public String getToo() {
        return count;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSerials(List<String> serials) {
        this.serials = serials;
    }

    public void setToo(String count) {
        this.count = count;
    }
}
