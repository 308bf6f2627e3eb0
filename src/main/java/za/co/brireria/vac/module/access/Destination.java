/*
 * Holds a destination name with its own id and the id of the Area it belongs to. toString yields
 * only the name, and getAreaId is visible only inside the access package.
 */
package za.co.brireria.vac.module.access;

class Destination {
    private Integer id;
    private Integer area_id;
    private String destination;

    public Destination(Integer id, Integer area_id, String destination) {
        this.id = id;
        this.area_id = area_id;
        this.destination = destination;
    }

    public Integer getId() {
        return id;
    }

    Integer getAreaId() {
        return area_id;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return destination;
    }
}
