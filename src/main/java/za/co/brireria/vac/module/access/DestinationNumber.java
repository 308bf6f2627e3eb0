/*
 * Pairs a number string with the id of the Destination it belongs to, and toString returns only
 * the number text. Together with Area and Destination, it forms an area-to-destination-to-number
 * chain linked by integer ids.
 */
package za.co.brireria.vac.module.access;

class DestinationNumber {
    private Integer id;
    private Integer destination_id;
    private String destinationNumber;

    public DestinationNumber(Integer id, Integer destination_id, String destinationNumber) {
        this.id = id;
        this.destination_id = destination_id;
        this.destinationNumber = destinationNumber;
    }

    public Integer getId() {
        return id;
    }

    public Integer getDestinationId() {
        return destination_id;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    @Override
    public String toString() {
        return destinationNumber;
    }
}
