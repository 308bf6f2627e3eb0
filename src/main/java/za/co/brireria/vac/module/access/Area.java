/*
 * Pairs an integer id with an area name. toString returns the name alone, so text rendering shows
 * just the name, and the setters are visible only inside this package.
 */
package za.co.brireria.vac.module.access;

public class Area {
    private Integer id;
    private String area;

    public Area(Integer id, String area) {
        this.id = id;
        this.area = area;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public String getArea() {
        return area;
    }

    void setArea(String area) {
        this.area = area;
    }

    @Override
    public String toString() {
        return area;
    }
}
